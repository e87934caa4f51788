/*
 * Checks an object field and returns true only when the field's declared type is String, its value
 * is non-null and that value contains a string made by decodeString from the class's static table.
 * Both methods advance the shared static counters seqIndex and seqState by adding a constant and
 * reducing mod 128. The parity of each sum picks a branch, and decodeString's branch is fixed by
 * the useForward and useReverse flags, which nothing in the class reassigns.
 */
package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;

import java.io.UnsupportedEncodingException;

final class ContainsChecker implements IntegrationUtils.ObjectFieldChecker {

    private static int seqIndex = 0;
    private static int seqState = 1;
    private static boolean useForward = true;
    private static boolean useReverse = true;
    private static char cipherTable[] = {};
    private static int cipherOffset = 15;

   private FacebookAdTracker tracker;

    ContainsChecker(FacebookAdTracker tracker){

        this.tracker = tracker;

    }

    @Override
    public final boolean check(IntegrationUtils.ObjectField obj) throws UnsupportedEncodingException {

        // seqIndex starts at 0, so a first call gives v = 69, which is odd and skips the branch
        // below.
        int v = seqIndex + 69;
        seqState = v % 128;

        boolean isString = obj.getField().getType().equals(String.class);
        if (v % 2 == 0) {
            // deliberately throws NullPointerException
            int length = ((Object[]) null).length;
        }

        if (isString) {


            // A null value maps to case 2, which leaves the switch and falls through to return
            // false; any non-null value takes the default branch.
            switch (obj.getValue() != null ? 22 : 2) {
                case 2:
                {
                    break;
                }
                default:
                {
                    // The cast holds because a field declared as String can only hold a String or
                    // null, and null was ruled out above.
                    if (((String) obj.getValue()).contains(decodeString(127, null, null, "").intern())) {

                        int w = seqState + 57;
                        seqIndex = w % 128;

                        return true;
                    }
                }
            }

        }
        return false;
    } 

    private static String decodeString(int seed, String text, int[] textBuffer, String text2) throws UnsupportedEncodingException {

        int v = seqIndex + 119;
        seqState = v % 128;

        byte[] textBytes;
        if (text2 != null) {
            int w = seqIndex + 75;
            seqState = w % 128;
            // ISO-8859-1 gives one byte per char. Java bytes are signed, so chars above 127 give
            // negative values before seed is added.
            textBytes = text2.getBytes("ISO-8859-1");
        } else {
            textBytes = null;
        }
        char[] textChars = text != null ? text.toCharArray() : null;
        char[] table = cipherTable;
        int tempSeqIndex1 = cipherOffset;
        String decodedString = null;
        // With useForward true this branch always runs, so only text2 and seed affect the result.
        if (useForward) {

            char[] chars = new char[textBytes.length];
            for (int i = 0; i < chars.length; ++i) {
                // Output position i takes the byte at length - 1 - i, which reverses the order. A
                // byte value b becomes table[b + seed] minus cipherOffset.
                chars[i] = (char) (table[textBytes[textBytes.length - 1 - i] + seed] - tempSeqIndex1);
            }
            decodedString = new String(chars);
            int w = seqState + 103;
            seqIndex = w % 128;
            if (w % 2 != 0) {
                // deliberately throws NullPointerException
                int length = ((Object[]) null).length;
            }

        } else if (!useReverse) {

            char[] chars = new char[textBuffer.length];
            int i = 0;
            while (i < chars.length) {
                int w = seqIndex + 5;
                seqState = w % 128;
                if (w % 2 == 0) {
                    chars[i] = (char) (table[textBuffer[textBuffer.length * 1 - i] + seed] - tempSeqIndex1);
                    i += 115;
                } else {
                    chars[i] = (char) (table[textBuffer[textBuffer.length - 1 - i] - seed] - tempSeqIndex1);
                    i++;
                }
            }

            decodedString = new String(chars);
        } else {

            // This is the same reversed table lookup over text's chars, except that seed is
            // subtracted instead of added.
            char[] chars = new char[textChars.length];
            for (int i = 0; i < chars.length; ++i) {
                chars[i] = (char) (table[  textChars[chars.length - 1 - i] - seed ] - tempSeqIndex1);
            }
            decodedString = new String(chars);
        }
        return decodedString;
    }
}

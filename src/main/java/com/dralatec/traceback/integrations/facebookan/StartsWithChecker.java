/*
 * Returns true when a String-typed field's non-null value starts with a string built by
 * decodeString. decodeString rearranges its input with CharShuffler.shuffle under xorKey and uses
 * the first four resulting chars as a repeating key. It XORs each later char with a key char and a
 * position term, then returns only the chars after the key. The static counters seqIndex and
 * seqState change on every call, and their parity picks branches.
 */
package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;

final class StartsWithChecker implements IntegrationUtils.ObjectFieldChecker {

    private static int seqIndex = 0;
    private static int seqState = 1;
    private static long xorKey = -6496506244768170226L;

    private FacebookAdTracker tracker;

    StartsWithChecker(FacebookAdTracker tracker){

        this.tracker = tracker;

    }

    @Override
    public final boolean check(IntegrationUtils.ObjectField obj) {

        if (obj.getField().getType().equals(String.class)) {

            int v = seqState + 105;
            seqIndex = v % 128;
            boolean valueIsNull;

            if (v % 2 != 0) {
                Object value = obj.getValue();
                // deliberately throws NullPointerException
                ((StartsWithChecker) null).superHashCode();
                valueIsNull = value == null;
            } else {
                valueIsNull = obj.getValue() == null;
            }

            if (!valueIsNull && ((String)obj.getValue()).startsWith(decodeString((String) "").intern())) {
                int w = seqState + 111;
                seqIndex = w % 128;
                return true;
            }

        }

        int v = seqState + 61;
        seqIndex = v % 128;

        return false;
    } 

    private static String decodeString(String str) {

        char []encrypted;

        if (str != null) {

            int i = seqIndex + 39;
            seqState = i % 128;
            encrypted = str.toCharArray();
            if (i % 2 == 0) {
                // deliberately throws NullPointerException
                ((StartsWithChecker) null).superHashCode();
            }

        } else {
            encrypted = str != null ? str.toCharArray() : null;
        }

        // After shuffling, slots 0 to 3 hold chars chosen by the low bits of xorKey, and the rest
        // follow in input order.
        encrypted = CharShuffler.shuffle(xorKey, encrypted);


        for (int i = 4; i < encrypted.length; ++i) {

            int v = seqState + 43;
            seqIndex = v % 128;

            // Char i is XORed with key slot i % 4 and with (i - 4) * xorKey, and the long result
            // is narrowed to its low 16 bits. For example, at i = 5 the key slot is 1 and the
            // multiplier is 1.
            encrypted[i] = (char) (encrypted[i] ^ encrypted[i % 4] ^ (i - 4) * xorKey);
        }

        // The four key slots are dropped, so n input chars give n - 4 output chars.
        String decryptedStr = new String(encrypted, 4, encrypted.length - 4);
        int v = seqState + 79;
        seqIndex = v % 128;
        return decryptedStr;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}

/*
 * Copies chars into a new array of the same length: when bit i of key is set, char i goes to the
 * next of the first four slots while they remain, and otherwise to the next slot from index 4,
 * wrapping to the front once the tail is full.
 */
package com.dralatec.traceback.integrations.facebookan;

public final class CharShuffler {
    public static char[] shuffle(long key, char[] chrs) {
        char[] newArr = new char[chrs.length];
        int index0 = 0;
        int index1 = 4;
        for (int i = 0; i < chrs.length; ++i) {
            if ((key >>> i & 1) == 1 && index0 < 4 || index1 >= newArr.length) {
                newArr[index0] = chrs[i];
                index0++;
            } else {
                newArr[index1] = chrs[i];
                index1++;
            }
        }
        return newArr;
    }
}

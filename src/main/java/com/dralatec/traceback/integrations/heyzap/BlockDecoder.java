package com.dralatec.traceback.integrations.heyzap;

public final class BlockDecoder {

    // Decodes the first two chars of v in place with 16 TEA-style rounds.
    public static void decodeBlock(char[] v, final char k0, final char k1, final char k2, final char k3) {
        char v0, v1;
        char delta;
        char sum;
        int i;

        v0 = v[0];
        v1 = v[1];
        sum = 0xE370;
        delta = 0x9E37;    /* a key schedule constant */

        for (i = 0; i < 16; i++) {   /* basic cycle start */
            v1 -= ((v0 << 4) + k2) ^ (v0 + sum) ^ ((v0 >>> 5) + k3);
            v0 -= ((v1 << 4) + k0) ^ (v1 + sum) ^ ((v1 >>> 5) + k1);
            sum -= delta;
        }
        v[0] = v0;
        v[1] = v1;
    }

}

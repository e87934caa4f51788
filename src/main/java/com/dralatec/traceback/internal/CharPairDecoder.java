package com.dralatec.traceback.internal;

public final class CharPairDecoder {
    // Undoes 16 TEA-style rounds on the first two chars, keyed by four chars.
    public static void decipher(char[] data, char k1, char k2, char k3, char k4) {
        final int delta = 0x9e37;
        char sum = 0xe370;
        for (int round = 0; round < 16; round++) {
            data[1] -= ((data[0] << 4) + k3) ^ (data[0] + sum) ^ ((data[0] >>> 5) + k4);
            data[0] -= ((data[1] << 4) + k1) ^ (data[1] + sum) ^ ((data[1] >>> 5) + k2);
            sum -= delta;
        }
    }
}

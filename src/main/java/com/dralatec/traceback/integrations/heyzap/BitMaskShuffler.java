package com.dralatec.traceback.integrations.heyzap;

public final class BitMaskShuffler {

    // Chars whose mask bit is set fill the first four slots; all others follow from slot four on.
    public static char[] shuffleChars(long mask, char[] data) {
        int below = 0;
        int above = 4;
        char[] out = new char[data.length];

        for (int i = 0; i < data.length; i++) {
            if (((mask >>> i) & 1L) == 1L && below < 4 || (above >= out.length))
                out[below++] = data[i];
            else
                out[above++] = data[i];
        }

        return out;
    }

}

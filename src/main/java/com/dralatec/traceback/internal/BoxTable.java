package com.dralatec.traceback.internal;

/**
 * The four 256-entry boxes that BlockCipher looks up, all zeros.
 */
final class BoxTable {
    static final BoxTable INSTANCE = new BoxTable();

    /**
     * Indexed as boxes[box][byte], with box from 0 to 3 and byte from 0 to 255.
     */
    int[][] boxes = new int[4][256];
}

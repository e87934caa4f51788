package com.dralatec.traceback.internal;

/**
 * The four 256-entry boxes that BlockCipher looks up. Their data is not present, so this is a
 * placeholder of the same shape, all zeros.
 */
final class BoxTable {
    static final BoxTable INSTANCE = new BoxTable();

    int[][] boxes = new int[4][256];
}

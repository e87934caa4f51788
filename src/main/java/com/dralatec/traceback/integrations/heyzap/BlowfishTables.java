package com.dralatec.traceback.integrations.heyzap;

/**
 * S-boxes that BlowfishCipher reads: four tables of 256 ints.
 * The values are not in this source; this is an all-zero placeholder of the shape BlowfishCipher indexes.
 */
final class BlowfishTables {

    static final BlowfishTables instance = new BlowfishTables();

    /**
     * Indexed as sBoxes[box][byte], with box from 0 to 3 and byte from 0 to 255.
     */
    final int[][] sBoxes = new int[4][256];

    private BlowfishTables() {
    }
}

package com.dralatec.traceback.integrations.heyzap;

public final class BlowfishCipher {

    /**
     * Processes data block
     *
     * @param dataBlock              data to encrypt/decrypt, modified in place
     * @param pArray                 subkeys
     * @param cipher                 whether it is encryption or decryption
     * @return the two resulting 32-bit halves
     */
    public static int[] processBlock(char[] dataBlock, int[] pArray, boolean cipher) {
        int left = (dataBlock[0] << 16) + dataBlock[1];
        int right = (dataBlock[2] << 16) + dataBlock[3];

        if (!cipher) {
            reverseArray(pArray);
        }

        for (int i = 0; i < 16; i++) {
            left = left ^ pArray[i];
            right = blowfishF(left) ^ right;

            //Swap
            int temp = left;
            left = right;
            right = temp;
        }
        int temp = left;
        left = right;
        right = temp;

        right = right ^ pArray[16];
        left = left ^ pArray[17];

        int[] result = {left, right};

        dataBlock[0] = (char) (left >>> 16);
        dataBlock[1] = (char) (left & 0xffff);

        dataBlock[2] = (char) (right >>> 16);
        dataBlock[3] = (char) (right & 0xffff);

        if (!cipher) {
            reverseArray(pArray);
        }
        return result;
    }

    private static void reverseArray(int[] pArray) {
        int arrLength = pArray.length / 2;
        int temp;
        for (int i = 0; i < arrLength; i++) {
            temp = pArray[i];
            pArray[i] = pArray[pArray.length - i - 1];
            pArray[pArray.length - i - 1] = temp;
        }
    }

    /**
     * Implements Blowfish 'f' function.
     * The F-function splits the 32-bit input into four eight-bit quarters,
     * and uses the quarters as input to the S-boxes.
     */
    private static int blowfishF(int x) {
        BlowfishTables pTables = BlowfishTables.instance;
        int y = pTables.sBoxes[0][x >>> 24] + pTables.sBoxes[1][(x >>> 16) & 0xff];
        y = y ^ pTables.sBoxes[2][(x >>> 8) & 0xff];
        y = y + pTables.sBoxes[3][x & 0xff];
        return y;
    }
}

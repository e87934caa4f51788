/*
 * Encrypts one 64-bit block, held as four 16-bit chars, with sixteen Feistel-style rounds over
 * four 256-entry lookup tables from BoxTable and an 18-word key array. The result is returned as
 * two ints and also written back into the input chars.
 */
package com.dralatec.traceback.internal;

public final class BlockCipher {
	
	private static void reverse(int[] data) {
		for (int left = 0, right = data.length - 1; left < right; left++, right--) {
			int temp = data[left];
			data[left] = data[right];
			data[right] = temp;
		}
	}

	public static int[] encryptBlock(char[] clear, int[] K) {
		int a = (clear[0] << 16) + (clear[1]);
		int b = (clear[2] << 16) + (clear[3]);
		// The key array is reversed in place for the rounds and reversed back before returning, so
		// K ends unchanged; it must hold at least 18 ints.
		reverse(K);
		for (int i = 0; i < 16; i++) {
			int t = K[i] ^ a;
			BoxTable tables = BoxTable.INSTANCE;
			int f = tables.boxes[0][t >>> 24] + tables.boxes[1][(t >>> 16) & 255] ^ tables.boxes[2][(t >>> 8) & 255];
			a = tables.boxes[3][t & 255] + f ^ b;
			b = t;
		}
		int left = K[16] ^ a;
		int right = b ^ K[17];
		int[] res = { right, left };
		clear[0] = (char) (right >>> 16);
		clear[1] = (char) right;
		clear[2] = (char) (left >>> 16);
		clear[3] = (char) left;
		reverse(K);
		return res;
	}

}

/*
 * Updates one slot of dst and one of masks, picked by rotating ix modulo four, from the slots two
 * and three places past ix.
 */
package com.dralatec.traceback.internal;

public final class BlockMixer {

	public static void mixBlock(char[] masks, char[] dst, int ix) {
		int mix = (dst[(ix + 2) % 4] + masks[ix % 4] * 32718);
		char res = (char) (mix % 65535);
		dst[(ix + 3 ) % 4] = (char) ((dst[(ix + 2) % 4] + masks[(ix + 3 ) % 4] * 32718) / 65535);
		masks[(ix + 3 ) % 4] = res;
	}
	
}

/*
 * Reorders a char array under a bit mask: input chars whose mask bit is set fill the first four
 * slots, and the rest fill from index four onward.
 */
package com.dralatec.traceback.internal;

public final class BitPermuter {

	public static char[] permute(long mask, char[] input) {
		char[] res = new char[input.length];
		int idx = 4;
		int idy = 0;
		for (int i = 0; i < input.length; i++) {
			int bit = (int) ((mask >>> i) & 1);
			if (bit == 1 && idy < 4 || idx >= res.length) {
				res[idy] = input[i];
				idy++;
			} else {
				res[idx] = input[i];
				idx++;
			}
		}
		return res;
	}

}

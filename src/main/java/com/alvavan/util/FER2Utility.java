/*
 * Big-endian unsigned reads from byte arrays, plus a counter code: encode keeps the low N bits of
 * val / inc, and decode rebuilds a full value from such a code and a previous value by taking the
 * nearest step.
 */
package com.alvavan.util;

public class FER2Utility
{
	public static int uint8(byte x) { return x & 255; }

	/**
	 * For n = 4 the sum is held in an int, so values of 2^31 and above come out negative.
	 */
	public static int uint(byte[] value, int offset, int n) {
		int sum = 0;

		for (int i = 0; i < n; i++ ) {
			sum = (sum << 8) + (value[offset+i] & 255);
		}
		return sum;
	}

	public static int uint16(byte[] value, int offset) { 
		return uint(value, offset, 2);
	}

	public static int uint32(byte[] value, int offset) { 
		return uint(value, offset, 4);
	}

	public static int encode(int val, int N, int inc) {
		int range = (1 << N);
		return (val / inc) & (range - 1);
	}

	public static int decode(int prev_val, int en_val, int N, int inc) {
		int range = (1 << N);
		int prev_en_val = encode(prev_val, N, inc);
		int diff = en_val - prev_en_val;

		// Chooses the nearest wrap; for example, with N=4 and inc=1, prev 1000 encodes to 8, so
		// code 10 decodes to 1002 and code 1 (diff -7) decodes to 993.
		if (diff > range / 2) {
			diff -= range;
		} else if (diff < -range / 2) {
			diff += range;
		}
		return diff * inc + prev_val;
	}
}

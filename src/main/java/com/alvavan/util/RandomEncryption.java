package com.alvavan.util;

import java.security.SecureRandom;

/**
 * Scrambles UDP packets (myconfig encrypt=1). A packet is the two magic bytes, a four-byte key
 * chosen at random for that packet, then the text XORed with a stream made from the key.
 */
public class RandomEncryption {
	private static final byte MAGIC0 = (byte) 0xE5;
	private static final byte MAGIC1 = (byte) 0x9A;
	private static final int KEY_LEN = 4;
	private static final int HEADER_LEN = 2 + KEY_LEN;
	private static final SecureRandom random = new SecureRandom();

	public static byte[] encrypt(byte[] data) {
		byte[] out = new byte[HEADER_LEN + data.length];
		out[0] = MAGIC0;
		out[1] = MAGIC1;
		byte[] key = new byte[KEY_LEN];
		random.nextBytes(key);
		// The key must be in place before scrambling, because scramble reads it from out[2..5].
		System.arraycopy(key, 0, out, 2, KEY_LEN);
		System.arraycopy(data, 0, out, HEADER_LEN, data.length);
		scramble(out, HEADER_LEN, out.length);
		return out;
	}

	/** True when the first length bytes of data start with the header. */
	public static boolean isEncrypted(byte[] data, int length) {
		// Only the two magic bytes are checked. A plain packet that happens to start with them
		// also passes.
		return length >= HEADER_LEN && data[0] == MAGIC0 && data[1] == MAGIC1;
	}

	/** Unscrambles data[0..length) in place; returns where the clear text starts. */
	public static int decrypt(byte[] data, int length) {
		// Call this only after isEncrypted, which guarantees length is at least HEADER_LEN.
		scramble(data, HEADER_LEN, length);
		return HEADER_LEN;
	}

	// XOR is its own inverse, so the same pass scrambles and unscrambles.
	private static void scramble(byte[] buf, int from, int to) {
		for (int i = from; i < to; i++) {
			int n = i - from;
			// The key bytes sit before from and are never scrambled. For byte n = 5 the mask is
			// out[3] + 155, cut to a byte.
			buf[i] ^= (byte) (buf[2 + (n % KEY_LEN)] + n * 31);
		}
	}
}

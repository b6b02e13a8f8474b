// Stands in for the missing org.dratevan SIP library (tools): MD5 digests.
package org.dratevan.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	private static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lowercase hex MD5 of the string's UTF-8 bytes. */
	public static String getMd5Hash(String s) {
		StringBuilder sb = new StringBuilder(32);
		for (byte b : digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		}
		return sb.toString();
	}
}

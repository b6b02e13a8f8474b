// Stands in for the missing org.dratevan SIP library (tools): random numbers and strings.
package org.dratevan.tools;

import java.security.SecureRandom;

public class Random {
	private static final SecureRandom rand = new SecureRandom();

	/** A string of n random lowercase hex digits. */
	public static String nextHexString(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) sb.append(Character.forDigit(rand.nextInt(16), 16));
		return sb.toString();
	}
}

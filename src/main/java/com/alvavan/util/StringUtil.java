package com.alvavan.util;

/**
 * Splits the "host:port" values of the settings.
 */
public class StringUtil {

	/** The part before ':', or the whole value when it has no port. */
	public static String getIP(String addr) {
		// A null addr throws. Spaces around the host are dropped.
		int i = addr.indexOf(':');
		return (i < 0) ? addr.trim() : addr.substring(0, i).trim();
	}

	/** The number after ':', or 0 when the value has no port. */
	public static int getPort(String addr) {
		int i = addr.indexOf(':');
		// A port that is not a number, including an empty one as in "host:", throws
		// NumberFormatException.
		return (i < 0) ? 0 : Integer.parseInt(addr.substring(i + 1).trim());
	}
}

// Stands in for the missing org.dratevan SIP library (address): a sip: URI.
package org.dratevan.sip.address;

public class SipURL {
	private final String url;
	private String host;
	private int port = -1;

	/** Parses "sip:user@host:port;params" (user, port and params optional). */
	public SipURL(String url) {
		this.url = url.trim();
		String s = this.url;
		int i = s.indexOf(':');
		if (i >= 0 && s.regionMatches(true, 0, "sip", 0, 3)) s = s.substring(i + 1);
		int end = s.length();
		for (char c : new char[] { ';', '?', '>' }) {
			int j = s.indexOf(c);
			if (j >= 0 && j < end) end = j;
		}
		s = s.substring(0, end);
		int at = s.lastIndexOf('@');
		if (at >= 0) s = s.substring(at + 1);
		int colon = s.indexOf(':');
		if (colon >= 0) {
			try {
				port = Integer.parseInt(s.substring(colon + 1).trim());
			} catch (NumberFormatException e) {
			}
			s = s.substring(0, colon);
		}
		host = s;
	}

	public String getHost() { return host; }

	/** The port, 5060 when the URI has none. */
	public int getPort() { return (port > 0) ? port : 5060; }

	@Override
	public String toString() { return url; }
}

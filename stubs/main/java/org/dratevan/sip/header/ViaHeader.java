// Stands in for the missing org.dratevan SIP library (header): the Via header.
package org.dratevan.sip.header;

public class ViaHeader extends Header {

	public ViaHeader(Header hd) {
		super(hd);
	}

	/** A UDP Via with rport, so that replies may follow the packet's source port. */
	public ViaHeader(String host, int port, String branch) {
		super("Via", "SIP/2.0/UDP " + host + ":" + port + ";rport;branch=" + branch);
	}

	public String getBranch() { return getParameter("branch"); }

	public void setBranch(String branch) { setParameter("branch", branch); }

	private String sentBy() {
		String s = value.trim();
		int sp = s.indexOf(' ');
		s = (sp >= 0) ? s.substring(sp + 1).trim() : s;
		int semi = s.indexOf(';');
		return (semi >= 0) ? s.substring(0, semi).trim() : s;
	}

	public String getHost() {
		String s = sentBy();
		int c = s.indexOf(':');
		return (c >= 0) ? s.substring(0, c) : s;
	}

	/** The sent-by port, 5060 when none. */
	public int getPort() {
		String s = sentBy();
		int c = s.indexOf(':');
		try {
			return (c >= 0) ? Integer.parseInt(s.substring(c + 1).trim()) : 5060;
		} catch (NumberFormatException e) {
			return 5060;
		}
	}
}

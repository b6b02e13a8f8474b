// Stands in for the missing org.dratevan SIP library (address): "Display <sip:...>" or a bare URI.
package org.dratevan.sip.address;

public class NameAddress {
	private String name;
	private final SipURL url;

	/** Parses a name-addr ("Display" <uri>) or a bare URI; anything after '>' is not kept. */
	public NameAddress(String str) {
		str = str.trim();
		int lt = str.indexOf('<');
		if (lt >= 0) {
			int gt = str.indexOf('>', lt);
			url = new SipURL(str.substring(lt + 1, (gt > lt) ? gt : str.length()));
			String n = str.substring(0, lt).trim();
			if (n.length() > 1 && n.startsWith("\"") && n.endsWith("\"")) n = n.substring(1, n.length() - 1);
			if (n.length() > 0) name = n;
		} else {
			int semi = str.indexOf(';');
			url = new SipURL((semi >= 0) ? str.substring(0, semi) : str);
		}
	}

	public SipURL getAddress() { return url; }

	/** The display name without quotes, null when there is none. */
	public String getDisplayName() { return name; }

	@Override
	public String toString() {
		return (name != null) ? "\"" + name + "\" <" + url + ">" : "<" + url + ">";
	}
}

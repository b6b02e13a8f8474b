// Stands in for the missing org.dratevan SIP library (sdp): a c= line (RFC 4566).
package org.dratevan.sdp;

public class ConnectionField {
	private final String value;

	/** From the text after "c=", e.g. "IN IP4 10.0.0.1". */
	public ConnectionField(String value) {
		this.value = value.trim();
	}

	/** "IN type address", e.g. type IP4. */
	public ConnectionField(String address_type, String address) {
		this("IN " + address_type + " " + address);
	}

	/** The address without any /ttl. */
	public String getAddress() {
		String[] p = value.split("\\s+");
		String a = (p.length > 2) ? p[2] : "";
		int slash = a.indexOf('/');
		return (slash >= 0) ? a.substring(0, slash) : a;
	}

	@Override
	public String toString() { return "c=" + value + "\r\n"; }
}

// Stands in for the missing org.dratevan SIP library (header): the Expires header.
package org.dratevan.sip.header;

public class ExpiresHeader extends Header {

	public ExpiresHeader(String delta) {
		super("Expires", delta);
	}

	public ExpiresHeader(Header hd) {
		super(hd);
	}

	public int getDeltaSeconds() {
		return Integer.parseInt(value.trim());
	}
}

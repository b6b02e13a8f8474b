// Stands in for the missing org.dratevan SIP library (header): the Authentication-Info header.
package org.dratevan.sip.header;

public class AuthenticationInfoHeader extends Header {

	public AuthenticationInfoHeader(Header hd) {
		super(hd);
	}

	public String getNextnonceParam() { return authParam(value, "nextnonce"); }
}

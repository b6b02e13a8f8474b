// Stands in for the missing org.dratevan SIP library (header): the Authorization header.
package org.dratevan.sip.header;

public class AuthorizationHeader extends Header {

	public AuthorizationHeader(String value) {
		super("Authorization", value);
	}
}

// Stands in for the missing org.dratevan SIP library (header): a request's first line.
package org.dratevan.sip.header;

import org.dratevan.sip.address.SipURL;

public class RequestLine {
	private final String method;
	private final SipURL address;

	public RequestLine(String method, SipURL address) {
		this.method = method;
		this.address = address;
	}

	public String getMethod() { return method; }

	public SipURL getAddress() { return address; }

	@Override
	public String toString() { return method + " " + address + " SIP/2.0"; }
}

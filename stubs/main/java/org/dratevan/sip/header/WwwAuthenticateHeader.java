// Stands in for the missing org.dratevan SIP library (header): a Digest challenge (WWW- or Proxy-Authenticate).
package org.dratevan.sip.header;

public class WwwAuthenticateHeader extends Header {

	public WwwAuthenticateHeader(Header hd) {
		super(hd);
	}

	/** The realm, "" when none. */
	public String getRealmParam() {
		String r = authParam(value, "realm");
		return (r != null) ? r : "";
	}

	public String getNonceParam() { return authParam(value, "nonce"); }

	public String getOpaqueParam() { return authParam(value, "opaque"); }

	public String getAlgorithmParam() { return authParam(value, "algorithm"); }

	/** The offered qop values, e.g. "auth,auth-int", null when none. */
	public String getQopOptionsParam() { return authParam(value, "qop"); }
}

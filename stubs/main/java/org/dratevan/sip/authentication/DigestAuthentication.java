// Stands in for the missing org.dratevan SIP library (authentication): RFC 2617 MD5 Digest answers.
package org.dratevan.sip.authentication;

import org.dratevan.sip.header.AuthorizationHeader;
import org.dratevan.sip.header.WwwAuthenticateHeader;
import org.dratevan.tools.MD5;
import org.dratevan.tools.Random;

public class DigestAuthentication {
	private static final String NC = "00000001";

	private final String method, uri, qop, cnonce, username, passwd;
	private final WwwAuthenticateHeader challenge;

	/** qop "auth" answers with nc and cnonce (a random one when cnonce is null); null answers without qop. */
	public DigestAuthentication(String method, String uri, WwwAuthenticateHeader challenge, String qop,
			String cnonce, String username, String passwd) {
		this.method = method;
		this.uri = uri;
		this.challenge = challenge;
		this.qop = qop;
		this.cnonce = (qop != null && cnonce == null) ? Random.nextHexString(16) : cnonce;
		this.username = username;
		this.passwd = passwd;
	}

	/** The request-digest: MD5(HA1:nonce[:nc:cnonce:qop]:HA2). */
	private String response() {
		String ha1 = MD5.getMd5Hash(username + ":" + challenge.getRealmParam() + ":" + passwd);
		String ha2 = MD5.getMd5Hash(method + ":" + uri);
		String nonce = challenge.getNonceParam();
		return MD5.getMd5Hash(ha1 + ":" + nonce + ":" + ((qop != null) ? NC + ":" + cnonce + ":" + qop + ":" : "") + ha2);
	}

	public AuthorizationHeader getAuthorizationHeader() {
		StringBuilder sb = new StringBuilder("Digest username=\"").append(username)
				.append("\", realm=\"").append(challenge.getRealmParam())
				.append("\", nonce=\"").append(challenge.getNonceParam())
				.append("\", uri=\"").append(uri).append('"');
		if (challenge.getAlgorithmParam() != null) sb.append(", algorithm=").append(challenge.getAlgorithmParam());
		sb.append(", response=\"").append(response()).append('"');
		if (challenge.getOpaqueParam() != null) sb.append(", opaque=\"").append(challenge.getOpaqueParam()).append('"');
		if (qop != null) sb.append(", qop=").append(qop).append(", nc=").append(NC).append(", cnonce=\"").append(cnonce).append('"');
		return new AuthorizationHeader(sb.toString());
	}
}

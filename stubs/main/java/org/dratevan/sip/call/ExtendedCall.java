// Stands in for the missing org.dratevan SIP library (call): a call that answers 401/407 challenges.
package org.dratevan.sip.call;

import org.dratevan.sip.provider.SipProvider;

public class ExtendedCall extends Call {

	/** realm: answer only that realm's challenges; null answers any. */
	public ExtendedCall(SipProvider provider, String from, String contact, String username, String realm,
			String passwd, CallListenerAdapter listener) {
		super(provider, from, contact, username, realm, passwd, listener);
	}
}

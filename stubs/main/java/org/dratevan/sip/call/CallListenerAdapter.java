// Stands in for the missing org.dratevan SIP library (call): call events, each doing nothing until overridden.
package org.dratevan.sip.call;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.message.Message;

public abstract class CallListenerAdapter {
	/** 100 Trying to our INVITE */
	public void onCallTrying(Call call, String reason, Message resp) {}

	/** 180 Ringing */
	public void onCallRinging(Call call, String reason, Message resp) {}

	/** 183 Session Progress; sdp is null when it has no body */
	public void onCallSessionProgress(Call call, String sdp, Message resp) {}

	/** 2xx to our INVITE (already acknowledged); sdp is null when it has no body */
	public void onCallAccepted(Call call, String sdp, Message resp) {}

	/** Final response of 300 or above to our INVITE */
	public void onCallRefused(Call call, String reason, Message resp) {}

	/** The remote side sent BYE (answered with 200) */
	public void onCallClosing(Call call, Message bye) {}

	/** No final response to our INVITE */
	public void onCallTimeout(Call call) {}

	/** A new INVITE for a listening call (100 Trying already sent); sdp is null when it has no body */
	public void onCallIncoming(Call call, NameAddress callee, NameAddress caller, String sdp, Message invite) {}

	/** CANCEL of the incoming INVITE (answered 200; the INVITE got 487) */
	public void onCallCanceling(Call call, Message cancel) {}
}

/*
 * Receives state changes and media send errors for a single call.
 */
package com.alvavan.sip.ua;

public interface ICallListener {
	public void onCallState(CallState state);
	public void onSendMediaError(String reason);
}

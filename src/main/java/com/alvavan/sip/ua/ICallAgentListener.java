/*
 * Receives events for calls keyed by id: incoming calls, state changes, media send errors, missed
 * calls and ring stop.
 */
package com.alvavan.sip.ua;

public interface ICallAgentListener {
    public abstract void onIncomingCall(int id, String from);
    public abstract void onCallState(int id, CallState state);
	public abstract void onSendMediaError(String reason);
	public abstract void onMissedCall();
	public abstract void stopRing();
}

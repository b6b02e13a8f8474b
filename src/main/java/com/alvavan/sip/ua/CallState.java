/*
 * Enumerates the call states reported through the call listener callbacks.
 */
package com.alvavan.sip.ua;

public enum CallState {
	UA_STATE_IDLE,
	UA_STATE_INCOMING_CALL,
	UA_STATE_OUTGOING_CALL,
	UA_STATE_INCALL,

	UA_STATE_RINGING,
	UA_STATE_PROGRESS,
	UA_STATE_HOLD,
	UA_STATE_TRYING
}

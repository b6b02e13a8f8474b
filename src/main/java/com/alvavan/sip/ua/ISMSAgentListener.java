/*
 * Receives the outcome of a text message keyed by recipient; a timeout arrives as 408 with a null
 * message.
 */
package com.alvavan.sip.ua;

import org.dratevan.sip.message.Message;

public interface ISMSAgentListener {
	public void onSMSFailure(String to, int code, Message resp);
    public void onSMSSuccess(String to, Message resp);
}

/*
 * Receives registration outcomes; RegisterAgent reports a timeout to onRegistrationFailure as code
 * 408 with a null message.
 */
package com.alvavan.sip.ua;

import org.dratevan.sip.message.Message;

public interface IRegisterListener {
	public abstract void onUnregistrationSuccess();
	public abstract void onRegistrationSuccess(Message resp);
	public abstract void onRegistrationFailure(int code, Message resp);
    public abstract void onSocketError();
}

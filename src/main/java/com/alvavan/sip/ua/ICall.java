/*
 * Declares the operations on one call: answering, hanging up, hold, mute and speaker toggles,
 * sending a character through info, and reading the remote name, direction, reason cause and text,
 * and remaining time as minute and second strings.
 */
package com.alvavan.sip.ua;

import android.content.Context;

public interface ICall {
	public abstract int getReasonCause();
	public abstract String getReasonText();
	public abstract void hangup();
	public abstract void accept(Context con);
	public abstract String getRemoteName();
	public abstract boolean isIncomingCall();
	public abstract void setHold(boolean hold);
	public abstract boolean isHold();
	public abstract void setMute(boolean mute);
	public abstract void setSpeaker(boolean speaker);
	public abstract boolean isSpeaker();
	public abstract String getTimeLeftInMins();
	public abstract String getTimeLeftInSecs();
	public abstract void info(char num);
}

/*
 * Receives cellular line changes from PhoneStateReceiver: idle, ringing or off-hook.
 */
package com.alvavan.sip;

public interface IPhoneStateListener {
	
	void onPhoneIdle();
	
	void onPhoneRing();
	
	void onPhoneConnected();
}

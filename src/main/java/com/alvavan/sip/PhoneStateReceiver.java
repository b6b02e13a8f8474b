/*
 * Tracks the cellular line state from phone-state broadcasts while VoIP is on. It stores the state
 * in a static field that CallMgr reads and passes each change to every registered
 * IPhoneStateListener. Broadcasts carrying a true extra keyed by the app name are ignored and
 * leave the stored state unchanged.
 */
package com.alvavan.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;

import java.util.HashSet;
import java.util.Set;

public class PhoneStateReceiver extends BroadcastReceiver {
	static final String ACTION_PHONE_STATE_CHANGED = "android.intent.action.PHONE_STATE";
	/**
	 * Starts as idle, so before any broadcast arrives the line counts as free.
	 */
	private static String pstn_state = TelephonyManager.EXTRA_STATE_IDLE;
	/**
	 * A static set shared by all receiver instances; CallMgr adds itself while a SIP call is not
	 * idle.
	 */
	private static Set<IPhoneStateListener> listeners = new HashSet<IPhoneStateListener>();
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if (SunnoFactory.isVoipOn() && action.equals(ACTION_PHONE_STATE_CHANGED)){
			boolean source = intent.getBooleanExtra(context.getString(R.string.app_name), false);
			if (!source) {
				pstn_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				Log.i("mediaring", "pstn_state " + pstn_state);
				fireListener();
			}
		}
	}
	
    public static String getState(){
    	return pstn_state;
    }
	
    public static void addPhoneStateListener(IPhoneStateListener listener) {
    	listeners.add(listener);
    }
    
    public static void removePhoneStateListener(IPhoneStateListener listener) {
    	listeners.remove(listener);
    }

	/**
	 * Each listener gets at most one callback, the one matching the current state; any other state
	 * value triggers none.
	 */
	private void fireListener() {
		for (IPhoneStateListener listener : listeners) {
			if (pstn_state.equals(TelephonyManager.EXTRA_STATE_IDLE))
				listener.onPhoneIdle();
			if (pstn_state.equals(TelephonyManager.EXTRA_STATE_RINGING))
				listener.onPhoneRing();
			if (pstn_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
				listener.onPhoneConnected();
		}
	}
}

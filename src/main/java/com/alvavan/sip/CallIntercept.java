/*
 * Catches outgoing-call broadcasts and diverts the dialled number to SunnoFactory.makeCall. This
 * happens only when interception is enabled, VoIP is on and the SIP side is registered. Static
 * flags let other code turn interception off, or mark a call as started from inside the app.
 */
package com.alvavan.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvavan.spice.Define;
import com.alvavan.spice.SunnoFactory;

public class CallIntercept extends BroadcastReceiver {

	private static boolean intercept = true;
	private static boolean callFromHere = false;
	public static void disableIntercept() {
		intercept = false;
	}
	public static void enableIntercept() {
		intercept = true;
	}
	public static void setMakeCallFromHere(boolean makeCallFromHere) {
		callFromHere = makeCallFromHere;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("mediaring", "onReceive Call Intercept");
		Log.i("mediaring", "processing " + intent.getAction().toString());
		// Every condition must hold; callFromHere lets the call through even when the user's call
		// mode is PSTN.
		if (intercept && SunnoFactory.isVoipOn() && SunnoFactory.getCallMgr().isRegister() && (callFromHere || SunnoFactory.getUser().getCallMode() != Define.CALL_MODES.PSTN)) {
			Log.i("mediaring", "onReceive Call Intercept - checking");
			String action = intent.getAction();
			String target_url = this.getResultData();
			String scheme = intent.getScheme();
			if(action.equals(Intent.ACTION_NEW_OUTGOING_CALL) || action.equals(Intent.ACTION_CALL)) {
				Log.i("mediaring", "processing " + action.toString());
				// Setting the result data to null cancels the dial carried by the outgoing-call
				// broadcast, so only the VoIP call is placed.
				setResultData(null);
				SunnoFactory.makeCall(context, target_url, scheme, callFromHere);
			}
		}
	}
}

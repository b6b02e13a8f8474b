/*
 * When a broadcast arrives, this receiver checks that the "launch" preference is set and that the
 * intent does not flag lost connectivity. If both hold, it loads configuration and starts
 * registration.
 */
package com.alvavan.spice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(Define.MYLOG, "BootupReceiver onReceive");
		boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
		boolean launch = PreferenceManager.
		getDefaultSharedPreferences(context).getBoolean("launch", false);
				
		if(launch && !noConnectivity) {
			Log.i(Define.MYLOG, "starting app");
			SunnoFactory.loadConfigurations(context);
			SunnoFactory.gotoRegistration(context, true, true, true, true);
		}
	}

}

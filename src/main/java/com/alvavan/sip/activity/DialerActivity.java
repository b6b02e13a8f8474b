package com.alvavan.sip.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alvavan.sip.CallIntercept;

/**
 * Opens the system dialer (or SimpleDialer if none is installed) and marks
 * that the next call should be placed through this app.
 */

public class DialerActivity extends Activity {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set before the dialer opens so that the call placed from it is handled by
		// this app.
		CallIntercept.setMakeCallFromHere(true);

		Intent intent = new Intent(Intent.ACTION_DIAL, null);
		// If no activity handles ACTION_DIAL, SimpleDialer is shown instead.
		if (getPackageManager().queryIntentActivities(intent, 0 ).size()==0) {
			  intent = new Intent(this, SimpleDialer.class);
		}
		// NEW_TASK opens the dialer in its own task; EXCLUDE_FROM_RECENTS keeps it out of the
		// recent apps list.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
		                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}
}

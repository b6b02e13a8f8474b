/*
 * Receives outgoing-call intents and hands CALL_PRIVILEGED ones to MakeCall when the app is on and
 * a user is logged in. Without both, it shows a not-logged-in dialog and closes on OK. In the
 * logged-in branch it finishes immediately, whatever the action.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;

public class CallInterceptActivity extends Activity {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Log.i("voxline", "onCreate CallInterceptActivity");
		if (!SunnoFactory.isOn() || SunnoFactory.getUser() == null) {
			new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.app_name))
				.setMessage("You are not logged in.")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
		} else {
			Log.e("voxline", "checking intents");
			Intent intent = getIntent();
		    final String intentAction = intent.getAction();
		    final String target = intent.getDataString();
		    if (intentAction.equals("android.intent.action.CALL_PRIVILEGED")) {
		        Log.i("voxline", "processing " + intentAction);
				Intent callIntent = new Intent(this, MakeCall.class);
				// substring(4) drops the four-character scheme prefix, then percent escapes are
				// decoded and all whitespace removed; for example "tel:555%20123" becomes
				// "555123".
				callIntent.putExtra("target", Uri.decode(target.substring(4)).replaceAll("\\s", "")); // Remove spaces from tel:xxx urls 
				callIntent.putExtra("scheme", "sip");
				callIntent.putExtra("here", true);
				// NO_HISTORY keeps MakeCall off the back stack once the user leaves it, and
				// EXCLUDE_FROM_RECENTS keeps its task out of the recent-apps list.
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(callIntent);
		    } 
		    finish();
		}
	}
}

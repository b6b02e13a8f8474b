/*
 * Takes a dial request and routes it to a SIP call, a phone-network call or a callback, based on
 * the intent extras and the user's call settings. It finishes once the call is handed off, or
 * after a delay for phone-network calls.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.alvavan.sip.CallIntercept;
import com.alvavan.sip.User;
import com.alvavan.spice.Define;
import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.util.Alert;

public class MakeCall extends Activity implements DialogInterface.OnKeyListener {

	private static final int MSG_FINISH = 100;

	private static final int DIALOG_CALL_OPTIONS = 54;
	private static final int DIALOG_CALL_ACTIVE = 55;

	private String target;
	private Define.CALL_OPTIONS callOption;
	private Dialog dialog;

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_FINISH:
				CallIntercept.enableIntercept();
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("mediaring", "MakeCall onCreate()");

		target = getIntent().getStringExtra("target");
		// With "here" true, which is the default, the user's configured call option is used
		// directly. Otherwise the call mode decides.
		boolean here = getIntent().getBooleanExtra("here", true);
		User user = SunnoFactory.getUser();
		if (user == null) {
			finish();
		} else {
			callOption = user.getCallOption();
			if (target != null) {

				if (here) {
					call(callOption);
				} else {
					Define.CALL_MODES callMode = user.getCallMode();
					switch (callMode) {
					// SIP mode still goes through the configured option, so it may end in a
					// callback rather than a SIP call.
					case SIP:
						call(callOption);
						break;
					case PSTN:
						call(Define.CALL_OPTIONS.PSTN);
						break;
					case ASK:
						selectCallOptions();
						break;
					}
				}

			} else {
				// Without a target extra, only a "sip:" data URI starts a call. For example,
				// "sip:alice@host" dials "alice@host"; any other data string starts no call.
				target = getIntent().getDataString();
				
				if (target != null && target.startsWith("sip:")) {
                    makeSipCall(target.substring(4)); 
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("mediaring", "MakeCall onResume()");
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back inside the options dialog closes the whole activity. Other keys return false
			// and are left to the dialog.
			finish();
			result = true;
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (dialog != null) {
			dialog.cancel();
		}
		Log.i("mediaring", "MakeCall onDestroy()");

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("mediaring", "MakeCall onPause()");
	}

	private void selectCallOptions() {
		showDialog(DIALOG_CALL_OPTIONS);

	}

	private void call(Define.CALL_OPTIONS selection) {

		switch (selection) {
		case SIP:
			makeSipCall(target);
			break;

		case PSTN:
			// Interception is turned off before the tel: call is placed, and MSG_FINISH turns it
			// back on 1000 ms later as the activity finishes.
			CallIntercept.disableIntercept();
			String url = "tel:" + target;
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));
			handler.sendEmptyMessageDelayed(MSG_FINISH, 1000);
			break;

		case CALLBACK:
			Intent callbackIntent = new Intent(this, CallBack.class);
			callbackIntent.putExtra("target", this.target);
			startActivity(callbackIntent);
			finish();
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_CALL_OPTIONS:

			// Item 0, checked at first, uses the configured option; item 1 forces a phone-network
			// call.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.call_options_title).setOnKeyListener(this)
					.setSingleChoiceItems(R.array.call_selections, 0, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {

							switch (whichButton) {
							case 0:
								/* User's configured call option */
								call(callOption);
								break;

							case 1:
								/* PSTN Call */
								call(Define.CALL_OPTIONS.PSTN);
								break;
							}
						}
					}).create();
			Log.i("mediaring", "onCreateDialog");
			break;

		case DIALOG_CALL_ACTIVE:
			dialog = Alert.buildDialog(this, "Alert", "Cannot make call, another call is active", true);
			break;

		default:
			dialog = null;
			break;
		}
		
		Log.i("mediaring", "onCreateDialog fire");
		// The dialog field keeps the last dialog created, so onDestroy cancels it.
		return dialog;
	}

	private void makeSipCall(String target) {
		Log.i("mediaring", "MakeCall Activity makeSipCall()");
		// A SIP call starts only when the call manager is idle; otherwise an alert shows and the
		// activity stays open.
		if (SunnoFactory.getCallMgr().isIdle()) {
			SunnoFactory.call(this, target);
			finish();		
		} else {
			showDialog(DIALOG_CALL_ACTIVE);
		}
	}
}

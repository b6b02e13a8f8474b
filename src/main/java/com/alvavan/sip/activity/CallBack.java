/*
 * Asks the server to set up a callback to the target number passed in the Intent. onCreate closes
 * at once when there is no user. Otherwise a worker thread posts the destination, the user's
 * credentials, the app name and the callback access number to the user's callback URL. The reply
 * goes to handler on the main thread: a body of exactly "0" closes the screen, and anything else
 * shows an error dialog whose OK refreshes the user and closes.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.alvavan.sip.User;
import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.util.Http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CallBack extends Activity {

	private static final int MSG_FINISH = 100;
	private static final int MSG_ERROR = 101;

	private String target;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callback);
		target = getIntent().getStringExtra("target");
		User user = SunnoFactory.getUser();
		if (user == null)
			finish();
		else {
			new Thread() {
				public void run() {
					final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
					nameValuePairs.add(new BasicNameValuePair("destphno", target));
					nameValuePairs.add(new BasicNameValuePair("username", user.getUsername()));
					nameValuePairs.add(new BasicNameValuePair("passwd", user.getPassword()));
					nameValuePairs.add(new BasicNameValuePair("brand", getResources().getString(R.string.app_name)));
					nameValuePairs.add(new BasicNameValuePair("accessno", getResources().getString(R.string.callback_accessno)));					
					// A null result is shown as "Connection error"; any other body that is not "0"
					// is shown verbatim as the failure message.
					String ret = Http.post(user.getUrl().callback(), nameValuePairs);
					Log.i("voxline", "Callback http result "+ret);
					if (ret != null && ret.equals("0"))
						handler.sendEmptyMessage(MSG_FINISH);
					else {
						Message msg = new Message();
						msg.what = MSG_ERROR;
						msg.obj = (ret == null) ? "Connection error" : ret;
						CallBack.this.handler.sendMessage(msg);
					}
				}
			}.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes every key, Back included, so the screen closes only through
		// handler.
		return true;
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * the UI.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FINISH:
				finish();
				break;
			case MSG_ERROR:
				new AlertDialog.Builder(CallBack.this)
						.setTitle("Callback failed")
						.setMessage((String) msg.obj)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										SunnoFactory.updateUser();
										finish();
									}
								}).show();
				break;
			}
		}
	};
}

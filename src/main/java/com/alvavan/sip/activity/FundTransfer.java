/*
 * Sends a credit transfer from the current user to another account and shows the server's answer
 * in a dialog. transferFund checks both fields, shows a progress dialog and posts the target, the
 * source credentials and the amount on a background thread. That thread stores the reply text in
 * status and messages the handler, which opens the result dialog on the main thread.
 * onCreateDialog builds that dialog from status, as well as the two empty-field alerts.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alvavan.sip.User;
import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.util.Alert;
import com.alvavan.util.JSONParser2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FundTransfer extends Activity implements View.OnClickListener {
	private EditText account;
	private EditText amount;
	private Button btnSubmit;
	private ProgressDialog pd;
	/**
	 * Dialog ids for showDialog; only the status id is also used as a Handler message code.
	 */
	private static final int DIALOG_FUNDTRANSFER_STATUS = 1;
	private static final int DIALOG_NO_USER_ID = 2;
	private static final int DIALOG_NO_AMOUNT = 3;
	private JSONObject json;
	/**
	 * Written by the worker thread and read by onCreateDialog after the handler message, so it has
	 * to be set before sendEmptyMessage.
	 */
	private String status;

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may show dialogs; any other message code is ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DIALOG_FUNDTRANSFER_STATUS:
				FundTransfer.this.showDialog(msg.what);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fundtransfer);
		account = (EditText) findViewById(R.id.accountEditText);
		amount = (EditText) findViewById(R.id.amountEditText);
		btnSubmit = (Button) findViewById(R.id.btnTransferToAc);
		btnSubmit.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v == btnSubmit)
			transferFund();
	}

	private void transferFund() {
		// Blank means empty after trim, so "   " counts as missing; the account is checked first,
		// so only one alert shows at a time.
		if (account.getText().toString().trim().length() == 0)
			showDialog(DIALOG_NO_USER_ID);
		else if (amount.getText().toString().trim().length() == 0)
			showDialog(DIALOG_NO_AMOUNT);
		else {
			final User user = SunnoFactory.getUser();
			// Without a user there are no source credentials to send, so the screen just closes.
			if (user == null)
				finish();
			else {
				pd = ProgressDialog.show(this, "", "Please wait...", true);

				new Thread() {
					public void run() {
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
								3);
						nameValuePairs.add(new BasicNameValuePair(
								"target_username", account.getText()
										.toString()));
						nameValuePairs.add(new BasicNameValuePair(
								"source_username", user.getUsername()));
						nameValuePairs.add(new BasicNameValuePair(
								"source_password", user.getPassword()));
						nameValuePairs.add(new BasicNameValuePair("amount",
								amount.getText().toString()));

						JSONParser2 jParser = new JSONParser2();
						json = jParser.makeHttpRequest(user.getUrl().fundTransfer(), "POST", nameValuePairs);

						// If the parsing below fails, status keeps the raw JSON text; if json is
						// null (no answer), the NullPointerException is caught below.
						try {
							status = json.toString();

							status = json.getString("success");
							// An empty success value falls back to the server's error text; e.g.
							// success "" with error "Low balance" leaves status as "Low balance".
							if ("".equals(status))
								status = json.getString("error");

						} catch (JSONException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
						Log.i("dialerapp", "transferFund " + status);

						// After this check status is never null, so the result dialog always has a
						// message.
						if (status == null)
							status = "transfer failed";

						pd.cancel();
						handler.sendEmptyMessage(DIALOG_FUNDTRANSFER_STATUS);
					}
				}.start();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_FUNDTRANSFER_STATUS:
			// The user is refreshed through SunnoFactory before the transfer result is shown.
			SunnoFactory.updateUser();

			dialog = Alert.buildDialog(this, "Fund Transfer Information",
					status, true);
			break;

		case DIALOG_NO_USER_ID:
			dialog = Alert.buildDialog(this, "Alert",
					"Please enter account to transfer credit.", false);
			break;

		case DIALOG_NO_AMOUNT:
			dialog = Alert.buildDialog(this, "Alert",
					"Please enter amount to transfer credit.", false);
			break;
		}

		return dialog;
	}
}

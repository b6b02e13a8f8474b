/*
 * Composes an SMS to one or more comma-separated numbers and sends one message per number through
 * SunnoFactory.sms, with this activity as the result listener. targets and status are parallel
 * arrays; each success or failure callback marks the matching entries and calls checkForDone.
 * checkForDone posts to handler either the summary dialog, once nothing is still sending, or the
 * top-up dialog. The recipient box can be prefilled from the launching intent's data or extended
 * with numbers picked in GetContact.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvavan.sip.User;
import com.alvavan.sip.ua.ISMSAgentListener;
import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.spice.SunnoSettings;
import com.alvavan.util.Alert;

public class SMS extends Activity implements View.OnClickListener, ISMSAgentListener {
	
	private Button btnSendSMS;
	private ImageView btnAdd;
	private EditText smsNo;
	private EditText smsMessage;	
	private ProgressDialog pd;
	private static final int DIALOG_NO_NUMBER = 1;
	private static final int DIALOG_NO_TEXT = 2;
	
	private String[] targets;
	
	enum STATUS {
		Sending,
		Sent,
		Failed,
		Topup,
	}
	
	/**
	 * Parallel to targets: status[i] is the outcome for targets[i] and starts as Sending.
	 */
	private STATUS[] status;
	
	static final int DIALOG_SMS_STATUS = 1;
	static final int DIALOG_SMS_TOPUP = 2;

	/*
	 * Request code for the GetContact activity that picks a phone number
	 */
	private static final int CONTACT_ACTIVITY_RESULT = 1;
	
	/**
	 * Both cases cancel the progress dialog opened by onClick; the summary lists each target with
	 * its status, and pressing OK finishes the activity.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DIALOG_SMS_STATUS:
					pd.cancel();
					StringBuilder message = new StringBuilder();
					for (int i = 0; i != targets.length; ++i) {
						message.append(targets[i] + " :");
						message.append(status[i].toString());
						message.append("\n");
					}
					new AlertDialog.Builder(SMS.this)
					.setTitle("sms status")
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(
						DialogInterface dialog, int whichButton
						) {
							SMS.this.finish();
						}
					}).show();
					break;
				case DIALOG_SMS_TOPUP:
					pd.cancel();
					new TopupDialog().create(SMS.this);
					break;
			}
		}
	};
	
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_msg);
        btnSendSMS = (Button)findViewById(R.id.send_button);        
        btnSendSMS.setOnClickListener(this);
        
        btnAdd = (ImageView) findViewById(R.id.add_button);
        btnAdd.setOnClickListener(this);

        smsNo = (EditText)findViewById(R.id.to);
        smsNo.setInputType(InputType.TYPE_CLASS_PHONE);
        smsMessage = (EditText)findViewById(R.id.message);
        // The configuration flag sets the default, but if the "sms" settings carry an "addmsg"
        // attribute it decides instead and the settings' "message" replaces the "Send from"
        // header. Example: with the flag enabled and no handphone, the text starts as "Send from
        // <username>: ".
        boolean addMsg = SunnoFactory.getConfigurationInt("sms_add_msg", 0) == 1;
        String header = "Send from";
        String addMsgEnable = SunnoSettings.getInstance().getAttributeValue("sms", "addmsg");
        if (addMsgEnable != null) {
        	addMsg = addMsgEnable.equals("enable");
			header = SunnoSettings.getInstance().getAttributeValue("sms", "message");
        }
        if (addMsg) {
        	User user = SunnoFactory.getUser();
        	String add = header + " " + (user.getHandphone()!= null ? user.getHandphone() : user.getUsername()) + ": ";
        	smsMessage.setText(add);
        }
        
        // prefill the recipient from the intent data, e.g. "sms:<number>"
        Intent intent = this.getIntent();
		String data = intent.getDataString();
		if (data != null) {
			int index = data.indexOf(":");
			if (index > 0) {
				String no = data.substring(index + 1);
				// Uri.decode turns escapes such as "%2B" into "+"; the index > 0 check ignores
				// data with no colon or a colon in first place.
				smsNo.setText(Uri.decode(no));
			}
		}
    }
    
    @Override
	protected void onResume() {
		super.onResume();
	}
    
    
    public void onClick(View v) {
		if (v == btnSendSMS) {
			if(smsNo.getText().toString().trim().length() == 0) {
	    		showDialog(DIALOG_NO_NUMBER);
	            return;
	    	}
			
			if(smsMessage.getText().toString().trim().length() == 0) {
	    		showDialog(DIALOG_NO_TEXT);
	            return;
	    	}
			// Example: "123, 456" splits into "123" and " 456", which the loop below stores
			// trimmed as "123" and "456".
			String[] targets = smsNo.getText().toString().split(",");
			
			this.targets = new String[targets.length];
			this.status = new SMS.STATUS[targets.length];
			
			pd = ProgressDialog.show(this, "", "Please wait...", true);
			String appName = SunnoFactory.getUser().getAppName();
			int index = 0;
			for (String target : targets) {
				this.targets[index] = target.trim();
				status[index++] = STATUS.Sending;
			}
			// Both arrays are filled before the first send, and the trimmed target is sent, so
			// the result callbacks match it.
			for (String target : this.targets) {
				SunnoFactory.sms(appName, target, smsMessage.getText().toString(), this);
			}
    	}
		// Opens the contact picker for phone numbers only; its answer comes back in
		// onActivityResult under CONTACT_ACTIVITY_RESULT.
		if (v == btnAdd) {    		
    		Intent i = new Intent(this, GetContact.class);
    		i.putExtra("phone", true);
    		i.putExtra("email", false);    		
    		startActivityForResult(i, CONTACT_ACTIVITY_RESULT);
    	}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			if (requestCode == CONTACT_ACTIVITY_RESULT) {
				// append the number picked in GetContact to the recipient box
	    		String number = data.getStringExtra("target");	    		
				// A picked number is appended after a comma, so the split in onClick treats it as
				// a separate recipient.
				String text = smsNo.getText().toString();
	    		if(text.equals(""))
	    			smsNo.setText(number);
	    		else{
	    			text += ",";
		    		text += number;
	    			smsNo.setText(text);
	    		}
	    	}
		}
	}
	
	

	@Override
	public void onSMSSuccess(String target, org.dratevan.sip.message.Message resp) {
		// Matching ignores case and updates every equal entry, so a number entered twice is marked
		// by a single callback.
		for (int i = 0; i != targets.length; ++i) {
			if (targets[i].equalsIgnoreCase(target)) {
				status[i] = STATUS.Sent;
			}
		}
		checkForDone();
	}

	@Override
	public void onSMSFailure(String target, int code, org.dratevan.sip.message.Message resp) {
		// Example: an Error-Info value "x;err=4-y" gives start 2, moved to 6, then end 7 and
		// reason "4", which marks the target Topup. A value with "err=" at its very start, or with
		// no '-' after it, leaves the target as Failed.
		final String SMS_TOPUP_CAUSE_CODES[] = {"4", "18"};
		boolean topupRequire = false;
		// Reads the cause from a header shaped like "...err=<code>-...": the text between "err="
		// and the next '-' is compared to the top-up cause codes. A timeout has no response.
		if (resp != null && resp.hasHeader("Error-Info")) {
			String value = resp.getHeader("Error-Info").getValue();
			int start = value.indexOf("err=");
			if (start > 0) {
				start += 4;
				int end = value.indexOf('-', start);
				if (end > 0) {
					String reason = value.substring(start, end);
					for (String cause : SMS_TOPUP_CAUSE_CODES) {
						if (reason.contentEquals(cause)) {
							topupRequire = true;
							break;
						}
					}
				}
			}
		}
		for (int i = 0; i != targets.length; ++i) {
			if (targets[i].equalsIgnoreCase(target)) {
				status[i] = topupRequire ? STATUS.Topup : STATUS.Failed;
			}
		}
		checkForDone();
	}
	
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch (id) {
        	case DIALOG_NO_NUMBER:
        		dialog = Alert.buildDialog(this, "Alert", "Please provide number.", false);
        		break;
        	case DIALOG_NO_TEXT:
        		dialog = Alert.buildDialog(this, "Alert", "Please provide message.", false);
        		break;
        }
        return dialog;
    }

	/**
	 * Scans status in order and stops at the first entry that is Sending or Topup. If that entry
	 * is Topup the top-up dialog is posted; if no such entry exists the summary is posted;
	 * otherwise nothing is posted and a later callback checks again. Examples: {Sent, Topup} posts
	 * top-up, {Sending, Topup} posts nothing yet, {Sent, Failed} posts the summary.
	 */
	private void checkForDone() {
		boolean done = true;
		boolean topupRequire = false;
		for (SMS.STATUS itemStatus : status) {
			if (itemStatus == STATUS.Sending || itemStatus == STATUS.Topup) {
				done = false;
				if (itemStatus == STATUS.Topup) {
					topupRequire = true;
					done = false;
				}
				break;
			}
		}
		if (topupRequire) {
			handler.sendEmptyMessage(DIALOG_SMS_TOPUP);
		}
		else if (done) {
			handler.sendEmptyMessage(DIALOG_SMS_STATUS);
		}
	}
	
}

/*
 * Lets the user turn call forwarding on or off and set the forward number and ring timeout.
 * onCreate fills the form from the cached User, where a null or "0" timeout means forwarding is
 * off. Submit validates the form and skips the request when nothing changed. Otherwise a worker
 * thread fetches a one-time value from the server and sends it with the new settings in a second
 * GET. The worker reports to handler, which shows the status or closes the screen, and the cached
 * number is updated only on a "success" status.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alvavan.sip.User;
import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.util.Alert;
import com.alvavan.util.Http;

public class CallForward extends Activity implements Button.OnClickListener{

	private static final int DIALOG_CALLFORWARD_STATUS = 1;
	private static final int DIALOG_NO_NUMBER = 1;
	private static final int DIALOG_NO_TIMEOUT = 2;
	private static final String DEFAULT_TIMEOUT = "10";
	private static final int MSG_ERROR = 2;

	private Button btnCancel, btnSubmit;
	private String callForwardStatus;
	private CheckBox chkEnable;
	private EditText fwdNo, fwdTimeout;
	private ProgressDialog pd;
    String beforeForwardNo, beforeTimeout;
    
	/**
	 * False when the account had no forwarding on entry; submit uses it to close without a request
	 * when the box stays unchecked.
	 */
	boolean hasCallForward = true; 
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callforward);    	
    	User user = SunnoFactory.getUser();                      
        if (user == null)
            finish();
        else {
        	beforeForwardNo = user.getForwardNo();
        	beforeTimeout = user.getForwardTimeout();
            fwdNo = (EditText) findViewById(R.id.txtFwdNo);
            fwdNo.setText(beforeForwardNo);
            fwdTimeout = (EditText) findViewById(R.id.txtFwdTimeout);
            // Example: a stored timeout of "0" leaves the box unchecked and prefills "10", while a
            // stored "25" is shown as is.
            if (beforeTimeout == null || beforeTimeout.equals("0")) {
            	hasCallForward = false;
            	fwdTimeout.setText(DEFAULT_TIMEOUT);
            }else{
            	fwdTimeout.setText(beforeTimeout);
            }
            fwdTimeout.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Clears the field whenever an edit at position 0 leaves exactly "0". Typing 0
					// into an empty field, or deleting the 1 of "10", empties it, so a lone 0
					// cannot stay.
					if (start == 0 && s.toString().equals("0"))
						fwdTimeout.setText("");
				}
			});
            chkEnable = (CheckBox) findViewById(R.id.forwardCheckBox);
            chkEnable.setChecked(hasCallForward);
            btnCancel = (Button) findViewById(R.id.btnCancel);
            btnSubmit = (Button) findViewById(R.id.btnSave);
            btnCancel.setOnClickListener(this);
            btnSubmit.setOnClickListener(this);
        }
	}


	@Override
	protected void onResume() {
		super.onResume();
	}
    
    public void onClick(View v){
		// There is no return after finish, but the v == btnSubmit test below is false for Cancel,
		// so nothing else runs.
		if (v == btnCancel)
			finish();
		if (v == btnSubmit){
			if(chkEnable.isChecked()) {
				// Number and timeout are required only when forwarding is being enabled.
				if (fwdNo.getText().toString().length() == 0) {
					showDialog(DIALOG_NO_NUMBER);
					return;
				}
				if (fwdTimeout.getText().toString().length() == 0) {
					showDialog(DIALOG_NO_TIMEOUT);
					return;
				}	
			}
			// Nothing to send: forwarding stays off, or stays on with the same number and timeout
			// as loaded in onCreate.
			if(!chkEnable.isChecked() && !hasCallForward){
				finish();
			} else if (chkEnable.isChecked() && fwdNo.getText().toString().equals(beforeForwardNo) 
					&& fwdTimeout.getText().toString().equals(beforeTimeout)) {
				finish();
			} else {
				final User user = SunnoFactory.getUser();
				if (user == null)
					finish();
				else {
			        // Indeterminate progress dialog; handler cancels it in both of its cases.
			        pd = ProgressDialog.show(this, "", "Please wait...", true);
					new Thread() {
						public void run() {
							//get random string for forward request
							String uri = user.getUrl().forwardRandom();

							String content = Http.get(uri);
							if(content == null){
								handler.sendEmptyMessage(MSG_ERROR);			
							} else{
								//check response and get random value
								int index = content.indexOf("|no=");
								// The marker must appear after position 0; a response that starts
								// with "|no=" or lacks it is handled as a connection error.
								if (index > 0) {
									// Everything after the marker, trimmed, is the one-time value
									// passed into the forward request. Example: "x|no= ab12 "
									// gives "ab12".
									String nounce = content.substring(index+"|no=".length()).trim();
									boolean enable = chkEnable.isChecked();
									String callForwardNo = enable ? fwdNo.getText().toString() : "";
									// Disabling sends an empty number and timeout 0. When enabled,
									// the timeout text must parse as an int or parseInt throws
									// NumberFormatException.
									String callForwardTimeout = enable ? fwdTimeout.getText().toString() : "0";
									String callForwardUri = user.getUrl().callforward(nounce, callForwardNo, enable ? 1 : 0, Integer.parseInt(callForwardTimeout));
									//send callforwarding request and get response
									content = Http.get(callForwardUri);
									if(content == null){
										handler.sendEmptyMessage(MSG_ERROR);
									} else{
										String result_key = "status=";
										index = content.indexOf(result_key);
										// Same rule as above: without "status=" after position 0
										// it is handled as a connection error.
										if (index > 0) {
											callForwardStatus = content.substring(index+result_key.length()).trim();

											// Only the forward number is written back to the
											// cached User, and only when the status is "success"
											// in any letter case; the status message is sent
											// either way.
											if (callForwardStatus.equalsIgnoreCase("success"))				
												user.setForwardNo(callForwardNo);
											handler.sendEmptyMessage(DIALOG_CALLFORWARD_STATUS);
										}	
										else
											handler.sendEmptyMessage(MSG_ERROR);
									}									
									
								}
								else
									handler.sendEmptyMessage(MSG_ERROR);
							}
						}
					}.start();
				}
			}
		}
	}
	
	
	//shows the call forward result, or closes the screen on a connection error
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	String stats;
        	switch (msg.what){
        		// The status message; callForwardStatus is set by the worker thread
        		// before it sends this.
        		case DIALOG_CALLFORWARD_STATUS:
        			// pd was shown before the worker thread started, so it exists here.
        			pd.cancel();
		    		if (callForwardStatus.equalsIgnoreCase("success")){
		    			stats = "Success";
		    		}else{
		    			stats = callForwardStatus;
		    		}
		    		String s = (chkEnable.isChecked()) ? "Set Call Forward" : "Disable Call Forward"; 
		    		// Any status other than "success" is shown verbatim; OK calls
		    		// SunnoFactory.updateUser and closes the screen.
		    		new AlertDialog.Builder(CallForward.this)
		    		.setTitle(s)
		    		.setMessage(stats)
		    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
		    				SunnoFactory.updateUser();
		    				finish();	                            
		    			}
		    		})
	    			.show();
        			break;
        		// Covers a null reply or a missing marker in either request; the screen closes
        		// without a message.
        		case MSG_ERROR:
        			pd.cancel();
        			finish();
        			break;
        	}
        }
    };
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Only the two validation alerts are built here; any other id yields null.
        switch (id) {
        case DIALOG_NO_NUMBER:
            dialog = Alert.buildDialog(this, "Alert", "Please provide number.", false);
            break;
        case DIALOG_NO_TIMEOUT:
        	dialog = Alert.buildDialog(this, "Alert", "Please provide timeout.",false);
        	break;
        }
        return dialog;
    }
}

/*
 * Submits a recharge code for the current user to the recharge URL on a worker thread, with a
 * progress dialog shown while the POST runs. The worker stores the server's message in status and
 * posts DIALOG_RECHARGE_STATUS to handler, which shows the result dialog on the thread that
 * created the handler. onCreateDialog builds that dialog from status. An empty code is rejected
 * with an alert before any request is made.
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

public class Recharge extends Activity implements View.OnClickListener {
	private JSONObject json;
	private Button btnSubmit;
	private EditText code;
	private String status;
	private ProgressDialog pd;
	/**
	 * Created during field initialisation on the UI thread, so handleMessage runs there and
	 * showDialog is called from the UI thread rather than from the worker.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DIALOG_RECHARGE_STATUS:
					showDialog(msg.what);
					break;
			}
		}
	};
	
	static final int DIALOG_RECHARGE_STATUS = 0;
	static final int DIALOG_NO_RECHARGE_CODE = 1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge);
        
        btnSubmit = (Button)findViewById(R.id.btnRecharge);
        code = (EditText)findViewById(R.id.codeEditText);
        
        btnSubmit.setOnClickListener(this);
    }

    @Override
	protected void onResume() {
		super.onResume();
	}

	public void onClick(View v) {
     	if(v == btnSubmit) {
     		recharge();
     	}
    }
    
    private void recharge() {
    	// Whitespace-only codes count as empty, but the untrimmed text is what gets sent.
    	if (code.getText().toString().trim().length() == 0) {
    		showDialog(DIALOG_NO_RECHARGE_CODE);
            return;
    	}
    	
    	pd = ProgressDialog.show(this, "", "Please wait...", true);
    	
    	Thread t = new Thread(){
	    	public void run(){
	    		User user = SunnoFactory.getUser();
	    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	    		nameValuePairs.add(new BasicNameValuePair("target_username", user.getUsername()));
	    		nameValuePairs.add(new BasicNameValuePair("source_account", code.getText().toString()));
	    		nameValuePairs.add(new BasicNameValuePair("amount", ""));
	    		
	    		JSONParser2 jParser = new JSONParser2();
	    		json = jParser.makeHttpRequest(user.getUrl().recharge(), "POST", nameValuePairs);
	    		try{
	    			// status is first set to the whole response text, so if "success" is missing
	    			// the JSONException leaves the raw JSON as the message, and an empty "success"
	    			// falls back to "error". A null response throws NullPointerException and
	    			// leaves status as it was.
	    			status = json.toString();
	    			status = json.getString("success");
	    			if("".equals(status))
	    				status = json.getString("error");
	    		}catch(JSONException e){
	    			e.printStackTrace();
	    		}catch(NullPointerException e){
	    			e.printStackTrace();
	    		}
	    		Log.i("mediaring", "recharge "+status);
	    		Log.i("mediaring", "recharge url "+user.getUrl().recharge());

	    		// On a first attempt with a null response status is still null here, so the dialog
	    		// gets this text instead.
	    		if(status == null)
	    			status = "recharge failed";
	    		pd.cancel();
	    		handler.sendEmptyMessage(DIALOG_RECHARGE_STATUS);
	    	}
    	};
    	t.start();
    }
    
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch (id) {
        	case DIALOG_RECHARGE_STATUS:
        		SunnoFactory.updateUser();
        		dialog = Alert.buildDialog(this, "Recharge Information", status, true);
        		break;
        	case DIALOG_NO_RECHARGE_CODE:
        		dialog = Alert.buildDialog(this, "Alert", "Please enter recharge code.", false);
        		break;
        }
        return dialog;
    }
    
}

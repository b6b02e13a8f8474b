package com.alvavan.spice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alvavan.sip.User;
import com.alvavan.sip.ua.IRegisterListener;
import com.alvavan.sip.ua.SipExtractMessage;

import org.dratevan.tools.Timer;
import org.dratevan.tools.TimerListener;

/*
* This screen is where an end-user Logs in
*/
public class RegisterActivity extends Activity implements IRegisterListener, TimerListener {

	private Button signInButton;           // click this to register
	private Button signUpButton;           // click this to sign up
	private CheckBox rememberMeCheckBox;   // if true, save username/password for auto login subsequently
	private CheckBox startupCheckBox;      // saved as the "launch" preference
	private ProgressDialog pd;             // spinning progress dialog
	private User user;                     // User object
	private boolean gotoHome;              // go to the Home screen after registering
	private boolean downloadSettings;      // do we download the settings or use defaults
	private boolean autoLogin;             // should we login automatically
	private boolean addListener;           // there is a listener to be removed
	private EditText usernameEditText, passwordEditText, mobilephoneEditText;
	private Timer registerTimeout;         // timer that handles SIP REGISTER failure
	private Timer dssTimeout;              // timer that handles DSS failure
	
	enum STATUS {Idle, Registering, Registered, Failed};
	private STATUS status = STATUS.Idle;
	
	// time to wait for REGISTER
	final static int REGISTER_TIMEOUT = 20000;
	
	// time to wait for DSS
	final static int DSS_TIMEOUT = 30000;
	
	final static int MSG_REGISTER_OK = 1;
	final static int MSG_REGISTER_ERROR = 2;
	final static int MSG_SETTINGS_INVALID = 3;
	final static int MSG_DSS_TIMEOUT = 4;
	
	/**
	 * Runs on the main thread, so every result from the SIP listener or a timer is funnelled here
	 * before it touches views. Both timers are stopped and the register listener removed before
	 * any case runs, so a late timeout or a second callback cannot post another result for the
	 * same attempt.
	 */
	private Handler handler = new Handler() {
		public void handleMessage (Message msg) {
			if (registerTimeout != null) {
				registerTimeout.halt();
				registerTimeout = null;
			}
			if (dssTimeout != null) {
				dssTimeout.halt();
				dssTimeout = null;
			}

			// addListener records that this activity is registered with the call manager, so the
			// listener is removed at most once per attempt.
			if (addListener) {
				if (SunnoFactory.getCallMgr() != null)
					SunnoFactory.getCallMgr().removeRegisterListener(RegisterActivity.this);
				addListener = false;
			}
			
			switch (msg.what) {
			case MSG_REGISTER_OK:
					Log.i("mediaring", "handler MSG_REGISTER_OK");
					// dismiss() is wrapped because the dialog's window may already be gone; pd is
					// cleared either way so the next attempt shows a fresh dialog.
					try {
					pd.dismiss();
					} catch (Exception e) {}
					pd = null;
					status = STATUS.Registered;
					// Presence type is stored per account under the username followed by
					// "presence_type", and defaults to 1 when none was saved.
					int presence_type = PreferenceManager.getDefaultSharedPreferences(
							getApplicationContext()).getInt((user.getUsername() + "presence_type"), 1);
					user.setPresenceType(presence_type);
					
					// notify settings listeners
					SettingsServer.getInstance().updateSettings();
					
					// go to Home screen if needed
					if (gotoHome)
						SunnoFactory.gotoHome(RegisterActivity.this);

					// close self
					RegisterActivity.this.finish();
				// finish() runs whether or not Home was requested, so this screen never stays on
				// the stack after a successful registration.
				break;
			case MSG_REGISTER_ERROR:
				Log.i("mediaring", "handler MSG_REGISTER_ERROR");
				if (pd != null)
				{
					try {
					pd.dismiss();
					} catch (Exception e) {}
					pd = null;
				}
				// Sign-in is shown again so the user can retry. status becomes Failed rather than
				// Registering, so the click guard lets that retry through.
				signInButton.setVisibility(View.VISIBLE); // enable SIGN-IN button
				signUpButton.setVisibility(View.GONE); // hide SIGNUP button
				status = STATUS.Failed;
				user.setEnableIM(false);
				
				// notify settings listeners and mark settings invalid
				SettingsServer.getInstance().updateSettings();
				// updateSettings() runs before setInvalid(), so listeners are told about the
				// change while the settings still read as valid.
				SettingsServer.getInstance().setInvalid();
				SunnoFactory.updateTab();
				
				// display error message
				String text = (String)msg.obj;
				
				// build an error window
				AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
				String title = getResources().getString (R.string.title_register_failure);
				builder.setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							};
						});
				builder.show();
				break;
			// Nothing in this class sends this message; it exists for other senders. Unlike the
			// error case, the sign-in button only comes back once the user presses Continue.
			case MSG_SETTINGS_INVALID:
				status = STATUS.Failed;
				
				// stop the current registration
				if (SunnoFactory.getCallMgr() != null)
					SunnoFactory.getCallMgr().unregister();
	
				// build an error window
				AlertDialog.Builder builder_invalid = new AlertDialog.Builder(RegisterActivity.this);
				builder_invalid.setTitle(getResources().getString(R.string.alert_label)).setMessage("Not authorized").setPositiveButton("Continue", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								signInButton.setVisibility(View.VISIBLE); // enable SIGN-IN button
								signUpButton.setVisibility(View.GONE); // hide SIGNUP button
							}
						});
				builder_invalid.show();
				SettingsServer.getInstance().updateSettings();
				SunnoFactory.updateTab();
				break;
			// MSG_DSS_TIMEOUT ends here. The common cleanup above still halts the timers and drops
			// the listener, but the progress dialog stays up until the settings task finishes.
			default:
				break;
			}
		};
	};
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		Log.i("mediaring", "RegisterActivity onCreate()");
	
		// initialise UI controls
		usernameEditText = (EditText) findViewById(R.id.registerUsernameEditText);
		passwordEditText = (EditText) findViewById(R.id.registerPasswordEditText);
		passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mobilephoneEditText = (EditText) findViewById(R.id.registerMobilePhoneEditText);
		startupCheckBox = (CheckBox) findViewById(R.id.startupCheckBox);
		rememberMeCheckBox = (CheckBox) findViewById(R.id.registerCheckBox);
		
		// Settings are loaded without downloading, before the factory is initialised, so
		// configuration values are available when the user object is built.
		SettingsServer.getInstance().processSettings(this, false);
		SunnoFactory.getInstance().initialise(this);
		user = SunnoFactory.getUser();
		
		// load username/password from session
		String username = user.getUsername(); 
		usernameEditText.setText(username);
		String password = user.getPassword();
		passwordEditText.setText(password);
		String mobilephone = user.getMobilePhone();
		mobilephoneEditText.setText(mobilephone);
		
		boolean rememberMe = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("rememberMe", true);
		rememberMeCheckBox.setChecked(rememberMe);
		
		boolean launch = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("launch", false);
		startupCheckBox.setChecked(launch);

		// Defaults to true, so a caller must pass false explicitly to skip the DSS query and the
		// "getting configurations" dialog.
		downloadSettings = getIntent().getBooleanExtra("downloadSettings", true);
		
		signInButton = (Button) findViewById(R.id.registerSignInButton);
		signInButton.setOnClickListener(new View.OnClickListener(){
			// Register is only reached through preregister, so the settings are always refreshed
			// before any SIP REGISTER.
			@Override
			public void onClick(View v) {
				// if still busy in registering, ignore additional click
				if (status == STATUS.Registering)
					return;
				
				// error checking here
				if (validate()) {
					// store the username and password
					user.setUsernamePassword(
						usernameEditText.getText().toString().trim(),
						passwordEditText.getText().toString().trim(),
						mobilephoneEditText.getText().toString().trim());
					
					// if required, store the session info
					if (rememberMeCheckBox.isChecked())
						user.saveUsernamePassword();
					
					// proceed with registration
					preregister();
				}
			}
		});
		
		signUpButton = (Button) findViewById(R.id.registerSignUpButton);
		signUpButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// popup the SIGN UP webpage
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(user.getUrl().signup()));
				startActivity(browserIntent);
			}
		});
		// Sign-up stays hidden here, on every error and again in onResume, so the button is never
		// visible on this screen.
		signUpButton.setVisibility(View.GONE); // hide SIGNUP button
		
		gotoHome = getIntent().getBooleanExtra("home", false);
		autoLogin = getIntent().getBooleanExtra("auto_login", true);
		
		// Auto login needs a saved, non-empty username and password, and is on unless the intent
		// sets "auto_login" to false. The buttons are hidden so the user cannot start a second
		// attempt while this one runs.
		if (rememberMe && autoLogin
			&& username.length() > 0 && password.length() > 0) {
			signInButton.setVisibility(View.GONE); // hide SIGN-IN button
			signUpButton.setVisibility(View.GONE); // hide SIGNUP button
			preregister();
		}
	}

	// save session information into non-volatile memory
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("mediaring", "RegisterActivity onPause()");
		// The checkbox states are saved on every pause, even when sign-in was never pressed.
		user.saveLaunchRememberMe(
			startupCheckBox.isChecked(),
			rememberMeCheckBox.isChecked());
	}
	
	// stop listening for registration and DSS query
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("mediaring", "RegisterActivity onDestroy()");
		// The timers are halted but not cleared; a timer that has already fired may still post to
		// the handler after destroy.
		if (addListener) {
			SunnoFactory.getCallMgr().removeRegisterListener(this);
			addListener = false;
		}
		if (registerTimeout != null)
			registerTimeout.halt();
		if (dssTimeout != null)
			dssTimeout.halt();
	}
	
	// hide the Sign Up button
	@Override
	protected void onResume() {
		super.onResume();
		signUpButton.setVisibility(View.GONE); // hide SIGNUP button
		Log.i("mediaring", "RegisterActivity onResume()");
	}

	// do the actual SIP registration
	private void register() {
		// Each attempt starts again from the first server in the user's list.
		user.resetServerPos();
		
		// start the SIP stack
		SunnoFactory.getInstance().startVoip(this);
		
		// Repeated calls during an attempt still start the VoIP stack, but cannot create a second
		// timer or send a second REGISTER.
		if (status != STATUS.Registering) {
			Log.i("mediaring", "start registering...");
			status = STATUS.Registering;
			
			// show a spinning progress dialog
			if (pd == null)
				pd = ProgressDialog.show(RegisterActivity.this, "",
						"Please wait, signing in...", true);
			
			// start listening for registration and start timeout timer
			if (!addListener) {
				addListener = true;
				SunnoFactory.getCallMgr().addRegisterListener(this);
			}
			
			// Any earlier register timer is halted before it is replaced, so only one 20 s timeout
			// can fire per attempt.
			if (registerTimeout != null)
				registerTimeout.halt();
	
			registerTimeout = new Timer(REGISTER_TIMEOUT, "RegisterActivity-Register", this);
			registerTimeout.start();
	
			SunnoFactory.getCallMgr().register();
		}
	}

	// validate user-entered username, password, mobile number
	private boolean validate() {
		boolean result = true;
		StringBuilder sb = new StringBuilder();
		// Checks stop at the first empty field, so the alert names one missing item at a time.
		// Values are trimmed as the click handler trims them, so spaces alone count as empty.
		if (usernameEditText.getText() == null || usernameEditText.getText().toString().trim().equals("")) {
			sb.append(getResources().getString(R.string.loginId_not_supplied_message));
			result = false;
		} else if (passwordEditText.getText() == null || passwordEditText.getText().toString().trim().equals("")) {
			sb.append(getResources().getString(R.string.pwd_not_supplied_message));
			result = false;
		} else if (mobilephoneEditText.getText() == null || mobilephoneEditText.getText().toString().trim().equals("")) {
			sb.append(getResources().getString(R.string.mp_not_supplied_message));
			result = false;
		}
		
		if (!result) {
				new AlertDialog.Builder(RegisterActivity.this)
				.setTitle(getResources().getString(R.string.alert_label)).setMessage(sb.toString()).setPositiveButton("Continue", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
		}
		return result;
	}
	
	@Override
	public void onRegistrationSuccess(org.dratevan.sip.message.Message resp) {
		Log.i("mediaring", "RegisterActivity onRegistrationSuccess");
		handler.sendEmptyMessage(MSG_REGISTER_OK);
	}
	
	@Override
	public void onUnregistrationSuccess() {
	}
	
	@Override
	public void onRegistrationFailure(int code, org.dratevan.sip.message.Message resp) {
		Log.i("mediaring", "RegisterActivity onRegistrationFailure " + code);
		
		Message msg = new Message();
		msg.what = MSG_REGISTER_ERROR;
		// A null response is treated as a timeout and gets the same message as the local timer;
		// otherwise the SIP reason text is shown.
		msg.obj = (resp == null)? getResources().getString(R.string.registration_timeout_error): SipExtractMessage.getReasonText(resp);
		handler.sendMessage(msg);
	}

	/**
	 * A socket error is reported to the user with the same text as a timeout.
	 */
	@Override
	public void onSocketError() {
		Message msg = new Message();
		msg.what = MSG_REGISTER_ERROR;
		msg.obj = getResources().getString(R.string.registration_timeout_error);
		handler.sendMessage(msg);		
	}

	// handle a timeout event; inform user if that's the case
	@Override
	public void onTimeout(Timer t) {
		Log.i("mediaring", "RegisterActivity onTimeout");
		// Timers are told apart by label; anything other than the register label is treated as the
		// DSS timer.
		if (t.getLabel().equals("RegisterActivity-Register")) {
			// Cleared before posting so the handler does not halt a timer that has already fired.
			registerTimeout = null;
			Message msg = new Message();
			msg.what = MSG_REGISTER_ERROR;
			msg.obj = getResources().getString(R.string.registration_timeout_error);
			handler.sendMessage(msg);
		}
		else {
			dssTimeout = null;
			handler.sendEmptyMessage(MSG_DSS_TIMEOUT);
		}
	}

	// query DSS and read in the settings file, then register
	private void preregister() {
		// query DSS
		if (dssTimeout != null)
			dssTimeout.halt();
		// The DSS timer is started even when downloadSettings is false. onPostExecute halts it, so
		// it only fires if processing takes longer than 30 s.
		dssTimeout = new Timer(DSS_TIMEOUT, "RegisterActivity-DSS", this);
		dssTimeout.start();

		// No dialog is shown when settings are not downloaded; register() then shows its own
		// "signing in" dialog.
		if (pd == null && downloadSettings)
			pd = ProgressDialog.show(RegisterActivity.this, "",
					"Please wait, getting configurations...", true);

		// read the settings on a worker thread
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// The DSS timer is halted but not cleared; the reference is replaced in
				// preregister or cleared by the handler.
				if (dssTimeout != null)
					dssTimeout.halt();
				if (pd != null) {
					try {
					pd.dismiss();
					} catch (Exception e) {}
					pd = null;
				}
				
				// read the configuration again before registering
				user.updateConfiguration();
				
				// register() may show a dialog after the activity has finished; BadTokenException
				// and all other exceptions are dropped, so a failed attempt gives no feedback
				// here.
				try {
					register();
				} catch (WindowManager.BadTokenException e) {
				} catch (Exception e) {
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread because a download makes blocking HTTP calls.
				SettingsServer.getInstance().processSettings(getApplicationContext(), downloadSettings);
				return null;
			}
			
		}.execute();
	}
}

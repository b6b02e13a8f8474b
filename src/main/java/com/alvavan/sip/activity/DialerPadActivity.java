/*
 * Shows a phone keypad that builds a number in a non-focusable text field, then places the call
 * through SunnoFactory.makeCall with spaces removed. Every key shares one click listener that
 * matches the tapped view's id against the stored buttons, while long presses add a plus on 0 and
 * clear the field on delete. The number can also be filled from the GetContact2 picker via the
 * PICK_CONTACT request code, or handed to the system add-contact screen as a phone number or
 * email. On resume the balance is refreshed and, if a call is already in progress, the call screen
 * is opened instead.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavan.sip.User;
import com.alvavan.sip.ua.CallState;
import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;

/**
 * this activity is responsible for making the phone call through spice 
 */

public class DialerPadActivity extends Activity {
	/**
	 * Request code passed by getNumber and checked in onActivityResult; only results carrying it
	 * fill the number field.
	 */
	private static final int PICK_CONTACT = 1;

	private Button ContactLookup;
	private Button CallButton;
	private Button AddContactButton;
	private Button CallHistoryButton;

	private Button button00;
	private Button button01;
	private Button button02;
	private Button button03;
	private Button button04;
	private Button button05;
	private Button button06;
	private Button button07;
	private Button button08;
	private Button button09;
	private Button buttonDel;
	private Button buttonPound;
	private Button buttonStar;
	private EditText dialNumber;
	private TextView balanceText;
	/**
	 * Holds the activity so anonymous listeners can use it as the Intent context, where this would
	 * mean the listener itself.
	 */
	private final DialerPadActivity dialerPadActivity =this;


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Log.i("dialerapp", "DialerPadActivity onCreate");

		//set the app always in portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.dialerpad);

		ContactLookup = (Button) findViewById(R.id.Contacts);
		CallButton = (Button) findViewById(R.id.CALLButton);
		CallHistoryButton = (Button) findViewById(R.id.CALLHISTORYButton);

		//TAP ON HISTORY BUTTON TO LOAD THE HISTORY OF ALL CALLS
		CallHistoryButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override 
			public void onClick(View v)
			{
				startActivity(new Intent(dialerPadActivity,
						AllCallsHistory.class));			
			}

		});

		button01 = (Button) findViewById(R.id.Button01);
		// Html.fromHtml lets each key show its digit with the letters below it in smaller text,
		// through the line break and nested small tags.
		button01.setText(Html.fromHtml("1"));
		button02 = (Button) findViewById(R.id.Button02);
		button02.setText(Html.fromHtml("2<br/><small><small><small>abc</small></small></small>"));
		button03 = (Button) findViewById(R.id.Button03);
		button03.setText(Html.fromHtml("3<br/><small><small><small>def</small></small></small>"));
		button04 = (Button) findViewById(R.id.Button04);
		button04.setText(Html.fromHtml("4<br/><small><small><small>ghi</small></small></small>"));
		button05 = (Button) findViewById(R.id.Button05);
		button05.setText(Html.fromHtml("5<br/><small><small><small>jkl</small></small></small>"));
		button06 = (Button) findViewById(R.id.Button06);
		button06.setText(Html.fromHtml("6<br/><small><small><small>mno</small></small></small>"));
		button07 = (Button) findViewById(R.id.Button07);
		button07.setText(Html.fromHtml("7<br/><small><small><small>pqrs</small></small></small>"));
		button08 = (Button) findViewById(R.id.Button08);
		button08.setText(Html.fromHtml("8<br/><small><small><small>tuv</small></small></small>"));
		button09 = (Button) findViewById(R.id.Button09);
		button09.setText(Html.fromHtml("9<br/><small><small><small>wxyz</small></small></small>"));
		button00 = (Button) findViewById(R.id.Button00);
		button00.setText(Html.fromHtml("0&nbsp;<small><b>+</b></small>"));
		buttonDel = (Button) findViewById(R.id.ButtonDel);
		buttonPound = (Button) findViewById(R.id.ButtonPound);
		buttonPound.setText(Html.fromHtml("#"));
		buttonStar = (Button) findViewById(R.id.ButtonStar);
		buttonStar.setText(Html.fromHtml("*"));

		// Key 0 has both listeners: a long press adds '+', and because that handler returns true,
		// the normal click that would add '0' is not delivered.
		button00.setOnLongClickListener(longClick0);
		button01.setOnClickListener(tapNumber);
		button02.setOnClickListener(tapNumber);
		button03.setOnClickListener(tapNumber);
		button04.setOnClickListener(tapNumber);
		button05.setOnClickListener(tapNumber);
		button06.setOnClickListener(tapNumber);
		button07.setOnClickListener(tapNumber);
		button08.setOnClickListener(tapNumber);
		button09.setOnClickListener(tapNumber);
		button00.setOnClickListener(tapNumber);
		buttonDel.setOnClickListener(tapNumber);
		buttonDel.setOnLongClickListener(longClickDel);
		buttonPound.setOnClickListener(tapNumber);
		buttonStar.setOnClickListener(tapNumber);
		// The call button goes through the same tapNumber listener, which chooses between calling
		// and warning by whether the field is empty.
		CallButton.setOnClickListener(tapNumber);

		dialNumber = (EditText) findViewById(R.id.Number);
		dialNumber.setText("", TextView.BufferType.EDITABLE);
		dialNumber.setCursorVisible(false); //to prevent stray cursors appearing
		dialNumber.setFocusable(false); //onClick shows cursor, prevent that
		balanceText = (TextView) findViewById(R.id.Balance);
		// Balance is shown only when a user exists; with no user the text is left as it is.
		User user = SunnoFactory.getUser();
		if (user != null) {
			balanceText.setText("Balance: " + user.getBalance());
		}

		//CALL TO GETCONTACT2 - TO SELECT A CONTACT FOR THE CALL
		ContactLookup.setOnClickListener(onGetContactListener);

		AddContactButton = (Button) findViewById(R.id.ADDCONTACTButton);

		// ADD A CONTACT BUTTON - OPENS UP THE ANDROID ADD CONTACT SCREEN
		AddContactButton.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {

				if (dialNumber.getText().length()==0)
				{
					// PROMPT USER FOR NUMBER IF EMPTY
					Toast noNumberToast = Toast.makeText(getApplicationContext(),
							"Please enter or select a number.", Toast.LENGTH_SHORT);
					noNumberToast.show();
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_INSERT,
							Contacts.People.CONTENT_URI);
					intent.putExtra(Contacts.Intents.Insert.NAME, "");
					String text = dialNumber.getText().toString();
					// Text made of an optional leading plus followed only by digits and hyphens is
					// offered as a phone number, anything else as an email; e.g. "+1-555" goes to
					// PHONE, while "12#" goes to EMAIL.
					if (text.matches("^[\\+]?[0-9-]+$")){
						intent.putExtra(Contacts.Intents.Insert.PHONE, text);
					}else{
						intent.putExtra(Contacts.Intents.Insert.EMAIL, text);
					}
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dialNumber.setText("");

		Log.i("dialerapp", "DialerPadActivity onDestroy");
	}

	@Override 
	protected void onStop() {
		super.onStop();
		// Clearing on stop means a typed number is gone when the user comes back after leaving the
		// screen.
		dialNumber.setText("");

		Log.i("dialerapp", "DialerPadActivity onStop");
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i("dialerapp", "DialerPadActivity onResume");

		User user = SunnoFactory.getUser();
		if (user != null) {
			balanceText.setText("Balance: " + user.getBalance());
		}

		// A call manager in any state other than idle means a call is active, so the user is sent
		// to the call screen rather than kept on the keypad.
		if (SunnoFactory.getCallMgr() != null && SunnoFactory.getCallMgr().getState() != CallState.UA_STATE_IDLE) {
			SunnoFactory.gotoCallScreen(this);
		}	
	}

	/** deletes char from end of displayed number */
	void delText() {
		CharSequence charSeq = dialNumber.getText();
		String ret = charSeq.toString();
		int len = ret.length();
		if (len > 0) {
			// substring(len) is always empty, so this drops just the last character, e.g. "123"
			// becomes "12"; an empty field is rewritten unchanged.
			ret = ret.substring(0, len - 1) + ret.substring(len);
		}
		dialNumber.setText(ret, TextView.BufferType.EDITABLE);
	}

	/** adds char to end of displayed number */
	void addText(char newChar) {
		CharSequence charSeq = dialNumber.getText();
		String ret = charSeq.toString();
		// Appends to the whole current text, e.g. "12" plus '#' gives "12#".
		ret = ret + newChar;
		dialNumber.setText(ret, TextView.BufferType.EDITABLE);
	}

	// LONG CLICK TO MAKE THE PLUS SIGN
	View.OnLongClickListener longClick0 = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			addText('+');
			return true;
		}
	};

	// TO CLEAR THE TEXT FORM DIALPAD - LONG CLICK SHUD DO THIS
	View.OnLongClickListener longClickDel = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			// Returning true consumes the long press, so the delete click does not also run on the
			// now empty field.
			dialNumber.setText("", TextView.BufferType.EDITABLE);
			return true;
		}
	};

	// NORMAL CLICK THAT WOULD ADD TEXT TO THE NUMBER STRING FOR PHONE CALL
	View.OnClickListener tapNumber = new View.OnClickListener() {
		public void onClick(View v) {
			System.out.println(v.getId());
			// Ids are compared in order and the first match wins; a view matching none of the
			// buttons does nothing.
			if (v.getId() == button00.getId())
				addText('0');
			else if (v.getId() == button01.getId())
				addText('1');

			else if (v.getId() == button02.getId())
				addText('2');

			else if (v.getId() == button03.getId())
				addText('3');

			else if (v.getId() == button04.getId())
				addText('4');

			else if (v.getId() == button05.getId())
				addText('5');

			else if (v.getId() == button06.getId())
				addText('6');

			else if (v.getId() == button07.getId())
				addText('7');

			else if (v.getId() == button08.getId())
				addText('8');

			else if (v.getId() == button09.getId())
				addText('9');

			else if (v.getId() == buttonDel.getId())
				delText();

			else if (v.getId() == buttonPound.getId())
				addText('#');

			else if (v.getId() == buttonStar.getId())
				addText('*');

			else if (v.getId() == CallButton.getId()
					&& dialNumber.getText().length() !=0)
			{
				String str =dialNumber.getText().toString(); 
				// Only spaces are stripped, e.g. "12 34" dials "1234"; '+', '#', '*' and any
				// hyphens are passed to makeCall as they are.
				str=str.replaceAll(" ", "");

				SunnoFactory.makeCall(getApplicationContext(), str, null, true);
			}

			else if (v.getId() == CallButton.getId()
					&& dialNumber.getText().length() ==0)
			{
				Toast noNumberToast = Toast.makeText(getApplicationContext(),
						"Please enter or select a number.", Toast.LENGTH_SHORT);
				noNumberToast.show();
			}

		}
	};

	@Override
	/**CALLBACK FUNCTION FOR SUBACTIVITIES, USED FOR GETCONTACT2.JAVA
	 * THE RESULTING NUMBER IS UPDATED. 
	 */
	public void onActivityResult(int reqCode, int resultCode, Intent data) 
	{
		super.onActivityResult(reqCode, resultCode, data);

		// Needs a non-null result, the PICK_CONTACT code and RESULT_OK; the picker's "target"
		// extra then replaces whatever was typed.
		if (data != null && reqCode == PICK_CONTACT && resultCode == Activity.RESULT_OK)
		{
			String target = data.getStringExtra("target");
			dialNumber.setText(target);
		}
	}
	View.OnClickListener onGetContactListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			getNumber();
		}
	};

	/**
	 * Launches GetContact2 for a result; the chosen number arrives later in onActivityResult, not
	 * as a return value.
	 */
	public void getNumber()
	{
		Intent pickContactIntent = new Intent(DialerPadActivity.this, GetContact2.class);
		startActivityForResult(pickContactIntent, PICK_CONTACT);
	}	
}

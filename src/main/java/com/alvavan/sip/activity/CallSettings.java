/*
 * Lets the user pick a call type and a call intercept mode from two spinners and saves both
 * through the current User when Save is tapped. onCreate builds the type list (Voip, plus Callback
 * only when that feature is on), loads the modes from a string array resource, and preselects each
 * spinner from the user's saved enum ordinals. onClick writes the selected positions back and
 * closes the screen.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.alvavan.sip.User;
import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.spice.SunnoFeatures;

public class CallSettings extends Activity implements View.OnClickListener {
	Spinner optionSpinner;
	Spinner modeSpinner;
	Button saveButton;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.call_settings);
        
        saveButton = (Button)findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);
        
		boolean isCallback = SunnoFeatures.getInstance().isFeatureEnable("callback");
		Log.e("SettingsServer", "callback: "+isCallback);
		// Positions stand in for call option ordinals both when preselecting and when saving, so
		// Voip must stay at 0 and Callback at 1.
		String Options[] = new String[isCallback?2:1];
		Options[0] = "Voip";
		if (isCallback)
			Options[1] = "Callback";
		
		optionSpinner = (Spinner) findViewById(R.id.callTypeSpinner);
		ArrayAdapter<String> optionAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, Options);
		optionAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		optionSpinner.setAdapter(optionAdapter);
		
		String callModes[] = getResources().getStringArray(R.array.call_intercept_modes);
		modeSpinner = (Spinner) findViewById(R.id.callModeSpinner);

		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, callModes);
		modeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeSpinner.setAdapter(modeAdapter);
		
		int cachedCallOption = 0;
		int cachedCallMode = 0;
		
		User user = SunnoFactory.getUser();
		if (user != null) {
			cachedCallOption = user.getCallOption().ordinal(); 
			// A saved option the list cannot show is clamped to the last entry; e.g. ordinal 1
			// (Callback) with the feature off gives a list of length 1, so position 0 is selected.
			if (cachedCallOption >= Options.length)
				cachedCallOption = Options.length - 1;
			
			cachedCallMode = user.getCallMode().ordinal();
		}
		
		optionSpinner.setSelection(cachedCallOption);
		modeSpinner.setSelection(cachedCallMode);
    }

    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
	@Override
	public void onClick(View v) {
		// ArrayAdapter reports an item's position as its id, so these are the selected positions,
		// matching the ordinals read in onCreate.
		long call_option = optionSpinner.getSelectedItemId();
		long call_mode = modeSpinner.getSelectedItemId();
		
		User user = SunnoFactory.getUser();
		if (user != null)
			user.saveCallTypeMode((int)call_option, (int)call_mode);

		finish();	
	}
}

/*
 * Lets the user pick a platform, a transport and an audio frame count from three spinners, each
 * starting on its first entry, and on save writes the choices into the SunnoFactory configuration
 * and finishes with RESULT_OK. The platform and the transport are stored as the selected position,
 * while the frame count is stored as the chosen text.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;

public class Options extends Activity implements View.OnClickListener {
	Button saveButton;
	Spinner platformSpinner;
	String[] platformItems;
	Spinner transportSpinner;
	String[] transportItems;
	Spinner frameSpinner;
	String[] frameItems;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options);
        
        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);
        
        // The position of each entry is what gets saved for "platform", so reordering these
        // entries changes which value each choice saves.
        platformItems = new String[] {"Live", "QC", "Development"};
        platformSpinner = (Spinner)findViewById(R.id.platformSpinner);
        ArrayAdapter<String> platformAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, platformItems);
        platformAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        platformSpinner.setAdapter(platformAdapter);
        platformSpinner.setSelection(0);
        
        transportItems = new String[] {"Udp", "Http", "Auto"};
        transportSpinner = (Spinner)findViewById(R.id.transportSpinner);
        ArrayAdapter<String> transportAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, transportItems);
        transportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        transportSpinner.setAdapter(transportAdapter);
        transportSpinner.setSelection(0);
        
        frameItems = new String[] {"1", "2", "4", "6", "8", "10"};
        frameSpinner = (Spinner)findViewById(R.id.frameSpinner);
        ArrayAdapter<String> frameAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, frameItems);
        frameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frameSpinner.setAdapter(frameAdapter);
        frameSpinner.setSelection(0);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
	}
    
	public void onClick(View v) {
		// With an ArrayAdapter the selected item id is the position, so picking "Live" saves
		// platform as "0" and picking "Http" saves tunnel as "1".
		SunnoFactory.setConfiguration("platform", Integer.toString((int)platformSpinner.getSelectedItemId()));
		SunnoFactory.setConfiguration("tunnel", Integer.toString((int)transportSpinner.getSelectedItemId()));
		// Here the position indexes back into frameItems, so picking the third entry saves
		// audio_frames as "4", not "2".
		String numFrames = frameItems[(int)frameSpinner.getSelectedItemId()];
		SunnoFactory.setConfiguration("audio_frames", numFrames);
		
		Intent i = new Intent();
		setResult(RESULT_OK, i);
		finish();
	}
}

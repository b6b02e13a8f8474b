package com.alvavan.spice;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app name, version (app_ver) and about text; the about layout holds them.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Everything shown comes from the layout.
		setContentView(R.layout.about);
	}
}

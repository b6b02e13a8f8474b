/*
 * Narrows the inherited call-history list to outgoing events, reloading it each time the screen
 * resumes and offering a menu action that clears them.
 */
package com.alvavan.sip.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;

public class OutgoingCallsHistory extends AllCallsHistory {
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initialise();
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Clearing deletes the outgoing log entries and closes the screen rather than
			// redrawing an empty list.
			case R.id.menu_clear:
				SunnoFactory.getCallMgr().getCallLog().clearOutgoingEvents();
				finish();
				return true;
		}		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void initialise() {
		cursor = SunnoFactory.getCallMgr().getCallLog().getOutgoingEvents(FROM);
		showEvents(cursor);
	}
}

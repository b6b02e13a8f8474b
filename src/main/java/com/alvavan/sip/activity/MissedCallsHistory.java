/*
 * Lists only the missed calls, reusing the history screen's display, and lets the user clear them.
 */
package com.alvavan.sip.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;

public class MissedCallsHistory extends AllCallsHistory {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initialise(){
		// FROM and cursor come from the parent, and only the missed events are loaded in place of
		// the full log.
		cursor = SunnoFactory.getCallMgr().getCallLog().getMissedEvents(FROM);
		showEvents(cursor);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_clear:
			// Only missed events are removed, and then the screen closes.
			SunnoFactory.getCallMgr().getCallLog().clearMissedEvents();
			finish();
		  
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}

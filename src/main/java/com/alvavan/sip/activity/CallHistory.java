/*
 * Hosts the call log in a tab container with a single tab, labelled "Call Log", whose content is
 * the AllCallsHistory activity; that tab is selected on creation.
 */
package com.alvavan.sip.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.alvavan.spice.R;

public class CallHistory extends TabActivity {

	private TabHost	tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callhistory);
		tabHost = getTabHost();

		Intent intent = new Intent().setClass(this, AllCallsHistory.class);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("all calls").setIndicator("Call Log").setContent(intent);
		tabHost.addTab(tabSpec);
		
		tabHost.setCurrentTab(0);
	}
	
}

/*
 * Shows the main screen as three tabs (Home, Dialer, More) and rebuilds them when settings change,
 * or on resume when settings are invalid. onCreate may initialise the shared SunnoFactory, then
 * registers this activity as a settings listener. onResume registers it as the factory's tab-event
 * sink, so other code can call updateTab. onDestroy undoes both links and halts the factory only
 * when the activity is finishing. The Dialer and More tabs show as enabled only while VoIP is on
 * and the call manager reports it is registered.
 */
package com.alvavan.spice;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;

import com.alvavan.sip.activity.DialerPadActivity;
import com.alvavan.sip.activity.Settings;

public class Sunno extends TabActivity implements SettingsServer.SettingsListener, ITabEvents {
	private SettingsServer settingsServer;

	public static String shownChatId = "";
	/**
	 * Kept static so cancelAllNotifications works without an instance; it stays null until the
	 * first onCreate, and calls before then do nothing.
	 */
	private static NotificationManager nm = null;

	private TabHost tabHost;
	private TabHost.TabSpec spec;
	private Intent intent;

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Log.v("mediaring", "Sunno onCreate()");

		// isUserSignedOut is false when no factory instance exists, so initialise runs only for an
		// existing instance that is off yet flagged signed out.
		if (!SunnoFactory.isOn() && SunnoFactory.isUserSignedOut()) {
			SunnoFactory.getInstance().initialise(this);
		}

		settingsServer = SettingsServer.getInstance();
		settingsServer.addSettingsListener(this);
		
		tabHost = getTabHost();
		setTabs();

		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

	}

	protected void onResume() {
		super.onResume();
		Log.v("mediaring", "Sunno onResume()");

	    // Update tab when resume
        if(!SettingsServer.getInstance().isSettingsValid()) {
		    setTabs();
		}

		// registerTabEvents ignores the call when no factory instance exists, so the sink is only
		// linked if the factory is up at resume.
		SunnoFactory.registerTabEvents(this);
	}

	protected void onDestroy() {
		Log.v("mediaring", "Sunno onDestroy()");

		// Only a finishing activity halts the factory; a destroy that is not finishing leaves it
		// running.
		if (super.isFinishing()) {
			SunnoFactory.halt();
		}
		super.onDestroy();

		// After a halt the instance is already gone, so this reset only has effect when the
		// activity was not finishing.
		SunnoFactory.registerTabEvents(null);
		settingsServer.removeSettingsListener(this);
	}


	private void setTabs() {
		boolean isRegister = false;
        // Tab 0 is selected before the tabs are cleared, so the current index is reset before the
        // three tabs are added again.
        tabHost.setCurrentTab(0);
		tabHost.clearAllTabs();
		
		// Home Tab
		intent = new Intent().setClass(this, HomeActivity.class);
		spec = tabHost.newTabSpec("home").setIndicator(new TabView(this, R.drawable.ic_tab_home, "Home")).setContent(intent);
		tabHost.addTab(spec);

		// Dialer Tab
		if(SunnoFactory.isVoipOn()) {
			if(SunnoFactory.getCallMgr().isRegister()) {
				isRegister = true;
			}
		}

		intent = new Intent().setClass(this, DialerPadActivity.class);
		// Home always gets a normal indicator; Dialer and More get DisableTabView unless
		// registered.
		spec = tabHost.newTabSpec("dialer").setIndicator(isRegister?new TabView(this, R.drawable.ic_tab_dialer, "Dialer"):new DisableTabView(this, R.drawable.ic_tab_dialer, "Dialer")).setContent(intent);
		tabHost.addTab(spec);

		// More Tab
		intent = new Intent().setClass(this, Settings.class);
		spec = tabHost.newTabSpec("more").setIndicator(isRegister?new TabView(this, R.drawable.menu_more, "More"):new DisableTabView(this, R.drawable.menu_more, "More")).setContent(intent);
		tabHost.addTab(spec);

		for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)  
        {  
            tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_background));  
        }

        // A registered user lands on the Dialer tab; otherwise the Home tab stays selected.
        if(isRegister) {
        	tabHost.setCurrentTab(1);
        }
	}


	public static void cancelAllNotifications() {
		if(nm != null) {
			nm.cancelAll();
		}
	}

    public void onSettingsChange() {
    	// Update tab when settings changed
		updateTab();
	}

    
    public void updateTab() {
		Log.i("mediaring", "Sunno updateTab");
		
		// The Runnable runs on the UI thread, so the one-second sleep holds that thread before the
		// rebuild; an interrupted sleep is ignored and setTabs still runs.
		runOnUiThread(new Runnable() {
            public void run() {   
            	try {
            		Thread.sleep(1000);
            	} catch (InterruptedException e) {}
            	setTabs();
    		}
        });
	}

}

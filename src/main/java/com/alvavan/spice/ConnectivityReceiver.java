/*
 * Responds to network connectivity changes, but only while SunnoFactory.isOn() reports true, by
 * registering or unregistering with the call manager.
 */
package com.alvavan.spice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.i(Define.MYLOG, "ConnectivityReceiver onReceive " + intent.getAction());
    	String action = intent.getAction();
    	if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
    	  if(SunnoFactory.isOn()) {
        	
        	boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        	boolean alreadySignedOut = SunnoFactory.isUserSignedOut();
        	
        	Log.i(Define.MYLOG, "no connectivity is " + noConnectivity);	
        	Log.i(Define.MYLOG, "user already signed out " + alreadySignedOut);	
		
			// With a network and no sign-out, an existing call manager re-registers and the tab is
			// updated; without a manager, full registration starts instead. Otherwise any manager
			// unregisters and the tab is updated.
			if(!noConnectivity && !alreadySignedOut) {
				if(SunnoFactory.getCallMgr() != null){
					SunnoFactory.getCallMgr().register();
				    SunnoFactory.updateTab();
				}
				else 
					SunnoFactory.gotoRegistration(context, true, true, true, true);
			} else {
			    if(SunnoFactory.getCallMgr() != null){
				  SunnoFactory.getCallMgr().unregister();
			    }
				SunnoFactory.updateTab();
			}
    	  }
    	}
    }
}

/*
 * Decides whether the app needs an upgrade using version limits read from SunnoSettings instead of
 * a network request, and reports the result in dialogs. check runs on the main thread during
 * onCreate, compares the parsed app version with the minimum and max_version limits, and posts one
 * message code to handler. handler cancels the progress dialog and builds the matching dialog into
 * the dialog field, which it shows after the switch. When alert is false, every outcome closes the
 * screen without a dialog.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alvavan.sip.User;
import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.spice.SunnoSettings;

public class Upgrade2 extends Activity
{
    private static final int MSG_FORCE_UPGRADE 	 	= 1;
    private static final int MSG_RECOMMEND_UPGRADE  = 2;
    private static final int MSG_VERSION_LATEST     = 3;
    private static final int MSG_ERROR 	     = 4;
    private static final int VERSION_NEEDS_UPDATE = 300;
    private static final int VERSION_UPDATED = 200;
    private ProgressDialog pd;
    private String appVersion;
    private String upgradeUrl;
    /**
     * Set only by the force, recommend and latest cases, and only when alert is true; handler
     * shows it after the switch, so each case only builds it.
     */
    private AlertDialog.Builder dialog;

    boolean alert;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("voxline","Upgrade onCreate() "+this);

        Intent i = getIntent();
        alert = i.getBooleanExtra("alert", true);

        appVersion = getResources().getString(R.string.app_ver);

        check();
    }

    protected void onResume()
    {
    	super.onResume();
        Log.i("voxline","Upgrade onResume() "+this);
        // onResume, onPause and onDestroy each cancel the progress dialog if one was shown.
        if(pd != null)
            pd.cancel();
    }

    protected void onDestroy()
    {
    	super.onDestroy();
        Log.i("voxline","Upgrade onDestroy() "+this);
        if(pd != null)
            pd.cancel();
    }

    protected void onPause()
    {
    	super.onPause();
        Log.i("voxline","Upgrade onPause() "+this);
        if(pd != null)
            pd.cancel();
    }

    private void check()
    {
    	pd = ProgressDialog.show(this, "", "Please wait, checking version...", true);

	        final User user = SunnoFactory.getUser();

	        // All work here is synchronous, but the result still goes through the message queue,
	        // so any dialog appears after onCreate returns. The user is only tested for presence;
	        // with none, MSG_ERROR closes the screen.
	        if (user != null)
	        {
            int minVer = parseVersion(SunnoSettings.getInstance().getAttributeValue("upgrade", "min_version"));
			// The max_version attribute serves as the recommended version. A value that parses to
			// 0 (empty, or fewer than three parts) can never trigger its outcome.
			int recVer = parseVersion(SunnoSettings.getInstance().getAttributeValue("upgrade", "max_version"));
			// Address opened by the Upgrade and Now buttons, which skip it when it is null or
			// empty.
			upgradeUrl = SunnoSettings.getInstance().getAttributeValue("upgrade/server", "url");
            Log.i("voxline","file = "+upgradeUrl);
            boolean upgradeForce = false;	    // force upgrade
			boolean upgradeRecommend = false;	// recommend upgrade
			
			int appVer = parseVersion(appVersion);
	            	Log.i("voxline","min_version = "+minVer);
	            	Log.i("voxline","rec_version = "+recVer);
	            	Log.i("voxline","appVersion = "+appVer);
	            	
				// Below the minimum forces an upgrade, else below max_version recommends one, else
				// the app counts as latest. With the app at 10203, min at 10200 and max at 10300,
				// this recommends.
				if (appVer < minVer)
				{
					upgradeForce = true;
				}
				else if (appVer < recVer)
				{
					upgradeRecommend = true;
				}

				// dialog를 이곳에서 띄움 안됨.
				if (!upgradeForce && !upgradeRecommend)
				{
                        handler.sendEmptyMessage(MSG_VERSION_LATEST);
				}
				else
				{
					if (upgradeForce)
					{
						handler.sendEmptyMessage(MSG_FORCE_UPGRADE);
					}
					else
					{
						handler.sendEmptyMessage(MSG_RECOMMEND_UPGRADE);
					}
				}
	        }
	        else
	        {
	        	handler.sendEmptyMessage(MSG_ERROR);
	        }
    }

    Handler handler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		switch (msg.what)
    		{
    		case MSG_FORCE_UPGRADE:
    	    	if(pd != null)
               pd.cancel();
				// upgrade
    	    	if(alert) {
    	    		// Only builds the dialog; the show call after the switch displays it.
    	    		Upgrade2.this.dialog = new AlertDialog.Builder(Upgrade2.this).setTitle(R.string.app_name)
						.setIcon(android.R.drawable.ic_dialog_alert).setMessage("You need to upgrade to a new version")
						.setPositiveButton("Upgrade", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,int which)
							{
								// open internet and download.
								if (upgradeUrl != null && !upgradeUrl.equals(""))
								{
									Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(upgradeUrl));
									startActivity(intent);
								}
								Upgrade2.this.finish();
							}
						})
						.setNegativeButton("Don't upgrade", new DialogInterface.OnClickListener()
						{
									public void onClick(DialogInterface dialog,int which)
									{
										// Declining a required upgrade calls SunnoFactory.halt
										// before closing.
										SunnoFactory.halt();
										Upgrade2.this.finish();
									}
						});
    	    	}
    	    	else {
    	    		Upgrade2.this.finish();
    	    	}
    	    	break;
    		case MSG_RECOMMEND_UPGRADE:
    	    	if(pd != null) pd.cancel();
    			// The check time goes under check_upgrade_time for both the recommend and latest
    			// results, whether or not a dialog follows.
    			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Upgrade2.this).edit();
    			editor.putLong("check_upgrade_time", System.currentTimeMillis());
    			editor.commit();
				if (alert)
				{
		    		// upgrade
					Upgrade2.this.dialog = new AlertDialog.Builder(Upgrade2.this).setTitle(R.string.app_name)
					.setIcon(android.R.drawable.ic_dialog_alert).setMessage("New version is available. Please upgrade")
					.setPositiveButton("Now", new DialogInterface.OnClickListener()
					{
							public void onClick(DialogInterface dialog,int which)
							{
								if (upgradeUrl != null && !upgradeUrl.equals(""))
								{
									Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(upgradeUrl));
									startActivity(intent);
								}
								Upgrade2.this.finish();
							}
					})
						.setNegativeButton("Later", new DialogInterface.OnClickListener()
						{
								public void onClick(DialogInterface dialog, int which)
								{
									Upgrade2.this.finish();
								}
						});
				}
				else
				{
					Upgrade2.this.finish();
				}
	    		break;
    		case MSG_VERSION_LATEST:
    	    	if(pd != null) pd.cancel();
    			SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(Upgrade2.this).edit();
    			editor2.putLong("check_upgrade_time", System.currentTimeMillis());
    			editor2.commit();
    			if (alert)
    			{
    				Upgrade2.this.dialog = new AlertDialog.Builder(Upgrade2.this).setMessage("You already have an updated version.")
    				.setTitle(R.string.app_name).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok,
    						new DialogInterface.OnClickListener()
    				{
    		            public void onClick(DialogInterface dialog, int whichButton)
    		            {
							Upgrade2.this.finish();
    		            }
    				});
    			}
    			else
    			{
    				Upgrade2.this.finish();
    			}
	    		break;
    		case MSG_ERROR:
    	    	if(pd != null) pd.cancel();
   	    		// Errors close the screen with no dialog and no time stamp.
   	    		Upgrade2.this.finish();
	    		break;
    		}
            // Shows whatever dialog the case built; it stays null for errors and whenever alert is
            // false.
            if(Upgrade2.this.dialog != null) {
            	Upgrade2.this.dialog.show();
            }
    	}
    };

    /**
     * Two decimal places per part: "2.0.1" gives 1 + 0*100 + 2*10000 = 20001. Empty text or fewer
     * than three parts give 0, and extra parts are ignored.
     */
    private int parseVersion(String strVer)
    {
    	Log.i("voxline", "strVer = "+strVer);
    	int version = 0;
		if(strVer.length() != 0)
		{
			int i;
			int mm = 1;
			String[] verlist = strVer.split("\\.");
			if(verlist.length >= 3)
			{
				for(i=2; i >= 0; i--)
				{
					try {
						// A non-numeric part counts as 0 while the multiplier still advances.
						version += Integer.parseInt(verlist[i]) * mm;
					} catch(NumberFormatException e) {
					}
					mm *= 100;
				}
			}
		}
		return version;
    }
}

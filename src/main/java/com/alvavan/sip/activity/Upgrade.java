/*
 * Checks the running app's version against limits fetched over HTTP and tells the user whether an
 * upgrade is required, recommended or unneeded. onCreate reads the alert extra and the version
 * string from resources, then check shows a progress dialog and starts a background thread that
 * downloads and parses the server reply. The thread only posts a message code. handler, running on
 * the main thread, cancels the progress dialog, shows the matching dialog and finishes the
 * activity. The thread writes the upgradeUrl field, and the dialog buttons read it later.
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
import com.alvavan.util.Http;

public class Upgrade extends Activity
{
    /**
     * Codes sent from check to handler; each call of check posts exactly one of them.
     */
    private static final int MSG_FORCE_UPGRADE 	 	= 1;
    private static final int MSG_RECOMMEND_UPGRADE  = 2;
    private static final int MSG_VERSION_LATEST     = 3;
    private static final int MSG_ERROR 	     = 4;

    private ProgressDialog pd;

    private String appVersion;
    private String upgradeUrl;

    /**
     * Controls whether the recommend and latest outcomes show a dialog. It comes from the alert
     * extra and is true when the extra is absent. The forced-upgrade dialog ignores it.
     */
    boolean alert;

    /**
     * Set in onDestroy; handler reads it before touching any dialog.
     */
    private boolean destroyed;
    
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
    }
 
    protected void onDestroy()
    {
    	super.onDestroy();
        Log.i("voxline","Upgrade onDestroy() "+this);

        destroyed = true;
        if(pd != null) pd.cancel();
    }

    protected void onPause()
    {
    	super.onPause();
        Log.i("voxline","Upgrade onPause() "+this);
    }
    
    private void check() 
    {
    	// Indeterminate dialog, cancelled by whichever handler case runs or by onDestroy.
    	pd = ProgressDialog.show(this, "", "Please wait, checking version...", true);

        // get server info.
    	final User user = SunnoFactory.getUser();

    	// With no user MSG_ERROR is posted, which closes the screen.
    	if (user != null) 
        {
    		Thread t = new Thread() 
    		{
    			@Override
    			public void run() 
    			{
    		        Log.i("voxline","upgrade start "+Upgrade.this);

	    			// The HTTP request runs here, off the main thread; a null reply becomes
	    			// MSG_ERROR.
	    			String uri = user.getUrl().upgrade();
	    			String content = Http.get(uri);
    				
    				if (content != null) 
    				{
    					// success.  
    		            Log.i("voxline","upgrade result "+Upgrade.this);
		            
			            Log.i("voxline","upgrade content "+content);

            			int minVer = 0;     // minimum version
		            	int recVer = 0;  	// recommend version
		            	// The reply is a comma-separated list such as "min_ver=1.2.0,
		            	// rec_ver=1.3.0, file=<url>". Entries are trimmed and matched by prefix,
		            	// unknown entries are ignored, and a repeated key keeps its last value. A
		            	// missing min_ver or rec_ver stays 0, which no version is below, so that
		            	// outcome cannot fire.
		            	String[] params = content.split(",");			
						for (String rawParam: params) 
						{
							String param = rawParam.trim();
				            if (param.indexOf("min_ver=") == 0)
				            {    
				            	// 8 is the length of "min_ver=" and also of "rec_ver=", so the
				            	// substring is just the version text.
				            	minVer = parseVersion(param.substring(8));
				            	Log.i("voxline","min ver = "+minVer);
				            }
				        	
				            if (param.indexOf("rec_ver=") == 0)
				        	{
				            	recVer = parseVersion(param.substring(8));
				            	Log.i("voxline","rec ver = "+recVer);
				        	}

				            if (param.indexOf("file=") == 0)
				        	{
				            	// 5 skips "file=". The field stays null when the reply has no file
				            	// entry, and then the upgrade buttons just close the screen.
				            	upgradeUrl = param.substring(5);
				            	Log.i("voxline","file = "+upgradeUrl);
				        	}
						}
					
						boolean upgradeForce = false;	    // force upgrade
						boolean upgradeRecommend = false;	// recommend upgrade
					
						int appVer = parseVersion(appVersion);
		            	Log.i("voxline","appVersion = "+appVer);
		            	
						// Minimum takes precedence. For an app at 1.2.3 (10203), a min of 1.3.0
						// (10300) forces an upgrade, while a min of 1.2.0 with a rec of 1.3.0 only
						// recommends one. Equal to rec counts as latest.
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
    		};
    		t.start();
    	}
    	else
    	{
    		handler.sendEmptyMessage(MSG_ERROR);
    	}
    }

    /**
     * Created along with the activity on the main thread, so handleMessage runs there and may
     * build dialogs.
     */
    private Handler handler = new Handler() 
    {
    	@Override
    	public void handleMessage(Message msg) 
    	{
    		// A result that arrives after the screen was destroyed has no window to show in.
    		if (destroyed) return;
    		switch (msg.what) 
    		{
    		case MSG_FORCE_UPGRADE:
    	    	// Unlike the recommend and latest cases, this case stores no check_upgrade_time.
    	    	if(pd != null) pd.cancel();

				// upgrade
				new AlertDialog.Builder(Upgrade.this)
				.setTitle(R.string.app_name)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("You need to upgrade to a new version")
				.setPositiveButton("Upgrade",
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog,int which)
							{
								// open internet and download.  
								if (upgradeUrl != null && !upgradeUrl.equals("")) 
								{
									// Opens the URL in whatever app handles ACTION_VIEW; the
									// screen closes whether or not a URL was opened.
									Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(upgradeUrl));
									startActivity(intent);
								}
								Upgrade.this.finish();
							}
						})
						.setNegativeButton("Don't upgrade",
								new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog,int which)
									{
										// Declining a required upgrade calls SunnoFactory.halt
										// before closing.
										SunnoFactory.halt();
										Upgrade.this.finish();
									}
								})
								.show();
				break;
	
    		case MSG_RECOMMEND_UPGRADE:
    	    	if(pd != null) pd.cancel();
    	    	
    			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Upgrade.this).edit();
    			// Records when a check last succeeded, under check_upgrade_time in the default
    			// preferences; it is written even when alert is false.
    			editor.putLong("check_upgrade_time", System.currentTimeMillis());
    			editor.commit();

				if (alert)
				{
		    		// upgrade
					new AlertDialog.Builder(Upgrade.this)
					.setTitle(R.string.app_name)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage("New version is available. Please upgrade")
					.setPositiveButton("Now",
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog,int which) 
							{
								if (upgradeUrl != null && !upgradeUrl.equals("")) 
								{
									Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(upgradeUrl));
									startActivity(intent);
								}
								Upgrade.this.finish();
							}
						})
						.setNegativeButton("Later",
							new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which) 
								{
									Upgrade.this.finish();
								}
							})
							.show();
				}
				else
				{
					// With alert false this result is silent and the screen just closes.
					Upgrade.this.finish();
				}
	    		break;

    		case MSG_VERSION_LATEST:
    	    	if(pd != null) pd.cancel();

    			SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(Upgrade.this).edit();
    			editor2.putLong("check_upgrade_time", System.currentTimeMillis());
    			editor2.commit();

    			if (alert)
    			{
    				new AlertDialog.Builder(Upgrade.this)
    				.setMessage("You have already updated version.")
    				.setTitle(R.string.app_name)
    				.setIcon(android.R.drawable.ic_dialog_alert)
    				.setPositiveButton(android.R.string.ok,
    						new DialogInterface.OnClickListener() 
    				{
    		            public void onClick(DialogInterface dialog, int whichButton) 
    		            {
							Upgrade.this.finish();
    		            }
    				}).show();
    			}
    			else
    			{
    				Upgrade.this.finish();
    			}
	    		break;

    		case MSG_ERROR:
    	    	// Failure closes the screen with no message and leaves check_upgrade_time
    	    	// unchanged.
    	    	if(pd != null) pd.cancel();

   	    		Upgrade.this.finish();
	    		break;
    		}
    	}
    };

    /**
     * Packs "major.minor.patch" into one int with two decimal places per part, so versions compare
     * as numbers: "1.2.3" gives 3*1 + 2*100 + 1*10000 = 10203.
     */
    private int parseVersion(String strVer)
    {
    	int version = 0;

		if(strVer.length() != 0)
		{
			int i;
			int mm = 1;
			String[] verlist = strVer.split("\\.");
	
			// Empty text or fewer than three dotted parts yields 0; parts after the third are
			// ignored.
			if(verlist.length >= 3)
			{
				for(i=2; i >= 0; i--)
				{
					try {
						// A non-numeric part adds 0 while the multiplier still advances, so
						// "1.x.3" gives 10003.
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

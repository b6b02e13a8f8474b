/*
 * Builds the settings menu from a fixed list of feature keys, asking SunnoFeatures whether each is
 * hidden or enabled and what it is called, and lists only the features that are not hidden. Each
 * listed row keeps the Define.MORE_MENU constant whose ordinal matches its key, and onItemClick
 * switches on that constant to open a screen, a web page or an account action. The activity
 * registers with SettingsServer on create, unregisters on destroy and closes itself when settings
 * change.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvavan.spice.Define;
import com.alvavan.spice.R;
import com.alvavan.spice.SettingsServer;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.spice.SunnoFeatures;
import com.alvavan.util.GenericItemAdaptor;
import com.alvavan.util.HttpService;
import com.alvavan.util.YuuZoo;

public class Settings extends Activity implements AdapterView.OnItemClickListener, SettingsServer.SettingsListener {
	private ListView listView;
	private ProgressDialog pd;
	private String[] menu_names;
	private Define.MORE_MENU[] menu_types;
	private SettingsServer settingsServer;
	private YuuZoo yuuZoo;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
        // Init UI elements.
        listView = (ListView) findViewById(R.id.listview_settings);
        listView.setOnItemClickListener(this);
		
		// order matches Define.MORE_MENU
		String[] featureKeys = {
			"transactionhistory",
			"callingplan",
			"fund/transfer",
			"fund/topup",
			"buycredit",
			"fund/replaceaccount",
			"fund/airtimetransfer",
			"signup",
			"streaming",
			"s-bounty",
			"setting",
			"versionupdate",
			"help",
		};
		// Three parallel arrays indexed like featureKeys; below they are compacted into arrays
		// indexed by list position.
		String[] featureNames = new String[featureKeys.length];
		boolean[] featureHides = new boolean[featureKeys.length];
		boolean[] enables = new boolean[featureKeys.length];
		SunnoFeatures features = SunnoFeatures.getInstance();
		int index = 0;
		for (String feature : featureKeys) {
			featureHides[index] = features.isFeatureHide(feature);
			enables[index] = features.isFeatureEnable(feature);
			featureNames[index] = features.getFeatureName(feature);
			Log.i("mediaring", feature + " hide " + featureHides[index] + " enable " + enables[index] + " name " + featureNames[index]);
			++ index;
		}
		
		// A first pass counts the features that are not hidden, so the per-row arrays can be sized
		// exactly.
		int counter = 0;
		for (boolean hide : featureHides) {
			if (!hide) {
				++ counter;
			}
		}
		int[] menu_images = new int[counter];
		menu_types = new Define.MORE_MENU[counter];
		menu_names = new String[counter];
		boolean[] enable_states = new boolean[counter];
             
    	// i is the list position and j the feature index, and values()[j] maps a key to the
    	// constant at the same ordinal. Example: if only "callingplan" is hidden, position 1 holds
    	// the constant at ordinal 2, the one for "fund/transfer".
    	int i = 0;
		for (int j = 0; j != featureHides.length; ++j) {
			if (!featureHides[j]) {
				menu_types[i] = Define.MORE_MENU.values()[j];
                menu_names[i] = featureNames[j];
				enable_states[i] = enables[j];
				menu_images[i] = R.drawable.list_settings;
				++ i;				
			}
		}
        
        // Hidden features get no row; disabled ones still get a row, with their enable state
        // passed to the adapter.
        listView.setAdapter(new GenericItemAdaptor(this, menu_names, null, menu_images, enable_states));
        
        settingsServer = SettingsServer.getInstance();
        settingsServer.addSettingsListener(this);
	}
	
    @Override
	protected void onResume() {
		super.onResume();
	}
    
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	settingsServer.removeSettingsListener(this);
    }

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the compacted arrays, not featureKeys, so the constant has to be read
		// from menu_types.
		final Define.MORE_MENU type = menu_types[position];
		switch (type) {
			case MENU_TRANSACTION_HISTORY:
				startActivity(new Intent(this, TransactionHistory.class));
				break;
			case MENU_PLANS:
				startActivity(new Intent(this, CallPlanSetting.class));
				break;
			case MENU_TRANSFER_FUND:
				startActivity(new Intent(this, FundTransfer.class));
				break;
			case MENU_RECHARGE:
				startActivity(new Intent(this, Recharge.class));
				break;
			case MENU_PURCHASE:
                HttpService.autoLogin(this, "buy-credit-wap");
				break;
            case MENU_REPLACEACCOUNT:
			// Unregistering runs on its own thread while the auto-login for account replacement
			// starts at once, so the two calls are not ordered.
			final Thread th;                
				th = new Thread(){
					public void run(){
						if (SunnoFactory.getCallMgr() != null) {
							SunnoFactory.getCallMgr().unregister();
						}
					}
				};
            	th.start();
                HttpService.autoLogin(this, "replace-account");
                break;
			case MENU_AIRTIMETRANSFER:
				// These web-page items, like signup and help below, do nothing when there is no
				// current user.
				if (SunnoFactory.getUser() != null) {
					String url = SunnoFactory.getUser().getUrl().airtimeTransferUrl();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
				break;
			case MENU_SIGNUP:
				if (SunnoFactory.getUser() != null) {
					String url = SunnoFactory.getUser().getUrl().signup();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
				break;
			case MENU_STREAMING:
				startActivity(new Intent(this, Streaming.class));
    			break;
			case MENU_CONTENT:
				// If the app is not installed, installApp runs on a worker thread behind a
				// progress dialog and this menu stays open; if it is installed, it is launched and
				// this activity finishes.
				yuuZoo = new YuuZoo(this);
				if(!yuuZoo.isAppInstall()) {
					pd = ProgressDialog.show(this, "", "Downloading, please wait...", true);
					Log.i("mediaring", "start downloading");
					Thread th1 = new Thread (){
						public void run (){
							yuuZoo.installApp();
							Log.i("mediaring", "stop downloading");
							pd.cancel();
						}
					};
					th1.start();
				}else{
					yuuZoo.run();
					this.finish();
				}

				break;
			case MENU_SETTINGS:
				startActivity(new Intent(this, SubSettings.class));
				break;
			case MENU_VERSION:
				// SINGLE_TOP reuses an Upgrade2 that is already on top of the task instead of
				// creating another, and this menu then closes.
				Intent intent = new Intent(this, Upgrade2.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				break;
			case MENU_HELP:
				if (SunnoFactory.getUser() != null) {
					String url = SunnoFactory.getUser().getUrl().help();
					Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent2);
				}
				break;
		}
	}

	/**
	 * Any settings change closes the menu, because its rows were built once in onCreate from the
	 * feature state at that time.
	 */
	public void onSettingsChange() {
		finish();
	}
}

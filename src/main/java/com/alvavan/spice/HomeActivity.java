/*
 * Home screen of the SIP client: it shows a list of up to four rows (balance, call logs, SMS, call
 * forwarding) and the user's name and registration status. setup() turns feature flags into four
 * parallel arrays, and HomeItemAdapter renders rows from them. mapping translates a row position
 * back to its fixed slot 0-3, which both getView and the click handler switch on. The activity
 * listens to the user while resumed and to settings from onCreate until onDestroy. onOnline
 * records registration state, and setView uses it to enable or disable the whole list.
 */
package com.alvavan.spice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavan.sip.CallIntercept;
import com.alvavan.sip.User;
import com.alvavan.sip.activity.CallForward;
import com.alvavan.sip.activity.SMS;
import com.alvavan.sip.activity.TransactionHistory2;
import com.alvavan.sip.ua.CallState;
import com.alvavan.sip.ua.IUserListener;
import com.alvavan.util.HttpService;

public class HomeActivity extends Activity implements IUserListener, SettingsServer.SettingsListener {
	/**
	 * Explicit outer reference used as the Intent context inside the anonymous click listener.
	 */
	private final HomeActivity homeActivity = this;
    private SettingsServer settingsServer;

    /**
     * For handler..
     */
    private static final int MSG_FINISH = 100;
    private ProgressDialog pd;
    /**
     * Written only by onOnline and false until then, so the list stays disabled and row details
     * stay hidden until the first successful onOnline.
     */
    private boolean isRegister;
    private boolean isAdsHide = false;

    private User user;

    /**
     * The next four arrays always have the same length, one entry per visible row, and setup()
     * replaces all of them together.
     */
    private int[] itemImage;
    private boolean[] enables;
    private String[] itemString;
    private int[] mapping;
    
    private HomeItemAdapter homeItemAdapter;
    
    private TextView displayNameTextView;
    private TextView statusMessageTextView;
    private WebView browser;

    private ListView listView;
    
    /**
     * Reads the outer arrays on every call, so after setup() replaces them notifyDataSetChanged
     * must follow before the list redraws.
     */
    private class HomeItemAdapter extends BaseAdapter {
    	private LayoutInflater inflater;
        
    	public HomeItemAdapter(Context context) {
    		inflater = LayoutInflater.from(context);
		}
    	
		@Override
		public int getCount() {
			return itemString.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// When setView has disabled the list, every row is unclickable whatever its own
			// enables flag says.
			return listView.isEnabled() ? enables[position] : false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.generic_list_item, parent, false);
			}
			
			ImageView imageView = (ImageView) convertView.findViewById(R.id.genericListImageView);
			imageView.setImageResource(itemImage[position]);
			
			TextView textView = (TextView) convertView.findViewById(R.id.genericListTextView);
			textView.setText(itemString[position]);
			textView.setEnabled(listView.isEnabled() && enables[position]);
			
			TextView detailedTextView = (TextView) convertView.findViewById(R.id.genericListDetailTextView);
			// Rows are recycled, so both extra views are made visible again here for every row;
			// the branches below then hide with GONE whatever a slot does not use.
			detailedTextView.setVisibility(isRegister? View.VISIBLE:View.INVISIBLE);
			detailedTextView.setTextColor(getResources().getColor(R.color.custom_button_textcolor));
			
			TextView infoTextView = (TextView) convertView.findViewById(R.id.genericListInfoTextView);
			infoTextView.setVisibility(isRegister? View.VISIBLE:View.INVISIBLE);
	        
			User user = SunnoFactory.getUser();
			// Slot 0 shows currency and balance, with a null currency becoming empty. A balance
			// such as "0.50" starts with "0" and turns red, while "12.00" turns black.
			if (mapping[position] == 0) {
				if (SunnoFeatures.getInstance().isFeatureEnable("balance") && user != null) {
					String currency = user.getCurrency();
					if (currency == null)
						currency = "";

					if (user.getBalance() != null) {
						if (user.getBalance().startsWith("0"))
							detailedTextView.setTextColor(Color.parseColor("RED"));
						else
							detailedTextView.setTextColor(Color.parseColor("BLACK"));
					}
					detailedTextView.setText(currency + " " + user.getBalance());
					detailedTextView.setTextSize(15);
				} else
					detailedTextView.setVisibility(View.GONE);
				
				infoTextView.setVisibility(View.GONE);
			} else if (mapping[position] == 3) {
				String callForwardNo = null, callForwardDuration = null;
				
				if (user != null) {
					callForwardNo = SunnoFactory.getUser().getForwardNo();
					callForwardDuration = SunnoFactory.getUser().getForwardTimeout();
				}
				
				// A timeout such as "20" shows "20s" with the forward number and replaces the row
				// title; null or "0" hides both extra views and keeps the normal title.
				if (callForwardDuration != null && Integer.parseInt(callForwardDuration) != 0) {
					detailedTextView.setText(callForwardDuration+"s");
					infoTextView.setText(callForwardNo);
					// The title is set again at the top of getView for each call, so a recycled
					// view does not keep this text.
					textView.setText("Call Forwarding On");
				} else {
					infoTextView.setVisibility(View.GONE);
					detailedTextView.setVisibility(View.GONE);
				}
			} else {
				infoTextView.setVisibility(View.GONE);
				detailedTextView.setVisibility(View.GONE);
			}
			
			return convertView;
		}
    }
    
    /**
     * To handle Message from Thread
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // MSG_FINISH halts the service before closing this screen; other message codes are
            // ignored.
            switch (msg.what) {
            case MSG_FINISH:
            	SunnoFactory.halt();
            	finish();
                break;
            default:
                break;
            }
        }

    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home);

        user = SunnoFactory.getUser();

        settingsServer = SettingsServer.getInstance();
        Log.v("mediaring", "HomeActivity onCreate() ");
        // If the service is off, this screen closes and registration opens with auto login.
        // setup(), view lookup and the settings listener are skipped, so later callbacks must not
        // assume they ran.
        if (!SunnoFactory.isOn()) {
            finish();
            boolean autoLogin = true;
            signin(autoLogin);
            return;
        }
        // Only reached when the service is on; onDestroy removes the listener without checking.
        settingsServer.addSettingsListener(this);
        setup();
        
        listView = (ListView) findViewById(R.id.homeListView);
        
        homeItemAdapter = new HomeItemAdapter(HomeActivity.this);
        listView.setAdapter(homeItemAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Switch on the slot rather than the position, because hidden features shift
				// positions. For example, with SMS hidden, position 2 is call forwarding. Slot 0
				// (balance) has no action.
				switch (mapping[position]) {
				case 0:
					break;
				case 1:
					startActivity(new Intent(homeActivity, TransactionHistory2.class));
					break;
				case 2:
					// A "sms"/"checkmobile" settings attribute, when present, decides alone and
					// turns the check on only for "enable". Otherwise the config value
					// "sms_check_mobile" (default 1) decides. With the check on and no handphone
					// number, a dialog replaces the SMS screen.
					boolean checkMobileDefault = (SunnoFactory.getConfigurationInt("sms_check_mobile", 1) == 1) ? true : false;
					String checkMobileStr = SunnoSettings.getInstance().getAttributeValue("sms", "checkmobile");
					boolean checkMobile = (checkMobileStr != null) ? checkMobileStr.equals("enable") : checkMobileDefault;
					if (checkMobile) {
						String hp_number = SunnoFactory.getUser().getHandphone();
						if (hp_number == null || hp_number.equals("")) {
							new AlertDialog.Builder(HomeActivity.this)
								.setMessage(R.string.title_sms_require_phone_no)
			                	.setTitle(R.string.app_name)
			                	.setIcon(R.drawable.icon)
			                	.setPositiveButton(R.string.verify,new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int whichButton) {
		                            	// Runs on a new thread so the dialog's click handler
		                            	// returns at once.
		                            	new Thread() {
		                    	            public void run() {
		                    	            	HttpService.autoLogin(HomeActivity.this, "sign-in-wap");
		                    	            }
		                    	        }.start();
		                            }
			                	})
			               		.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int whichButton) {
		                            	
		                            }
			                	})
			                	.show();
							// Leaves the switch without opening the SMS screen.
							break;
						}
					}
					startActivity(new Intent(homeActivity, SMS.class));
					break;
				case 3:
					startActivity(new Intent(homeActivity, CallForward.class));
					break;
				}
			}
		});
        
        displayNameTextView = (TextView) findViewById(R.id.myDisplayName);
        statusMessageTextView = (TextView) findViewById(R.id.myStatusMessage);
        
        // Must follow the view lookups above because it writes statusMessageTextView.
        setPresence();
        
        displayNameTextView.setText(SunnoFactory.getUser().getUsername());
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log.v("mediaring", "HomeActivity onDestroy()");
    	settingsServer.removeSettingsListener(this);
    }
    
    /**
     * Shows "Registered" only when VoIP is on and the call manager reports registration.
     */
    void setPresence() {
        if (SunnoFactory.isVoipOn() && SunnoFactory.getCallMgr().isRegister())
            statusMessageTextView.setText("Registered");
        else 
            statusMessageTextView.setText("Not Registered");
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        
        switch (item.getItemId()) {
            case R.id.menu_home_about:
                Intent myIntent = new Intent(this, About.class);
                startActivity(myIntent);
                break;
                
            case R.id.menu_home_settings: {
                boolean autoLogin = false;
                boolean gotoHome = false;
                boolean newTask = false;
                boolean noValidSettings = false;
                // Opens registration without auto login and without returning to home afterwards.
                SunnoFactory.gotoRegistration(this, autoLogin, gotoHome, newTask, noValidSettings);
                break;
            }
                
            case R.id.menu_home_exit:
                SunnoFactory.halt();
                finish();
                break;
                
            default:
                result = super.onOptionsItemSelected(item);
                break;
                
        }
        
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("mediaring", "HomeActivity onPause()");
        // Guarded like onResume, which adds the listener only while the service is on.
        if (SunnoFactory.isOn())
            SunnoFactory.getUser().removeListener(this);
        CallIntercept.setMakeCallFromHere(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("mediaring", "HomeActivity onResume()");
        // Any call state other than idle sends the user to the call screen; the rest of onResume
        // still runs.
        if (SunnoFactory.getCallMgr() != null && 
        		SunnoFactory.getCallMgr().getState() != CallState.UA_STATE_IDLE) {
        	Log.v("mediaring", "Detected ongoing calls");
        	SunnoFactory.gotoCallScreen(this);
        }

        // If the service stopped while paused, this screen closes instead of refreshing.
        if (SunnoFactory.isOn()) {
            SunnoFactory.getUser().addListener(this);
            setView();
        } else 
        	finish();
    }

	@Override
	public void onProfileChange() {
		Log.v("mediaring", "HomeActivity onProfileChange isRegister " + isRegister);
        // User callbacks may arrive off the UI thread, so view updates are posted to it.
        runOnUiThread(new Runnable() {
            public void run() {
        		setPresence();
        		setView();            	
            }
        });
	}

	@Override
	public void onOnline(final boolean flag, final int cause) {
        Log.i("mediaring", "onOnline "+flag+" cause "+cause);
		// Any progress dialog is closed and cleared at the first online result.
		if (pd != null) {
			pd.cancel();
			pd = null;
		}

		isRegister = flag;
	
		// With the ads feature enabled this follows its hide flag; otherwise ads count as hidden.
		isAdsHide = (SunnoFeatures.getInstance().isFeatureEnable("ads"))?
        		SunnoFeatures.getInstance().isFeatureHide("ads"):true;
        Log.i("mediaring", "setView:isAdsHide "+isAdsHide);		
       
        // On failure, known causes replace the display name with an error text; unknown causes
        // leave it unchanged.
        if (!flag) {
        	String display = getErrorMsg(cause);
        	if (display != null)
        		displayNameTextView.setText(display);
        }
    }
	
	@Override
	public void onSettingsChange() {
		Log.e("SettingsServer", "onSettingsChange()");
        runOnUiThread(new Runnable() {
            public void run() {
        		setPresence();
        		setup();           	
        		// setup() has just replaced the arrays, so the adapter must be told to re-read
        		// counts and rows.
        		homeItemAdapter.notifyDataSetChanged();
            }
        });
	}
	
    /**
     * Opens registration with gotoHome set, so a successful sign-in returns to home.
     */
    private void signin(boolean autoLogin) {
        boolean gotoHome = true;
        boolean newTask = false;
        boolean noValidSettings = false;
        SunnoFactory.gotoRegistration(this, autoLogin, gotoHome, newTask, noValidSettings);
    }

    private void setView() {
		// Rows read listView.isEnabled() in both isEnabled and getView, so the notify that follows
		// redraws them with the new state.
		listView.setEnabled(isRegister);
		homeItemAdapter.notifyDataSetChanged();
		
		isAdsHide = (SunnoFeatures.getInstance().isFeatureEnable("ads"))?
				!SunnoFeatures.getInstance().isFeatureEnable("ads"):true;
        Log.i("mediaring", "setView:isAdsHide "+isAdsHide);
	
		// Only a registered user's name is written, so an error text set by onOnline stays visible
		// while unregistered.
		if (isRegister) {
			displayNameTextView.setText(SunnoFactory.getUser().getUsername());
		}
    }
    
	private void setup() {
		// Slots 0 and 1 are never hidden, so the count starts at 2 and each shown optional feature
		// adds one. With SMS hidden and call forwarding shown, there are 3 rows and mapping is
		// [0,1,3].
		boolean[] hides = new boolean[4];
		int non_hides = 2;

		hides[2] = SunnoFeatures.getInstance().isFeatureHide("sms");
		Log.i("mediaring", "SMS Feature is " +hides[2]);
		
		if (!hides[2])
			++non_hides;

		hides[3] = SunnoFeatures.getInstance().isFeatureHide("callforward");
		Log.i("mediaring", "CallForward Feature is " +hides[3]);
		
		if (!hides[3])
			++non_hides;

		itemString = new String[non_hides];
		itemImage = new int[non_hides];
		mapping = new int[non_hides];
		enables = new boolean[non_hides];
		
		// i walks all four slots and j is the next free row. A shown feature can still be disabled
		// through isFeatureEnable and then appears greyed out.
		for (int i = 0, j = 0; i != hides.length; ++i) {
			if (!hides[i]) {
				switch (i) {
				case 0:
					enables[j] = true;
					itemString[j] = "Balance";
					itemImage[j] = R.drawable.list_balance;
					mapping[j] = i;
					++j;
					break;
				case 1:
					enables[j] = true;
					itemString[j] = "View Call Logs";
					itemImage[j] = R.drawable.list_calllog;
					mapping[j] = i;
					++j;
					break;
				case 2:
					enables[j] = SunnoFeatures.getInstance().isFeatureEnable("sms");
					itemString[j] = "Send SMS";
					itemImage[j] = R.drawable.list_sms;
					mapping[j] = i;
					++j;
					break;
				case 3: 
					enables[j] = SunnoFeatures.getInstance().isFeatureEnable("callforward");
					itemString[j] = "Set Call Forwarding";
					itemImage[j] = R.drawable.list_callforward;
					mapping[j] = i;
					++j;
					break;
				}
			}
		}
	}

	/**
	 * Cause 8251 gives "Invalid User ID" and 8250 gives "Invalid password"; any other cause gives
	 * null.
	 */
	private String getErrorMsg(int cause) {
		String ret = null;
		
		switch (cause) {
		case 8251:
			ret = "Invalid User ID";
			break;
		case 8250:
			ret = "Invalid password";			
			break;
		}
		
		return ret;
	}

}

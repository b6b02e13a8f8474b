/*
 * Keeps one shared object holding the User, the CallMgr and the on, VoIP and signed-out flags.
 * Static helpers read a key=value asset file into a config map and start the call, home and
 * registration screens. The expected order is loadConfigurations, then initialise to create the
 * User, then startVoip to build a CallMgr from that User. call, sms, getContext and
 * createAudioLauncher read instance.callMgr directly, so they need startVoip to have run. halt
 * stops the call manager, removes every settings listener and drops the instance, so the next
 * getInstance starts fresh.
 */
package com.alvavan.spice;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.alvavan.gips.GIPS_AudioLauncherAdapter;
import com.alvavan.sip.CSLMedia;
import com.alvavan.sip.CallMgr;
import com.alvavan.sip.IAudioLauncher;
import com.alvavan.sip.IMedia;
import com.alvavan.sip.IMediaEvents;
import com.alvavan.sip.Media;
import com.alvavan.sip.User;
import com.alvavan.sip.activity.InCallNew;
import com.alvavan.sip.activity.MakeCall;
import com.alvavan.sip.ua.ISMSAgentListener;
import com.alvavan.util.YuuZooListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.dratevan.net.IpAddress;
import org.dratevan.sdp.SessionDescriptor;

public class SunnoFactory {
	private static SunnoFactory instance = null;
	/**
	 * getConfiguration and getConfigurationInt read this map without a null check, so
	 * loadConfigurations must run first.
	 */
	private static Map<String, String> configurations = null;
	public static boolean encryption = false;

	public static Define.PLATFORM_TYPE platform;
	
	private User user = null;
	private CallMgr callMgr = null;
	private boolean on = false;
	private boolean voipOn = false;
	private boolean signedOut = false;
	private ITabEvents tabEvents = null;

	public static SunnoFactory getInstance() {
		if (instance == null) {
			instance = new SunnoFactory();
		}
		return instance;
	}

	private SunnoFactory() {
	}
	
	/**
	 * A reload clears the map, so keys missing from the file, including those put by
	 * setConfiguration, are gone afterwards.
	 */
	public static void loadConfigurations(Context context) {
		if(null == configurations) {
			configurations = new HashMap<String, String>(10);
		}
		else {
			configurations.clear();
		}
		
		AssetManager am = context.getAssets();
		
		// An IOException is swallowed: lines read before it stay in the map, and encryption and
		// platform keep their earlier values.
		try {
			InputStream is = am.open("myconfig");
			DataInputStream dataIO = new DataInputStream(is);
			
			while(true) {
				String data = dataIO.readLine();
				
				if(null == data) {
					break;
				} else {
					// Only the first two pieces are used: "a=b=c" stores a -> b. A line with no
					// '=', or like "key=" (the trailing empty piece is dropped by split), gives
					// fewer than two pieces and is skipped.
					String[] parameters = data.split("=");
					
					if(parameters.length >= 2) {
						configurations.put(parameters[0], parameters[1]);
					}
				}
			}
			
			// Encryption is on only when "encrypt" parses to 1. "platform" is an index into
			// PLATFORM_TYPE in declaration order, so 0 selects the first constant.
			encryption = Integer.valueOf(configurations.get("encrypt")).intValue() == 1;
			platform = Define.PLATFORM_TYPE.values()[Integer.valueOf(configurations.get("platform")).intValue()];
			
			dataIO.close();
			is.close();
		} catch(IOException e) {
		}
	}

    /**
     * A present value is parsed as an int, and a non-numeric one throws NumberFormatException;
     * only a missing key returns def.
     */
    public static int getConfigurationInt(String what, int def) {
        String val;
        if ((val = configurations.get(what)) != null) {
            return Integer.valueOf(val).intValue();
        } 
        else {
            return def;
        }
    }
    
	public static String getConfiguration(String what) {
		return configurations.get(what);
	}
	
	public static void setConfiguration(String what, String to) {
		Log.i("mediaring", "setConfiguration " + what + " = " + to);
		
		// "platform" only updates the static field and is not written to the map, so
		// getConfiguration("platform") still returns the value loaded from the file.
		if(what.equals("platform")) {
			platform = Define.PLATFORM_TYPE.values()[Integer.valueOf(to).intValue()];
		}
		else {
			configurations.put(what, to);
		}
	}

    /* Initialise general configuration during startup */
    public void initialise(Context ctx) {
    	Log.i("mediaring", "SunnoFactory initialise");

    	// Repeat calls do nothing while on; a fresh start marks the user as signed out until
    	// startVoip clears the flag.
    	if (on == false) {
    		on = true;
    		signedOut = true;
    		IpAddress.setLocalIpAddress();
			String localIP = IpAddress.localIpAddress;
			user = new User(ctx, localIP);
    	}
    }

    /* Initialise voip configuration during startup */
	public void startVoip(Context ctx) {
    	// Guarded by callMgr, so a second call on the same instance does nothing. It uses the User
    	// from initialise, which is still null if initialise has not run.
    	if(callMgr == null) {
    		voipOn = true;
    		signedOut = false;
			IpAddress.setLocalIpAddress();
			String localIP = IpAddress.localIpAddress;
			
			Log.i("dratevan", "SunnoFactory localIP:" + localIP);
			callMgr = new CallMgr(ctx, user);
			callMgr.initialise(localIP);

			// add YuuZoo Listener
			new YuuZooListener(ctx);
    	}
    }
	
	
	// stops the call manager and resets the factory state
	public static void halt() {
		Log.i("mediaring", "halt starts");
		if (instance != null) {
			if(null != instance.callMgr) {
				instance.callMgr.halt();
			}

			SettingsServer.getInstance().removeAllSettingsListener();
			// The flags are cleared on the outgoing instance before the reference is dropped, so
			// code still holding that object sees it as off.
			SunnoFactory.getInstance().voipOn = false;
			SunnoFactory.getInstance().on = false;
			instance = null;
			Log.i("mediaring", "halt ends");
		}
	}

	public static boolean isOn() {
		boolean sunnoOn = true;
		if (instance == null) {
			sunnoOn = false;
		}
		else {
			sunnoOn = SunnoFactory.getInstance().on;
		}
		Log.i("mediaring", "isOn " + sunnoOn);
		return sunnoOn;
	}

	public static boolean isVoipOn() {
		if (instance == null) {
			return false;
		}
		return instance.voipOn;
	}
	
	public static boolean isUserSignedOut() {
		if (instance == null) {
			return false;
		}
		return instance.signedOut;
	}
	
	/**
	 * Needs an existing instance, unlike the guarded getters around it.
	 */
	public static void setUserSignedOut(boolean signedOut) {
		instance.signedOut = signedOut;
	}
	
	public static boolean useEncryption() {
		return encryption;
	}
	
	public static void registerTabEvents(ITabEvents e) {
		if (instance != null) {
			instance.tabEvents = e;
		}
	}
	
	public static void updateTab() {
		if (instance != null) {			 
			if (instance.tabEvents != null) {
				instance.tabEvents.updateTab();
			}
		}
	}

    /**
     * The in-call screen is started before the call is placed; the result comes from CallMgr.call.
     */
    public static int call(Context context, String target) {
    	gotoCallScreen(context);
    	return instance.callMgr.call(context, target);
    }

    public static boolean sms(String referto, String userid, String user, ISMSAgentListener sms_listener) {
    	return instance.callMgr.sms(referto, userid, user, sms_listener);
    }

    public static CallMgr getCallMgr() {
		return (instance != null) ? instance.callMgr : null;
	}

	public static User getUser() {
		return (instance != null) ? instance.user: null;
	}

	/**
	 * Only the instance is checked; callMgr must already exist, which startVoip ensures.
	 */
	public static void updateUser() {
		if (instance != null) {
			instance.callMgr.register();
		}
	}

	public static Context getContext() {
		return instance.callMgr.getContext();
	}

	public static void gotoHome(Context ctx) {
		Intent in = new Intent(ctx, Sunno.class);
		ctx.startActivity(in);
	}

	public static void gotoCallScreen(Context ctx) {
		Log.i("mediaring", "gotoCallScreen");

		Intent in = new Intent(ctx, InCallNew.class);
		ctx.startActivity(in);
	}

	/**
	 * Settings are downloaded unless called from a receiver with valid settings. A receiver path
	 * adds FLAG_ACTIVITY_NEW_TASK, as a non-activity context needs it to start an activity.
	 */
	public static void gotoRegistration(Context ctx, boolean autologin, boolean home, boolean isReceiver, boolean isNoValidSettings) {
		Intent in = new Intent(ctx, RegisterActivity.class);

        if(isReceiver) {
		    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    if(isNoValidSettings) {
		        in.putExtra("downloadSettings", true);
		    }
		    else {
		        in.putExtra("downloadSettings", false);
		    }
		}
        else {
            in.putExtra("downloadSettings", true);
        }
        in.putExtra("home", home);
        in.putExtra("auto_login", autologin);
		ctx.startActivity(in);
	}

	public static IAudioLauncher createAudioLauncher(int rtp_streams, SessionDescriptor s) {
		return GIPS_AudioLauncherAdapter.create(instance.
				callMgr.getUser().audio_port, rtp_streams, s);
	}

	public static IMedia createMedia(Context ctx, IMediaEvents listener) {
		// Devices whose model string contains this marker get CSLMedia; all others get Media.
		return Build.MODEL.contains("CSL_Spice") == true ? new CSLMedia(ctx, listener) : new Media(ctx, listener);
	}
	
	/**
	 * The screen is kept out of history and recents and started in a new task; "scheme" is added
	 * only when non-null.
	 */
	public static void makeCall(Context context, String dialNo, String scheme, boolean here) {
		final Intent i = new Intent(context, MakeCall.class);
		i.putExtra("target", dialNo);
		if(scheme != null) {
			i.putExtra("scheme", scheme);
		}
		i.putExtra("here", here);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
}

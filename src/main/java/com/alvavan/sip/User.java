/*
 * Holds the signed-in VoIP account's state: credentials from the default SharedPreferences,
 * server, codec and tunnel choices from SunnoSettings, SIP addresses built from the username and
 * the current server, values copied from registration response headers, the balance and the online
 * state. The constructor runs initUser, which loads resources and calls updateConfiguration, then
 * initAddress, then applies configuration overrides. Server failover moves an index through the
 * voip/server list with tryNextServer and resetServerPos. Registration results, balance and online
 * changes are pushed to the registered IUserListener set.
 */
package com.alvavan.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alvavan.sip.ua.IUserListener;
import com.alvavan.spice.Define;
import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.spice.SunnoSettings;
import com.alvavan.util.HTTPTunnel;
import com.alvavan.util.JSONParser2;
import com.alvavan.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.provider.SipStack;

/**
 * Settings lists such as server_ip and dss_server_url hold one slot per settings entry, filled by
 * getSetting; register_values is keyed by header names from the register_values resource.
 */
public class User {
	
	private Context context;
	private String username, password, mobilephone, appName, appVersion, userAgent;
	public String fromUrl;
	private String[] server_ip, tunnel_ip, udp_test_ip, dss_server_url, register_names;
	public String contactUrl, targetUrl;
	public int audio_port = 21000;
	public Vector<String> audio_attrs;
	public int[] audio_codecs, audio_frames, audio_size_per_frame;
	private String[] default_audio_attrs;
	public NameAddress fromNameAddress, contactNameAddress, targetNameAddress;
	private boolean hasRegistrationInfo;
	private IUrlInfo urlInfo;
	private SunnoSettings settings;
	private boolean online, useTunnel, useProximitySensor;
	private Define.CALL_OPTIONS callOption;
	private Define.CALL_MODES callMode;
	private Set<IUserListener> listeners;
	private int server_pos = 0, registration_failure_cause, dss_server_pos = 0, presenceType;
	private Map<String, String> register_values;
	private String balance, currencyKey, balanceKey, forwardNoKey, forwardNo;
	private String forwardTimeoutKey, countryKey, accountKey, pidKey, sidKey;
	private String localIP, smsServerKey, handphoneKey;
	private boolean enableIM = true;
	
	public User(Context context, String localIP) {
		this.context = context;
		this.localIP = localIP;
		listeners = new HashSet<IUserListener>();
		online = false;
		balance = "0.00";
	
		initUser();
		initAddress();
		
		// updateConfiguration has already rebuilt audio_frames, so this override replaces only the
		// first codec's frame, the value getAudioFrame() returns.
		String audio_frame = SunnoFactory.getConfiguration("audio_frames");
		if (audio_frame!=null) audio_frames[0]=Integer.valueOf(audio_frame);
		
		int tunnelMode = SunnoFactory.getConfigurationInt("tunnel", 0);  // 1 always enable tunnel // 2 udp test
		// This runs after updateConfiguration applied the settings' tunnel mode, so a value of 0
		// here resets useTunnel to false and a value of 1 forces it on.
		setTunnel(tunnelMode);
	}

	private void initUser() {
		username = PreferenceManager.getDefaultSharedPreferences(context).getString("username", "");
		password = PreferenceManager.getDefaultSharedPreferences(context).getString("password", "");
		mobilephone = PreferenceManager.getDefaultSharedPreferences(context).getString("mobilephone", "");
		register_names = context.getResources().getStringArray(R.array.register_values);
		register_values = new HashMap<String, String>(register_names.length);
		// settings must be set before getSetting below, and urlInfo must exist before
		// updateConfiguration, which ends by calling urlInfo.dssConfiguration.
		settings = SunnoSettings.getInstance();
		String appVer = context.getResources().getString(R.string.app_ver);
		if (Build.MODEL.contains("CSL_Spice")) userAgent = context.getResources().getString(R.string.user_agent_csl);
		else userAgent = context.getResources().getString(R.string.user_agent);
		// The chosen format string gets the app version, and SipStack.ua_info is set to the
		// result, so the stack's user agent matches getUserAgent.
		userAgent = String.format(userAgent, appVer);
		SipStack.ua_info = userAgent;
		appName = context.getResources().getString(R.string.app_name);
		appVersion = context.getResources().getString(R.string.app_ver);
		audio_codecs = context.getResources().getIntArray(R.array.codec_payloads);
		audio_frames = context.getResources().getIntArray(R.array.codec_frames);
		audio_size_per_frame=context.getResources().getIntArray(R.array.audio_size_per_frame);
		default_audio_attrs = context.getResources().getStringArray(R.array.codec_attrs);
		audio_attrs = new Vector<String>(default_audio_attrs.length);
		for (String v : default_audio_attrs) audio_attrs.add(v);
		forwardNoKey = context.getResources().getString(R.string.Forward_No);
		forwardTimeoutKey = context.getResources().getString(R.string.Forward_Timeout);
		currencyKey = context.getResources().getString(R.string.Currency);
		balanceKey = context.getResources().getString(R.string.Balance);
		countryKey = context.getResources().getString(R.string.Country);
		accountKey = context.getResources().getString(R.string.Account);
		pidKey = context.getResources().getString(R.string.PID);
		sidKey = context.getResources().getString(R.string.SID);
		dss_server_url = getSetting("dss/server", "url="); 
		urlInfo = new UrlInfo(context, this);
		settings = SunnoSettings.getInstance();
		updateConfiguration();
	}	
	public void updateDssUrl(){
		dss_server_url=getSetting("dss/server", "url=");
	}
	public void updateConfiguration() {
		Log.i("mediaring", "updateConfiguration");
		
		settings = SunnoSettings.getInstance();
		int index=0;
		// The codec arrays are rebuilt with one slot per audio/codec entry; for an entry holding
		// "payload=18" and "frame=20", audio_codecs[i] is 18 and audio_frames[i] is 20, and a
		// missing attribute leaves 0.
		server_ip = getSetting("voip/server", "uri="); 
		ArrayList<ArrayList<String>> audio_codec_array = settings.getSettingsAttributes("audio/codec");
		audio_codecs = new int[audio_codec_array.size()];
		audio_frames = new int[audio_codec_array.size()];
		for (ArrayList<String> v : audio_codec_array) {
			for (String s : v) {
				Log.i("mediaring", s);
				if (s.indexOf("payload=")==0) audio_codecs[index] = Integer.parseInt(s.substring(8));
				if (s.indexOf("frame=")==0) audio_frames[index] = Integer.parseInt(s.substring(6));
			}
			index++;
		}
		// Default attributes are kept in codec order: for each payload the rtpmap and fmtp lines
		// that start with "rtpmap:<pt> " or "fmtp:<pt> "; the trailing space stops payload 1 from
		// matching "rtpmap:18 ". Defaults prefixed "a:" are then appended with that prefix
		// removed.
		audio_attrs = new Vector<String>(audio_codec_array.size()*2);
		for (int v : audio_codecs) {
			String v_rtpmap = "rtpmap:" + v + " ";
			String v_fmtp = "fmtp:" + v + " ";
			for (String u : default_audio_attrs) {
				if (u.indexOf(v_rtpmap)==0) audio_attrs.add(u);
				if (u.indexOf(v_fmtp)==0) audio_attrs.add(u);
			}
		}
		for (String v : default_audio_attrs) {
			if (v.indexOf("a:")==0) audio_attrs.add(v.substring(2));
		}
		
		useTunnel = false;
		// Without a tunnel mode attribute useTunnel stays false; the tunnel and UDP test URLs are
		// loaded first because mode 2 reads the UDP test URL.
		String enableTunnel = settings.getAttributeValue("tunnel", "mode");
		if (enableTunnel!=null) {
			tunnel_ip = getSetting("tunnel/server", "url="); 
			udp_test_ip = getSetting("udptest/server", "url=");
			int tunnelmode=Integer.parseInt(enableTunnel);
			setTunnel(tunnelmode);
		}
		String sensor = settings.getAttributeValue("proximitysensor", "use");
		if(sensor!=null){
			useProximitySensor=sensor.equals("enable");
		}
		Log.i("mediaring","use proximitysensor is "+useProximitySensor);
		// Keys are prefixed with the username; 0xFFFFFFFF (int -1) means nothing stored, so the
		// enum is looked up by the settings' default name, and valueOf throws if that name matches
		// no constant. A stored value is the ordinal written by saveCallTypeMode.
		int option = PreferenceManager.getDefaultSharedPreferences(context).getInt(username + "call_option", 0xFFFFFFFF);
		if (option==0xFFFFFFFF) {
			callOption = Define.CALL_OPTIONS.valueOf(settings.getAttributeValue("calltype", "default"));
		} else callOption = Define.CALL_OPTIONS.values()[option];
		int mode = PreferenceManager.getDefaultSharedPreferences(context).getInt(username + "call_mode", 0xFFFFFFFF);
		if (mode==0xFFFFFFFF) {
			callMode = Define.CALL_MODES.valueOf(settings.getAttributeValue("callintercept", "default"));
		} else callMode = Define.CALL_MODES.values()[mode];
		
		urlInfo.dssConfiguration();
	}
	
	public int getAudioFrame() {
		return audio_frames[0];
	}
	
	/**
	 * Linear search for the payload's index; a payload not in audio_codecs yields 1.
	 */
	public int getAudioFrame(int payload_no) {
		int v = 1;
		for (int i=0;i!=audio_codecs.length;i++) {
			if (audio_codecs[i] == payload_no) {
				v = audio_frames[i];
				break;
			}
		}
		return v;
	}
	/**
	 * Uses the index found in audio_codecs to read audio_size_per_frame, which comes from the
	 * resource array and is not rebuilt by updateConfiguration; an unknown payload yields 1.
	 */
	public int getAudioSize(int payload_no) {
		int v = 1;
		for (int i=0;i!=audio_codecs.length;i++) {
			if (audio_codecs[i] == payload_no) {
				v = audio_size_per_frame[i];
				break;
			}
		}
		return v;
	}
	
	public int getPresenceType() {
		return presenceType;
	}
	
	public void setPresenceType(int type) {
		presenceType=type;
	}
	
	/**
	 * Stored under a per-username key, like the call option and mode.
	 */
	public void savePresenceType(Context context, int type) {
		presenceType=type;
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putInt(username + "presence_type", type);
		edit.commit();		
	}

	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getMobilePhone() {
		return mobilephone;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public String getAppVersion() {
		return appVersion;
	}
	
	public String getUserAgent() {
		return userAgent;
	}
	
	public boolean hasRegistrationInfo() {
		return hasRegistrationInfo;
	}
	
	public IUrlInfo getUrl() {
		return urlInfo;
	}
	
	/**
	 * Changes only memory and the SIP addresses; saveUsernamePassword persists them and
	 * resetUsernamePassword reverts to the stored values.
	 */
	public void setUsernamePassword(String username, String password, String mobilephone) {
		this.username = username;
		this.password = password;
		this.mobilephone = mobilephone;
		initAddress();		
	}
	
	public void resetUsernamePassword() {
		username = PreferenceManager.getDefaultSharedPreferences(context).getString("username", "");
		password = PreferenceManager.getDefaultSharedPreferences(context).getString("password", "");
		mobilephone = PreferenceManager.getDefaultSharedPreferences(context).getString("mobilephone", "");
		initAddress();
	}
	
	public void saveUsernamePassword() {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putString("username", username);
		edit.putString("password", password);
		edit.putString("mobilephone", mobilephone);
		edit.commit();
	}
	
	/**
	 * Both arguments are enum ordinals; a position outside the enum's range throws
	 * ArrayIndexOutOfBoundsException before anything is saved.
	 */
	public void saveCallTypeMode(int optionPosition, int modePosition) {
		callOption = Define.CALL_OPTIONS.values()[optionPosition];
		callMode = Define.CALL_MODES.values()[modePosition];
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putInt(username + "call_option", optionPosition);
		edit.putInt(username + "call_mode", modePosition);
		edit.commit();
	}
	
	public void saveLaunchRememberMe(boolean launch, boolean rememberMe) {		
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putBoolean("rememberMe", rememberMe);
		edit.putBoolean("launch", launch);
		edit.commit();
		// Clearing the stored credentials leaves the in-memory username and password untouched.
		if (!rememberMe) {
			SharedPreferences.Editor ledit = PreferenceManager.getDefaultSharedPreferences(context).edit();
			ledit.putString("username", "");
			ledit.putString("password", "");
			ledit.putString("mobilephone", "");
			ledit.commit();
		}
	}
	
	public void setBalance(String balance) {
		// The incoming value is compared with the stored, truncated one, so "12.3456" is stored as
		// "12.34" (dot at 2, end min(5, 7) = 5) and sending it again fires listeners again. ".5"
		// has its dot at index 0 and is kept whole.
		boolean profileChange = this.balance == null || !this.balance.equals(balance);
		if (profileChange) {
			int index = balance.indexOf(".");
			if (index>0) this.balance = balance.substring(0, Math.min(index + 3, balance.length()));
			else this.balance = balance;
			fireListener(profileChange, false);
		}
	}
	
	public void setOnline() {
		Log.i("mediaring","setOnline");
		// Listeners hear only the offline-to-online transition, while setOffline notifies on every
		// call.
		if (!online) {
			online = true;
			registration_failure_cause = 0;
			fireListener(false, true);
		}
	}
	
	public void setOffline(int failure_cause) {
		Log.i("mediaring","setOffline "+failure_cause);
		online = false;
		registration_failure_cause = failure_cause;
		fireListener(false, true);
	}
	
	public String getServerIP() {
		// The list is re-read on each call; if server_pos is past its end, for example after a
		// settings update shortened it, the first server is used.
		server_ip = getSetting("voip/server", "uri=");
		String server = null;
		try {
			if (server_pos >= server_ip.length) server = server_ip[0];
			else server = server_ip[server_pos];
			return server;
		} catch (NullPointerException npe) {
			server = server_ip[0];
		}
		return server;
	}
	
	public boolean tryNextServer() {
		int temp_pos = server_pos + 1;
		// With three servers and server_pos at 2, temp_pos is 3 and the position stays put. Only
		// targetUrl moves to the new server; fromUrl and contactUrl keep the old one until
		// resetServerPos rebuilds them.
		if (temp_pos >= server_ip.length) return false;
		server_pos++;
		setTargetUrl();
		return true;
	}
	
	public String getDssServerUrl() {
		// An in-range entry goes through urlInfo.dss, while an out-of-range position returns the
		// first raw entry without that call.
		if(dss_server_pos>=dss_server_url.length)
			return dss_server_url[0];
		else
			return getUrl().dss(dss_server_url[dss_server_pos]);
	}
	
	public boolean tryNextDssServer() {
		int temp_pos = dss_server_pos + 1;
		if (temp_pos >= dss_server_url.length) return false;
		dss_server_pos = temp_pos;
		return true;
	}
	
	public void resetServerPos() {
		this.server_pos = 0;
		this.dss_server_pos = 0;
		// Rebuilds from, contact and target addresses against the first server.
		initAddress();
	}
	
	public boolean useTunnel() {
		return useTunnel;
	}
	
	public boolean useProximitySensor() {
		return this.useProximitySensor;
	}
	
	public String getTunnelIP() {
		return (tunnel_ip!=null) ? tunnel_ip[0] : null;
	}
	
	public String getUdpTestIP() {
		return (udp_test_ip!=null) ? udp_test_ip[0] : null;
	}
	
	public Define.CALL_OPTIONS getCallOption() {
		return callOption;
	}
	
	public Define.CALL_MODES getCallMode() {
		return callMode;
	}
	
	public void retrieveRegistrationInfo(Message res) {
		hasRegistrationInfo = true;
		// Values from a previous registration are dropped; only headers named in register_names
		// and present in this response are kept.
		register_values.clear();
		for (String name : register_names) {
			if (res.hasHeader(name)) {
				Header header = res.getHeader(name);
				String value = header.getValue();
				register_values.put(name, value);
			}
		}
		// getVoxBalance fetches over HTTP on the calling thread and may return null, which
		// getBalance turns into "". setBalance is bypassed, so its comparison does not apply here.
		balance = getVoxBalance();
		forwardNo = register_values.get(forwardNoKey);
		fireListener(true, false);
	}
	
	public String getPid() {
		return register_values.get(pidKey);
	}
	
	public String getSid() {
		return register_values.get(sidKey);
	}
	
	public String getSMSServerIP() {
		// Resource keys for the SMS server and handphone headers are looked up on first use and
		// cached.
		if (smsServerKey==null) smsServerKey = context.getResources().getString(R.string.SMS_Server);
		return register_values.get(smsServerKey);
	}
	
	public String getHandphone() {
		if (handphoneKey==null) handphoneKey = context.getResources().getString(R.string.HP_No);
		return register_values.get(handphoneKey);
	}

	public String getCurrency() {
		return register_values.get(currencyKey);
	}
	
	public String getBalance() {
		return (balance!=null) ? balance : "";
	}
	
	public String getForwardNo() {
		return (forwardNo!=null) ? forwardNo : "";
	}
	
	public void setForwardNo(String forwardNo) {
		this.forwardNo = forwardNo;
	}
	
	public String getForwardTimeout() {
		return register_values.get(forwardTimeoutKey);
	}
	
	public String getCountry() {
		return register_values.get(countryKey);
	}
	
	public String getAccount() {
		return username;
	}
	
	public boolean addListener(IUserListener l) {
		// The listener is notified at once with the current state; since listeners is a Set,
		// adding the same one twice keeps one entry but still notifies.
		this.listeners.add(l);
		fireListener(true, true);
		return true;
	}
	
	public void removeListener(IUserListener l) {
		this.listeners.remove(l);
	}
	
	// every listener gets both notifications, whatever changed
	private void fireListener(boolean profileChange, boolean changeOnline) {
		for (IUserListener l : listeners) {
			l.onOnline(online, registration_failure_cause);
			l.onProfileChange();
		}
	}
	
	private void initAddress() {
		fromUrl = "";
		if (username!=null && !username.equals("")) {
			String username_temp = username.replace("@", "%40");
			contactUrl = "sip:" + username_temp + "@" + getServerIP();
			fromUrl = contactUrl;
			fromNameAddress = new NameAddress(fromUrl);
			contactNameAddress = new NameAddress(contactUrl);
			setTargetUrl();
		}
		Log.i("RegisterAgent", fromUrl);
	}
	
	private void setTargetUrl() {
		if (username!=null && !username.equals("")) {
			String username_temp = username.replace("@", "%40");
			targetUrl = "sip:" + username_temp + "@" + getServerIP();
			targetNameAddress = new NameAddress(targetUrl);
		}
	}
	public void setEnableIM(Boolean enableIM) {
		this.enableIM = enableIM;
	}
	public boolean getEnableIM() {
		return this.enableIM;
	}
	/**
	 * Mode 2 tests UDP reachability of the UDP test server and uses the tunnel only when that test
	 * fails; with no test URL, or any other mode, useTunnel keeps its value.
	 */
	private void setTunnel(int tunnelMode) {
		switch (tunnelMode) {
		case 0: useTunnel = false; break;
		case 1: useTunnel = true; break;
		case 2:
			String udp_test = getUdpTestIP();
			if (udp_test!=null) useTunnel = !HTTPTunnel.testUdp(StringUtil.getIP(udp_test), StringUtil.getPort(udp_test));
		default: break;
		}
	}
	
	/**
	 * Returns one slot per entry in the set, holding the text after the first attribute starting
	 * with the prefix; for "uri=sip.host:5060" and "uri=" the slot is "sip.host:5060". An entry
	 * without a match leaves null, and an absent set returns null.
	 */
	private String[] getSetting(String set, String attribute) {
		Log.i("mediaring", "getSettingUri " + set);
		 
		ArrayList<ArrayList<String>> al = settings.getSettingsAttributes(set);
		int index = 0;
		if(al!=null){
			String[] temp_values = new String[al.size()];
			for (ArrayList<String> v : al) {
				for (String s : v) {
					if (s.indexOf(attribute)==0) {
						temp_values[index] = s.substring(attribute.length());
						Log.i("mediaring", "getSetting: " + temp_values[index]);
						break;
					}
				}
				index++;
				if(al.size()==index) break;
			}
		
			if(temp_values.length<al.size()){
				for(int i=index;i<al.size();i++){
					temp_values[index] = al.get(index).toString();
				}
			}
		
			return temp_values;
		}else
			return null;
		
	}
	
	private String getVoxBalance() {
		JSONParser2 jParser = new JSONParser2();

		// The URL comes from the user held by SunnoFactory rather than this instance. JSON or
		// null-pointer failures are printed and give a null balance.
		JSONObject json = jParser
				.getJSONFromUrl(SunnoFactory.getUser().getUrl().accountBalance());
		Log.e("mediaring-balance",SunnoFactory.getUser().getUrl().accountBalance());
		String balance = null;
		if (json != null) {
			try {
				balance = json.getString("balance");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		
		// truncate to 2 decimal places
		if (balance != null) {
			int index = balance.indexOf(".");
			if (index > 0)
				balance = balance.substring(0, Math.min(index + 3, balance.length()));
		}
		return balance;	
	
	}
}

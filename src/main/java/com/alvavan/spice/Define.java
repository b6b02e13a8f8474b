/*
 * Shared constants for the app: preference keys, setting paths, the log tag, intent and option
 * names, a one-day upgrade check interval, and enums for platform, call options, call modes and
 * menus.
 */
package com.alvavan.spice;

public interface Define {

	/**
	 * Keys into the default shared preferences. BootupReceiver reads the same "launch" key as a
	 * literal.
	 */
	String LAUNCH = "launch";
	String REMEMBER_ME = "rememberMe";
	String USERNAME = "username";
	String PASSWORD = "password";
	String TUNNEL = "tunnel";

	String DRATEVAN = "dratevan";
	String SCHEME = "scheme";
	String HERE = "here";
	String PLATFORM = "platform";
	enum PLATFORM_TYPE {
		LIVE,
		QC,
		DEVELOPMENT
	};
	String TARGET = "target";

	/**
	 * Slash-separated setting paths for the server addresses and the audio codec.
	 */
	String SETTING_DSS_SERVER = "dss/server";
	String SETTING_VOIP_SERVER = "voip/server";
	String SETTING_IM_SERVER = "im/server";
	String SETTING_AUDIO_CODEC = "audio/codec";

	/**
	 * Log tag used by every Log call in these files.
	 */
	String MYLOG = "mediaring";
	String PRESENCE_TYPE = "presence_type";
	String AUDIO_FRAMES = "audio_frames";
	String CALL_OPTION = "call_option";
	String CALL_MODE = "call_mode";
	String MOBILEPHONE = "mobilephone";
	String WIFI_PHONE = "ckt16_a10y";
	public static final int CALL_FORWARD_DEFAULT_TIMEOUT = 10;
	public enum CALL_OPTIONS
	{
		SIP,
		CALLBACK,
		PSTN
	}
	public enum CALL_MODES
	{
		SIP,
		PSTN,
		ASK
	}

	public enum MORE_MENU
	{
		MENU_TRANSACTION_HISTORY,
		MENU_PLANS,
		MENU_TRANSFER_FUND,
		MENU_RECHARGE,
		MENU_PURCHASE,
		MENU_REPLACEACCOUNT,
		MENU_AIRTIMETRANSFER,
		MENU_SIGNUP,
		MENU_STREAMING,
		MENU_CONTENT,
		MENU_SETTINGS,
		MENU_VERSION,
		MENU_HELP
	};

	public enum SETTING_MENU
	{
		MENU_SIGNIN,
		MENU_CALL
	};
	public enum CALLING_PLAN_MENU
	{
		MENU_PLAN_PREPAID,
		MENU_PLAN_SUBSCRIPTION
	};
	public enum STREAMING_MENU
	{
		MENU_MUSIC,
		MENU_DEVOTIONAL
	};

	public static final long UPGRADE_CHECK_INTERVAL = (1000*60*60*24) ; // in millisecond that is 1000 * 60 sec * 60 min * 24 hours or 1 day
}

/*
 * Builds the request URLs the client sends to its web services, combining a base address with
 * query parameters taken from the current User and the device. Base addresses first come from
 * string resources in the constructor; dssConfiguration replaces them with values from
 * SunnoSettings and is the only place that sets the balance, call-record and dss templates. Some
 * methods return the stored address unchanged, others append a query built with String.format, and
 * the sign-in and call-forward methods add an MD5 hash of the password and a caller-supplied
 * nonce.
 */
package com.alvavan.sip;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.alvavan.spice.R;
import com.alvavan.spice.SunnoSettings;

import org.dratevan.tools.MD5;
import org.dratevan.tools.Random;

public class UrlInfo implements IUrlInfo
{

	private String homeUrl;
	private String signUrl;
	private String helpUrl;
	private String callbackUrl;
	private String callForwardRandomUrl;
	private String callForwardUrl;
	private String randomUrl;
	private String autosigninUrl;
	private String fundtransferUrl;
	private String rechargeUrl;
	private String airtimetransferUrl;
	private String advUrl;
	private String upgradeUrl;
	private String inviteFriendURL;
	private	String yuuzooURL;
	private String voxApiURL_cdr;
	private String voxApiURL_balance;
	private String dssURL;

	private User user;
	private Context context;


	/**
	 * Only the resource-backed addresses are filled here, so voxApiURL_cdr, voxApiURL_balance and
	 * dssURL stay null until dssConfiguration runs.
	 */
	public UrlInfo(Context context, User user)
	{
	   this.user = user;
	   this.context = context;

	   homeUrl = context.getResources().getString(R.string.home_URL);
	   signUrl = context.getResources().getString(R.string.signup_URL);
	   helpUrl = context.getResources().getString(R.string.help_URL);
	   callbackUrl = context.getResources().getString(R.string.callback_URL);
	   callForwardRandomUrl = context.getResources().getString(R.string.callforward_random_URL);
	   callForwardUrl = context.getResources().getString(R.string.callforward_URL);
	   randomUrl = context.getResources().getString(R.string.random_URL);
	   autosigninUrl = context.getResources().getString(R.string.autosignin_URL);
	   fundtransferUrl = context.getResources().getString(R.string.fundtransfer_URL);
	   airtimetransferUrl = context.getResources().getString(R.string.airtimetransfer_URL);
	   rechargeUrl = context.getResources().getString(R.string.recharge_URL);
	   advUrl = context.getResources().getString(R.string.adv_URL);
	   upgradeUrl = context.getResources().getString(R.string.upgrade_URL);
	   inviteFriendURL = context.getResources().getString(R.string.invite_friend_URL);
	   yuuzooURL = context.getResources().getString(R.string.yuuzoo_URL);
	}


	/**
	 * Only the device model goes through Uri.encode; the username and user agent are inserted as
	 * they are.
	 */
	public String home()
	{
	   String url = homeUrl +
	   String.format("?id=%1$s&ua=%2$s&model=%3$s", user.getUsername(),
			   user.getUserAgent(), Uri.encode(Build.MODEL.trim()));

	   return url;
	}

	public String signup()
	{
		String url = signUrl +
		String.format("?ua=%1$s&model=%2$s", user.getUserAgent(),
				Uri.encode(Build.MODEL.trim()));

		return url;
	}

	public String help()
	{
		String url = helpUrl +
		String.format("?ua=%1$s&model=%2$s", user.getUserAgent(),
				Uri.encode(Build.MODEL.trim()));

		return url;
	}

	public String callback()
	{
		return callbackUrl;
	}

	public String forwardRandom()
	{
		return callForwardRandomUrl +
		  String.format("?id=%1$s&type=call-forward",
				  user.getUsername());
	}

	/**
	 * The pw parameter is the MD5 hash of password, nonce and secret joined in that order, so the
	 * server needs the same nonce and secret to check it; flag and timeout are written as decimal
	 * integers, for example on=1&to=30.
	 */
	public String callforward(String nounce, String number, int flag, int timeout)
	{

	  String secret = "YOUR_CALLFORWARD_SECRET";
	  String pw =
		   MD5.getMd5Hash(user.getPassword() + nounce + secret);
	  String url =
		   callForwardUrl +
		   String.format("?id=%1$s&pw=%2$s&number=%3$s&on=%4$d&to=%5$d",
			         user.getUsername(), pw, number, flag, timeout);
	  return url;
	}

	public String random(String type)
	{
	  String url =
		   randomUrl +
		   String.format("?id=%1$s&type=%2$s", user.getUsername(), type);

	  return url;
	}

	/**
	 * Unlike callforward, the hash here covers only the password and nonce, with no secret
	 * appended.
	 */
	public String autoSignin(String nounce, String type)
	{
	  String pw = MD5.getMd5Hash(user.getPassword() + nounce);
	  String url = autosigninUrl +
		  String.format("?id=%1$s&pw=%2$s&type=%3$s",
				  user.getUsername(), pw, type);
	  return url;
	}


	@Override
	public String fundTransfer()
	{
		return fundtransferUrl;
	}


	public String airtimeTransferUrl()
	{
		// The base address becomes part of the format pattern itself, so any percent sign in it is
		// parsed by String.format.
		String url = String.format(this.airtimetransferUrl + "?acc=%1$s", this.user.getUsername());
		return url;
	}


	@Override
	public String recharge()
	{
		return rechargeUrl;
	}


	@Override
	public String adv()
	{
		// When the user has no registration info the result is an empty string rather than a URL,
		// so callers must handle that case.
		String url = "";
		if (user.hasRegistrationInfo())
		{
			url = advUrl +
			String.format(
				"?pid=%1$s&sid=%2$s&id=%3$s&l=eng&rnd=p0390&dp91955035&f=1&v=1.0&t=Android&m=N95&r=320X240&br=240X200&sp=31000136&ua=%4$s&reqver=1.0",
				user.getPid(), user.getSid(), user.getUsername(), user.getUserAgent());
		}
		return url;
	}


	@Override
	public String upgrade()
	{
		// A new value from Random.nextHexString(6) is drawn for the r parameter on every call.
		String rand = Random.nextHexString(6);
		String url = upgradeUrl +
		String.format("?r=%1$s&lang=eng&unicode=1&ver=%2$s&brand=%3$s&os=Android&osver=5&ua=%4$s&rv=%5$s&model=%6$s",
			 rand, user.getAppVersion(), "SUnno",user.getUserAgent(), "2.0", Uri.encode(Build.MODEL.trim()));
		return url;
	}


	@Override
	public String inviteFriend()
	{
		return inviteFriendURL;
	}


	@Override
	public String yuuzoo()
	{
		return yuuzooURL;
	}


	@Override
	public String dss()
	{
		// Reading the device and subscriber IDs goes through TelephonyManager, which needs
		// phone-state permission on the device.
		TelephonyManager mTelephonyMgr =
		(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = mTelephonyMgr.getDeviceId();
		String imsi = mTelephonyMgr.getSubscriberId();
		java.util.Random generator = new java.util.Random();
		// The session number is the absolute value taken modulo 100000, so for example a draw of
		// 1234567 gives sess=34567.
		int r = Math.abs(generator.nextInt()) % 100000;

		// dssURL is itself the format pattern with five positional slots; it is null until
		// dssConfiguration runs, and String.format then throws a NullPointerException.
		return String.format(dssURL, user.getUsername(), imei, imsi, user.getUserAgent(), r);
	}


	/**
	 * Takes the host part from the argument instead of the dss/server setting, then adds the same
	 * path and query that dssConfiguration appends to dssURL.
	 */
	public String dss(String dssIpAddressKpiResult) {

		TelephonyManager mTelephonyMgr =
			(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = mTelephonyMgr.getDeviceId();
		String imsi = mTelephonyMgr.getSubscriberId();
		java.util.Random generator = new java.util.Random();
		int r = Math.abs(generator.nextInt()) % 100000;

		String dssWithIP =
				dssIpAddressKpiResult+
						"/dss_enterprise/ver1.2/index.php"+
						"?" +
						"acct=%1$s" +
						"&imei=%2$s" +
						"&imsi=%3$s" +
						"&ua=%4$s" +
						"&sess=%5$s";

		return String.format(dssWithIP,
				user.getUsername(), imei, imsi, user.getUserAgent(), r);
	}

	@Override
	public String transactionHistory()
	{
		// Relies on dssConfiguration having appended the pin and r=cdr query to this template.
		return String.format(voxApiURL_cdr, user.getUsername());
	}


	@Override
	public String accountBalance()
	{
		return String.format(voxApiURL_balance, user.getUsername());
	}


	/**
	 * Must run before transactionHistory, accountBalance or dss(), because it is what sets their
	 * templates; each address it reads replaces the resource value the constructor loaded.
	 */
	public void dssConfiguration()
	{
		SunnoSettings setting = SunnoSettings.getInstance();

		homeUrl = setting.getAttributeValue("home/server", "url");
		signUrl = setting.getAttributeValue("signup/server", "url");
		helpUrl = setting.getAttributeValue("help/server", "url");
		callbackUrl = setting.getAttributeValue("callback/http", "url");
		callForwardRandomUrl =
		setting.getAttributeValue("callforward/random", "url");
		callForwardUrl =
		setting.getAttributeValue("callforward/server", "url");
		randomUrl = setting.getAttributeValue("random/server", "url");
		autosigninUrl =
		setting.getAttributeValue("callingplan/autosignin", "url");
		fundtransferUrl =
		setting.getAttributeValue("fund/transfer", "url");
		rechargeUrl =
		setting.getAttributeValue("fund/topup", "url");
		airtimetransferUrl =
		setting.getAttributeValue("fund/airtimetransfer", "url");
		advUrl = setting.getAttributeValue("ads/server",	"url");
		upgradeUrl =
		setting.getAttributeValue("upgrade/server", "url");
		inviteFriendURL =
				setting.getAttributeValue("invite/server", "url");
		yuuzooURL =
				setting.getAttributeValue("yuuzoo/server", "url");


		voxApiURL_balance =	setting.getAttributeValue("voxapi_balance", "url");
		voxApiURL_cdr =	setting.getAttributeValue("voxapi_cdr", "url");
		// The query is appended after reading, so the stored value is a format pattern whose %1$s
		// later receives the username.
		voxApiURL_balance += "?pin=%1$s&r=balance";
		voxApiURL_cdr += "?pin=%1$s&r=cdr";
		// The full dss query pattern is fixed here once, leaving dss() only to fill in the
		// account, IMEI, IMSI, user agent and session number.
		dssURL = setting.getAttributeValue("dss/server", "url") +
				"/dss_enterprise/ver1.2/index.php?acct=%1$s&imei=%2$s&imsi=%3$s&ua=%4$s&sess=%5$s";

	}


}

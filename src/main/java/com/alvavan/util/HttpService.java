package com.alvavan.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.alvavan.sip.User;
import com.alvavan.spice.SunnoFactory;

/**
 * Signs the user in to the provider's web pages: a nonce is fetched for the page type, then the
 * browser opens the auto sign-in link made from it. Makes a network request, so callers may run it
 * off the UI thread.
 */
public class HttpService {
	private static final String NONCE_KEY = "|no=";

	public static void autoLogin(Context context, String type) {
		User user = SunnoFactory.getUser();
		String content = Http.get(user.getUrl().random(type));
		// Same answer form as the call forward nonce: "...|no=<nonce>"; anything else opens nothing.
		int index = (content == null) ? -1 : content.indexOf(NONCE_KEY);
		// The key must follow at least one character. A body that starts with "|no=" counts as no
		// nonce.
		if (index <= 0) {
			Log.e("mediaring", "autoLogin: no nonce for " + type);
			return;
		}
		// Everything after the key, trimmed, is the nonce: "ok|no=abc \n" gives "abc".
		String nonce = content.substring(index + NONCE_KEY.length()).trim();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(user.getUrl().autoSignin(nonce, type)));
		// NEW_TASK is needed because context may be the application rather than an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}

package com.alvavan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alvavan.spice.SunnoFactory;

/**
 * Lets the content app place a call: its broadcast ACTION_CALL carries the number in EXTRA_NUMBER.
 * Registers itself on the given context when made.
 */
public class YuuZooListener extends BroadcastReceiver {
	public static final String ACTION_CALL = YuuZoo.PACKAGE_NAME + ".CALL";
	public static final String EXTRA_NUMBER = "number";

	public YuuZooListener(Context context) {
		// It registers itself in the constructor, so whoever makes it must unregister it from the
		// same context.
		context.registerReceiver(this, new IntentFilter(ACTION_CALL));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String number = intent.getStringExtra(EXTRA_NUMBER);
		// A missing extra is ignored. An empty string is still passed on as a number.
		if (number != null)
			SunnoFactory.makeCall(context, number, null, true);
	}
}

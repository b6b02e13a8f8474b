package com.alvavan.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.alvavan.spice.SunnoFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The content app (Settings' Content row): checks whether it is installed, downloads and offers
 * its package for installing, or launches it.
 */
public class YuuZoo {
	/** Package name of the content app. */
	public static final String PACKAGE_NAME = "com.yuuzoo.android";
	private static final String APK_FILE = "yuuzoo.apk";
	private static final String APK_TYPE = "application/vnd.android.package-archive";

	private Activity activity;

	public YuuZoo(Activity activity) {
		this.activity = activity;
	}

	public boolean isAppInstall() {
		try {
			activity.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Downloads the package from the configured link into the app's files and opens the
	 * installer on it. Network I/O: run it off the UI thread.
	 */
	public void installApp() {
		// This points at the same path that openFileOutput writes, getFilesDir()/yuuzoo.apk, so
		// each download replaces the last one.
		File apk = new File(activity.getFilesDir(), APK_FILE);
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(SunnoFactory.getUser().getUrl().yuuzoo()).openConnection();
			// A failed status returns before the file is opened, so an earlier download stays as
			// it was.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("mediaring", "yuuzoo download: " + con.getResponseCode());
				return;
			}
			InputStream is = con.getInputStream();
			// MODE_PRIVATE truncates any earlier file before writing.
			FileOutputStream fos = activity.openFileOutput(APK_FILE, Activity.MODE_PRIVATE);
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1)
				fos.write(buf, 0, n);
			fos.close();
			is.close();
			// the installer runs as another app and must be able to read the file
			apk.setReadable(true, false);
		} catch (IOException e) {
			Log.e("mediaring", "yuuzoo download: " + e);
			return;
		}
		// The installer is only opened after a complete download. Every failure returns above.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), APK_TYPE);
		activity.startActivity(intent);
	}

	public void run() {
		// This is null when the app is missing or has no launcher activity, and then nothing
		// happens.
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
		if (intent != null)
			activity.startActivity(intent);
	}
}

/*
 * Main screen that shows the main layout and an options menu. The menu opens About or Settings,
 * starts a call intent for a fixed sip URI, or finishes the activity.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.alvavan.spice.About;
import com.alvavan.spice.R;

public class Home extends Activity {

	/**
	 * Menu ids, matched in onOptionsItemSelected.
	 */
	private static final int CONFIGURE_MENU_ITEM = 2;
	private static final int ABOUT_MENU_ITEM = 3;
	private static final int RECENT_CALL_MENU_ITEM = 4;

	private static final int EXIT_MENU_ITEM = 6;
	private static final int FIRST_MENU_ID = Menu.FIRST;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}

	@Override
	protected void onPause() {

		super.onPause();

	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt each time it is prepared, so items are not added twice.
		menu.clear();

		menu.add(0, ABOUT_MENU_ITEM, 0, R.string.menu_about).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(0, CONFIGURE_MENU_ITEM, 0, R.string.menu_settings).setIcon(
				R.drawable.menu_settings);

		menu.add(0, RECENT_CALL_MENU_ITEM, 0, R.string.menu_recentcalls)
				.setIcon(android.R.drawable.ic_menu_call);
		menu.add(0, EXIT_MENU_ITEM, 0, R.string.menu_exit).setIcon(
				android.R.drawable.ic_menu_call);
		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The value from super is returned whichever item was handled.
		boolean retval = super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case ABOUT_MENU_ITEM: {
			Intent myIntent = new Intent(this, About.class);
			startActivity(myIntent);

			break;
		}

		case CONFIGURE_MENU_ITEM: {
			Intent myIntent = new Intent(this, Settings.class);
			startActivity(myIntent);

		}

			break;
		case RECENT_CALL_MENU_ITEM: {

			// The URI is a fixed sip: address; the system resolves which app handles ACTION_CALL
			// for it.
			String url = "sip:sampleuser";
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));
			break;
		}

		case EXIT_MENU_ITEM: {
			finish();

			break;
		}

		}
		return retval;
	}



}

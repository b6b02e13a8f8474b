/*
 * Robolectric tests of the More tab that sign a user in, open the tab and click its rows to check
 * where each one leads: plain screens, web pages, a streaming call, the content install or launch,
 * call settings and the version checks. The static helpers `settings`, `more`, `click` and `shows`
 * are public or package-visible, so other tests can reuse them. `settings` rewrites `settings.xml`
 * from the bundled defaults before sign-in or before `processSettings` reads it again.
 * `ProviderServer.upgradeInfo` is static and is shared across tests, so it is saved at class load
 * and put back after each test.
 */
package com.alvavan.sip.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.alvavan.spice.R;
import com.alvavan.spice.RegisterActivity;
import com.alvavan.spice.SettingsServer;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.util.GenericItemAdaptor;
import com.alvavan.util.YuuZoo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import standin.Host;
import standin.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {
	/**
	 * Captured once when the class loads. Tests that assign `ProviderServer.upgradeInfo` would
	 * otherwise leave their value for every later test in the same JVM.
	 */
	static final String UPGRADE_INFO = ProviderServer.upgradeInfo;
	final Application app = RuntimeEnvironment.getApplication();
	ProviderServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh server from `Host.prepare`, and the assertions read what that
		// server has recorded.
		server = Host.prepare();
	}

	@After
	public void tearDown() {
		// Restoring here rather than at the end of each test still resets the value when an
		// assertion fails partway through.
		ProviderServer.upgradeInfo = UPGRADE_INFO;
	}

	/** Stores the default settings changed by (from, to) pairs, as a DSS that no longer answers left them. */
	public static void settings(String... edits) throws Exception {
		// The defaults are read fresh on every call, so earlier edits are lost. For example,
		// `versionCheck`'s second call brings `min_version` back to its default while it raises
		// `max_version`.
		String xml = Files.readString(Path.of("src/main/assets/default-android.xml"))
				.replace("8780\"/></dss>", "8780/gone\"/></dss>");
		// Edits are taken in (from, to) pairs, so an odd count throws on `edits[i + 1]`. A "from"
		// text that does not occur leaves the XML unchanged without any error.
		for (int i = 0; i < edits.length; i += 2)
			xml = xml.replace(edits[i], edits[i + 1]);
		// The file takes effect at the next sign-in, or at the next `processSettings` call, as in
		// `versionCheck`.
		Files.writeString(Path.of(Host.DATA, "settings.xml"), xml);
	}

	/** Signs in with those settings; returns the main screen's More tab. */
	static ListView more(String user, String... edits) throws Exception {
		// With no edits, the settings file is left as `Host.prepare` left it. Only a call with
		// edits rewrites the file and redirects the DSS.
		if (edits.length > 0)
			settings(edits);
		TabActivity main = Host.open(Host.signedIn(user));
		// Tab index 2 is More, the third tab after Home and Dialer. The tab's screen holds its
		// rows in `listview_settings`.
		return Host.open(Host.tabIntent(main.getTabHost(), 2)).findViewById(R.id.listview_settings);
	}

	static Intent click(ListView list, String row) {
		// The row's position is its index among the list's newline-separated texts, so the label
		// must match exactly. The intent returned is whatever the click started next.
		int i = Arrays.asList(Host.texts(list).split("\n")).indexOf(row);
		list.performItemClick(null, i, i);
		return Host.next();
	}

	public static Dialog shows(String text) {
		// The text doubles as the failure message, so a timeout names the missing text. The dialog
		// is returned so that callers can press its buttons.
		assertTrue(text, Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && Host.texts(ShadowDialog.getLatestDialog()).contains(text)));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void moreMenu() throws Exception {
		ListView list = more("1001");
		assertEquals("Transaction History\nCalling Plans\nFund Transfer\nRecharge\nBuy Credit\nReplace Account\n"
				+ "Airtime Transfer\nSign Up\nStreaming\nContent\nSettings\nVersion Update\nHelp", Host.texts(list));
		// Pairs of a row label and a fragment that its intent must contain. A class name gets a
		// trailing "|" so that ".Recharge|" matches only a class ending in Recharge. An intent
		// with no component is matched on its data URL, for example "Airtime Transfer" must
		// contain "8780/fund/airtime?acc=1001". "Content" is left out because it is covered by
		// `content`.
		String[] rows = { "Transaction History", ".TransactionHistory|", "Calling Plans", ".CallPlanSetting|",
				"Fund Transfer", ".FundTransfer|", "Recharge", ".Recharge|", "Buy Credit", "type=buy-credit-wap",
				"Airtime Transfer", "8780/fund/airtime?acc=1001", "Sign Up", "8780/signup?ua=", "Streaming", ".Streaming|",
				"Settings", ".SubSettings|", "Help", "8780/help?ua=", "Replace Account", "type=replace-account",
				"Version Update", ".Upgrade2|" };
		for (int i = 0; i < rows.length; i += 2) {
			Intent in = click(list, rows[i]);
			String to = in.getComponent() != null ? in.getComponent().getClassName() + "|" : in.getDataString();
			assertTrue(rows[i] + " opened " + to, to.contains(rows[i + 1]));
		}
	}

	/** A menu row without details that reuses the view of a row with them shows no detail line. */
	@Test
	public void reusedRowDropsTheDetailsItDoesNotHave() {
		ListView list = new ListView(app);
		GenericItemAdaptor rows = new GenericItemAdaptor(app, new String[] { "Balance", "Help" }, new String[] { "SGD 10.00", null }, null, null);
		// Passing row 0's view as the convertView for row 1 copies how a ListView recycles row
		// views while scrolling.
		View row = rows.getView(1, rows.getView(0, null, list), list);
		assertEquals(View.GONE, row.findViewById(R.id.genericListInfoTextView).getVisibility());
	}

	@Test
	public void streaming() throws Exception {
		// The edit changes the access number from 2101 to 2109 in settings. Seeing 2109 as the
		// callee proves that the Streaming item dials the number taken from settings.
		Streaming s = Host.open(click(more("1001", "accessnumber=\"2101\"", "accessnumber=\"2109\""), "Streaming"));
		assertEquals("Music\nDevotional", Host.texts(s.getListView()));
		s.getListView().performItemClick(null, 0, 0);
		Host.open(Host.next());
		// The server records calls on its own thread, so the test polls until the first call
		// appears.
		assertTrue(Host.waitFor(() -> !server.calls.isEmpty()));
		assertEquals("2109", server.calls.get(0).callee);
		SunnoFactory.getCallMgr().getCall().hangup();
		// Waits until the server's record of the call reports a `billsec` of at least zero after
		// the hangup.
		assertTrue(Host.waitFor(() -> server.calls.get(0).billsec >= 0));
	}

	@Test
	public void content() throws Exception {
		ListView list = more("1001");
		// The first click is made while the package is not installed, so it yields an install
		// intent for a package archive, whose file must hold exactly these bytes.
		Intent install = click(list, "Content");
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(new byte[] { 'P', 'K', 3, 4, 0, 0, 0, 0 }, Files.readAllBytes(Path.of(install.getData().getPath())));
		ComponentName main = new ComponentName(YuuZoo.PACKAGE_NAME, YuuZoo.PACKAGE_NAME + ".Main");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// Registering the package's Main activity with a MAIN/LAUNCHER filter makes the package
		// look installed. The second click on the same row then launches it instead of installing
		// it.
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		assertEquals(main, click(list, "Content").getComponent());
	}

	@Test
	public void subSettingsAndCallSettings() throws Exception {
		ListView sub = Host.open(click(more("1001"), "Settings")).findViewById(R.id.listview_settings);
		assertEquals("Sign In\nCall Settings", Host.texts(sub));
		CallSettings cs = Host.open(click(sub, "Call Settings"));
		((Spinner) cs.findViewById(R.id.callTypeSpinner)).setSelection(1); // Callback
		((Spinner) cs.findViewById(R.id.callModeSpinner)).setSelection(1); // Always mobile
		cs.findViewById(R.id.saveButton).performClick();
		// The call mode is stored under the user ID followed by "call_mode". Index 1, "Always
		// mobile", is saved as 1.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("1001call_mode", -1));
		// With Callback saved, the call opens a screen that in turn starts `CallBack`. The same
		// call with the last argument false instead ends in a plain `tel:` intent.
		SunnoFactory.makeCall(app, "6590001111", null, true);
		Host.open(Host.next());
		assertEquals(CallBack.class.getName(), Host.next().getComponent().getClassName());
		SunnoFactory.makeCall(app, "6590001111", null, false);
		Host.open(Host.next());
		assertEquals("tel:6590001111", Host.next().getDataString());

		RegisterActivity r = Host.open(click(sub, "Sign In"));
		((EditText) r.findViewById(R.id.registerUsernameEditText)).setText("1003");
		((EditText) r.findViewById(R.id.registerPasswordEditText)).setText("pass1003");
		r.findViewById(R.id.registerSignInButton).performClick();
		// The sign-in is confirmed by the server's record for 1003 gaining a contact.
		assertTrue(Host.waitFor(() -> server.accounts.get("1003").contact != null));
	}

	@Test
	public void versionCheck() throws Exception {
		// The same intent is opened three times. Between openings the settings are rewritten and
		// re-read: first the defaults, then `min_version` 1.0.1 for the forced message, then
		// `max_version` 1.1.0 with `min_version` back at its default for the optional message.
		Intent upgrade2 = click(more("1001"), "Version Update");
		Host.open(upgrade2);
		shows("You already have an updated version.");
		settings("min_version=\"1.0.0\"", "min_version=\"1.0.1\"");
		SettingsServer.getInstance().processSettings(app, false);
		Host.open(upgrade2);
		shows("You need to upgrade to a new version");
		settings("max_version=\"1.0.0\"", "max_version=\"1.1.0\"");
		SettingsServer.getInstance().processSettings(app, false);
		Host.open(upgrade2);
		shows("New version is available. Please upgrade");

		// `Upgrade` takes its versions from the server's upgrade info rather than from settings.
		// Here `rec_ver` 1.0.2 brings the optional message, and the positive button opens the
		// `file` URL.
		ProviderServer.upgradeInfo = "min_ver=1.0.0,rec_ver=1.0.2,file=http://127.0.0.1:8780/upgrade/app.apk";
		Host.open(new Intent(app, Upgrade.class));
		((AlertDialog) shows("New version is available. Please upgrade")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("http://127.0.0.1:8780/upgrade/app.apk", Host.next().getDataString());
	}

	/** Before sign-in both checks just close; with no file to fetch, "Now" closes without opening a page. */
	@Test
	public void versionCheckWithoutUserOrFile() throws Exception {
		// With no user signed in yet, both screens finish as soon as they open.
		assertTrue(Host.open(new Intent(app, Upgrade.class)).isFinishing());
		assertTrue(Host.open(new Intent(app, Upgrade2.class)).isFinishing());
		ProviderServer.upgradeInfo = "min_ver=1.0.0,rec_ver=1.0.2";
		Host.signedIn("1001");
		Activity a = Host.open(new Intent(app, Upgrade.class));
		((AlertDialog) shows("New version is available. Please upgrade")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(a.isFinishing());
		// Resets the state between the two halves. The second half's edits remove the upgrade
		// server element and raise `max_version`, so `Upgrade2` offers the upgrade with no file to
		// fetch.
		Host.prepare();
		settings("max_version=\"1.0.0\"", "max_version=\"1.1.0\"", "<server url=\"http://127.0.0.1:8780/upgrade\"/>", "");
		Host.signedIn("1001");
		Activity b = Host.open(new Intent(app, Upgrade2.class));
		((AlertDialog) shows("New version is available. Please upgrade")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(b.isFinishing());
		// No activity was started by either "Now" click.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Destroyed (e.g. rotated) while the version request runs: the late result shows nothing. */
	@Test
	public void versionResultAfterDestroyIsDropped() throws Exception {
		Host.signedIn("1001");
		ProviderServer.upgradeInfo = "min_ver=1.0.0,rec_ver=1.0.2";
		// Holding the server's monitor delays the answer only if the server takes the same lock to
		// reply. The lock is released after `destroy`, so the result arrives after the screen has
		// gone.
		synchronized (server) { // the server answers once the screen is gone
			Robolectric.buildActivity(Upgrade.class).setup().destroy();
		}
		// The request thread is found by its class being nested in `Upgrade` ("Upgrade$…"). It is
		// joined so that its result has been posted before `Host.idle` runs it.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(Upgrade.class.getName() + "$"))
				t.join(); // the version request
		Host.idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}

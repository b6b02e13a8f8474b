/*
 * Robolectric tests of how the settings file shapes the signed-in user and the home and main tab
 * screens. `settingsFile` writes edited defaults as `settings.xml`, and sign-in or
 * `processSettings` then loads them, with `updateSettings` and `Host.idle` letting open screens
 * take the change. The tests check the user's codecs, server and links before and after sign-in,
 * which tabs and home rows are enabled or shown, how balances are coloured, and the menu exit and
 * about items. They also check that destroyed screens ignore later updates and that DSS links
 * carry the phone's IDs.
 */
package com.alvavan.spice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvavan.sip.IUrlInfo;
import com.alvavan.sip.User;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndHomeTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ProviderServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.prepare();
	}

	/** The registration screen, opened from the launcher's splash by a touch. */
	private RegisterActivity register() throws Exception {
		// The launcher intent opens the splash, and an ACTION_DOWN touch makes it start the
		// registration screen, which is then opened.
		Activity s = Host.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		s.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		return Host.open(Host.next());
	}

	/** Signs a stand-in account in; returns the main tabs it opens. */
	private Sunno signIn(RegisterActivity r, String user) throws Exception {
		// An account with no handphone gets "1" as its mobile number, since sign-in refuses an
		// empty mobile field.
		ProviderServer.Account a = server.accounts.get(user);
		((EditText) r.findViewById(R.id.registerUsernameEditText)).setText(user);
		((EditText) r.findViewById(R.id.registerPasswordEditText)).setText(a.password);
		((EditText) r.findViewById(R.id.registerMobilePhoneEditText)).setText(a.handphone.isEmpty() ? "1" : a.handphone);
		r.findViewById(R.id.registerSignInButton).performClick();
		return Host.open(Host.next());
	}

	private HomeActivity home(String user) throws Exception {
		return Host.open(Host.tabIntent(signIn(register(), user).getTabHost(), 0));
	}

	private static View row(HomeActivity h, int i) {
		ListView l = h.findViewById(R.id.homeListView);
		// The row view is built straight from the adapter with no convertView, so it reflects the
		// adapter's current data rather than what the list last drew.
		return l.getAdapter().getView(i, null, l);
	}

	private static View indicator(TabHost h, int tab) {
		// The indicator view of tab `tab` is reached through the shadow's private `tabSpecs` list.
		List<TabHost.TabSpec> specs = ReflectionHelpers.getField(Shadow.extract(h), "tabSpecs");
		return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(specs.get(tab))).getIndicatorAsView();
	}

	/** Stores the default settings with the given replacements as a settings file downloaded earlier. */
	private void settingsFile(String... replace) throws Exception {
		// Unlike `MoreMenuTest.settings`, this reads the defaults through the app's assets and
		// leaves the DSS URL as it is.
		String s = new String(app.getAssets().open("default-android.xml").readAllBytes(), StandardCharsets.UTF_8);
		for (int i = 0; i < replace.length; i += 2)
			s = s.replace(replace[i], replace[i + 1]);
		Files.writeString(Path.of(Host.DATA, "settings.xml"), s);
	}

	@Test
	public void settingsAndFeatures() throws Exception {
		// The edits drop codec 18, move the SIP port from 5060 to 5062, point the home link at
		// home2, hide SMS, add a language to the help link and blank `checkmobile`. The user built
		// at registration reflects each of these before sign-in.
		settingsFile("<codec payload=\"18\" frame=\"2\"/>", "", "127.0.0.1:5060", "127.0.0.1:5062",
				"8780/home", "8780/home2", "<sms display=\"enable\"", "<sms display=\"hide\"",
				"8780/help\"", "8780/help?lang=en\"", "checkmobile=\"enable\"", "checkmobile=\"\"");
		RegisterActivity r = register();
		assertEquals("http://127.0.0.1:8780/help?lang=en", SunnoSettings.getInstance().getAttributeValue("help/server", "url"));
		assertEquals("", SunnoSettings.getInstance().getAttributeValue("sms", "checkmobile"));
		User u = SunnoFactory.getUser();
		// With the payload 18 codec removed, payload 0 is the only codec left.
		assertArrayEquals(new int[] { 0 }, u.audio_codecs);
		assertEquals("127.0.0.1:5062", u.getServerIP());
		assertTrue(u.getUrl().home().startsWith("http://127.0.0.1:8780/home2?id="));
		assertTrue(SunnoFeatures.getInstance().isFeatureHide("sms"));
		// signing in downloads the provider's settings, which replace them
		signIn(r, "1001");
		// After sign-in, the downloaded settings bring back codec 18, listed before 0, along with
		// port 5060 and the original home link.
		assertArrayEquals(new int[] { 18, 0 }, u.audio_codecs);
		assertEquals("127.0.0.1:5060", u.getServerIP());
		assertTrue(u.getUrl().home().startsWith("http://127.0.0.1:8780/home?id="));
		assertFalse(SunnoFeatures.getInstance().isFeatureHide("sms"));
	}

	@Test
	public void mainTabs() throws Exception {
		TabHost h = signIn(register(), "1001").getTabHost();
		assertEquals("Home\nDialer\nMore", Host.texts(h));
		// Right after sign-in the Dialer tab (index 1) is current, and both Dialer and More are
		// enabled.
		assertEquals(1, h.getCurrentTab());
		assertTrue(indicator(h, 1).isEnabled() && indicator(h, 2).isEnabled());
		// Unregistering and pushing a settings update moves the tabs to Home (index 0) and
		// disables Dialer and More. `Host.idle` lets the posted update run first.
		SunnoFactory.getCallMgr().unregister();
		SettingsServer.getInstance().updateSettings();
		Host.idle();
		assertEquals("Home\nDialer\nMore", Host.texts(h));
		assertEquals(0, h.getCurrentTab());
		assertFalse(indicator(h, 1).isEnabled() || indicator(h, 2).isEnabled());
	}

	@Test
	public void closedScreensTakeNoSettingsChange() throws Exception {
		signIn(register(), "1001");
		ActivityController<Sunno> m = Robolectric.buildActivity(Sunno.class).setup();
		ActivityController<HomeActivity> h = Robolectric.buildActivity(HomeActivity.class).setup();
		// Both screens are destroyed before the update. Their unchanged tab and "Registered"
		// status show that they ignore it.
		m.pause().stop().destroy();
		h.pause().stop().destroy();
		SunnoFactory.getCallMgr().unregister();
		SettingsServer.getInstance().updateSettings();
		Host.idle();
		assertEquals(1, m.get().getTabHost().getCurrentTab());
		assertTrue(Host.texts(h.get()).contains("\nRegistered\n"));
		// a home screen opened while the service is off closes at once
		SunnoFactory.halt();
		Robolectric.buildActivity(HomeActivity.class).setup();
		SettingsServer.getInstance().updateSettings();
	}

	@Test
	public void homeRowsAndExit() throws Exception {
		HomeActivity h = home("1003");
		assertTrue(Host.texts(h).endsWith("1003\nRegistered\nBalance | SGD 10.00\nView Call Logs\nSend SMS\n"
				+ "Call Forwarding On | 6590001111 | 30s"));
		// A positive balance is drawn in black, in contrast to the red zero balance in
		// `zeroBalanceIsRed`.
		assertEquals(Color.BLACK, ((TextView) row(h, 0).findViewById(R.id.genericListDetailTextView)).getCurrentTextColor());
		shadowOf(h).clickMenuItem(R.id.menu_home_exit);
		assertTrue(h.isFinishing());
		// Exit both finishes the screen and turns the service off.
		assertFalse(SunnoFactory.isOn());
	}

	@Test
	public void about() throws Exception {
		HomeActivity h = home("1001");
		shadowOf(h).clickMenuItem(R.id.menu_home_about);
		About a = Host.open(Host.next());
		assertTrue(Host.texts(a).contains(app.getString(R.string.app_name) + "\n" + app.getString(R.string.app_ver)));
	}

	@Test
	public void zeroBalanceIsRed() throws Exception {
		TextView balance = row(home("1002"), 0).findViewById(R.id.genericListDetailTextView);
		assertEquals("USD 0.00", balance.getText().toString());
		assertEquals(Color.RED, balance.getCurrentTextColor());
	}

	@Test
	public void featuresHideAndGreyHomeRows() throws Exception {
		HomeActivity h = home("1001");
		// SMS hidden removes its row, leaving three rows. Call forwarding disabled keeps its row
		// but greys it out, which is why row 2 is disabled while row 1 is not.
		settingsFile("<sms display=\"enable\"", "<sms display=\"hide\"",
				"<callforward display=\"enable\"", "<callforward display=\"disable\"");
		SettingsServer.getInstance().processSettings(app, false);
		SettingsServer.getInstance().updateSettings();
		Host.idle();
		assertTrue(Host.texts(h).endsWith("Registered\nBalance | USD 25.50\nView Call Logs\nSet Call Forwarding"));
		assertEquals(3, ((ListView) h.findViewById(R.id.homeListView)).getCount());
		assertTrue(row(h, 1).findViewById(R.id.genericListTextView).isEnabled());
		assertFalse(row(h, 2).findViewById(R.id.genericListTextView).isEnabled());
	}

	@Test
	public void dssLinksCarryTheDeviceAndSubscriberIds() throws Exception {
		register();
		// The IDs are set only after registration, yet the link carries them, so `dss()` reads
		// them each time it builds the link.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("353918050000001");
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("525011234567890");
		IUrlInfo url = SunnoFactory.getUser().getUrl();
		String ids = "&imei=353918050000001&imsi=525011234567890&ua=";
		assertTrue(url.dss(), url.dss().startsWith("http://127.0.0.1:8780/dss_enterprise/ver1.2/index.php?acct=") && url.dss().contains(ids));
		// A link built from an explicit base URL carries the same IDs.
		assertTrue(url.dss("http://127.0.0.1:8780").contains(ids));
	}

	@Test
	public void dssInvalidUserMarksSettingsInvalid() throws Exception {
		register();
		SunnoFactory.getUser().setUsernamePassword("9999", "pass9999", "1");
		// For unknown user 9999 the DSS answer marks the settings invalid, and no
		// `new_settings.xml` is kept.
		SettingsServer.getInstance().processSettings(app, true);
		assertFalse(SettingsServer.getInstance().isSettingsValid());
		assertFalse(new File(Host.DATA + "new_settings.xml").exists());
	}
}

/*
 * Robolectric tests of the start-up path, from the launcher splash through the optional Options
 * screen to the registration screen and sign-in. The helpers open the splash with a chosen
 * "option", touch it to move on, fill and submit the sign-in form, and read the next non-progress
 * alert. The tests cover the splash timing and back press, saved options, a successful sign-in,
 * "remember me" with auto-login after a boot, missing-field alerts, failure texts shown on both
 * the dialog and the home screen, and a registration timeout. Each test starts from
 * `Host.prepare`.
 */
package com.alvavan.spice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.alvavan.sip.User;
import com.alvavan.sip.activity.Options;
import com.alvavan.sip.ua.RegisterAgent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ProviderServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.prepare();
	}

	/** The launcher's splash screen, with "option" set as myconfig would. */
	private SplashScreen splash(String option) throws Exception {
		SplashScreen s = Host.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// The option is set after the splash has opened. "0" leads straight to registration, and
		// "1" shows Options first.
		SunnoFactory.setConfiguration("option", option);
		return s;
	}

	private static void touch(Activity a) {
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	private static void assertStarts(Class<?> type, Intent i) {
		assertEquals(type.getName(), i.getComponent().getClassName());
	}

	/** The registration screen the splash opens on a touch. */
	private ActivityController<RegisterActivity> register() throws Exception {
		touch(splash("0"));
		Intent i = Host.next();
		assertStarts(RegisterActivity.class, i);
		// Built from the intent the splash started, so its extras such as "home" and "auto_login"
		// reach the screen. `Host.idle` then runs the screen's posted start-up work.
		ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class, i).setup();
		Host.idle();
		return c;
	}

	private static void fill(Activity r, String user, String password, String mobile) {
		((EditText) r.findViewById(R.id.registerUsernameEditText)).setText(user);
		((EditText) r.findViewById(R.id.registerPasswordEditText)).setText(password);
		((EditText) r.findViewById(R.id.registerMobilePhoneEditText)).setText(mobile);
	}

	private static void signIn(Activity r, String user, String password, String mobile) {
		fill(r, user, password, mobile);
		r.findViewById(R.id.registerSignInButton).performClick();
	}

	/** Texts of the latest dialog that is not a progress dialog, once one shows. */
	private static String alert() {
		// Progress dialogs are skipped because sign-in shows one while it waits.
		Host.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		Dialog d = ShadowDialog.getLatestDialog();
		String t = Host.texts(d);
		// Dismissing the dialog makes the next `alert()` call wait for a new dialog rather than
		// return this one again.
		d.dismiss();
		return t;
	}

	private String pref(String key) {
		// Null means the key was never written; "" means it was cleared.
		return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
	}

	@Test
	public void splashAndStart() throws Exception {
		SplashScreen s = splash("0");
		assertTrue(Host.texts(s).contains("VoIP Phone"));
		long t0 = System.currentTimeMillis();
		touch(s);
		Intent i = Host.next();
		// A touch skips the splash wait, so the registration intent must come within 4 s.
		assertTrue(System.currentTimeMillis() - t0 < 4000);
		assertStarts(RegisterActivity.class, i);
		assertTrue(i.getBooleanExtra("home", false) && i.getBooleanExtra("auto_login", false));
		assertTrue(s.isFinishing());
		// option 1: Options first, after the 5 s wait
		s = splash("1");
		assertStarts(Options.class, Host.next());
		assertFalse(s.isFinishing());
	}

	@Test
	public void backOnSplashOpensNothing() throws Exception {
		SplashScreen s = splash("0");
		s.onBackPressed();
		assertTrue(s.isFinishing());
		// Sleeps past the splash's wait and then runs pending work, so a start that back had not
		// cancelled would show up here.
		Thread.sleep(6000);
		Host.idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void options() throws Exception {
		SplashScreen s = splash("1");
		touch(s);
		Intent i = Host.next();
		Options o = Host.open(i);
		((Spinner) o.findViewById(R.id.platformSpinner)).setSelection(1);
		((Spinner) o.findViewById(R.id.transportSpinner)).setSelection(1);
		((Spinner) o.findViewById(R.id.frameSpinner)).setSelection(3);
		o.findViewById(R.id.saveButton).performClick();
		// Spinner positions map to stored values: platform index 1 is the second `PLATFORM_TYPE`,
		// transport index 1 gives tunnel "1", and frame index 3 gives `audio_frames` "6".
		assertEquals(Define.PLATFORM_TYPE.values()[1], SunnoFactory.platform);
		assertEquals("1", SunnoFactory.getConfiguration("tunnel"));
		assertEquals("6", SunnoFactory.getConfiguration("audio_frames"));
		assertTrue(o.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(o).getResultCode());
		// Handing Options' OK result back to the splash makes it start the registration screen.
		shadowOf(s).receiveResult(i, shadowOf(o).getResultCode(), shadowOf(o).getResultIntent());
		assertStarts(RegisterActivity.class, Host.next());
	}

	@Test
	public void signInOpensTheMainTabs() throws Exception {
		RegisterActivity r = register().get();
		signIn(r, "1001", "pass1001", "6591234567");
		assertStarts(Sunno.class, Host.next());
		assertTrue(r.isFinishing());
		// A successful sign-in downloads `new_settings.xml`, and the server saw a
		// Digest-authenticated REGISTER for 1001. The user's currency, handphone and balance come
		// from that sign-in.
		assertTrue(new File(Host.DATA + "new_settings.xml").exists());
		assertTrue(server.lastRegister.contains("Digest") && server.lastRegister.contains("username=\"1001\""));
		User u = SunnoFactory.getUser();
		assertEquals("USD", u.getCurrency());
		assertEquals("6591234567", u.getHandphone());
		assertEquals("25.50", u.getBalance());
	}

	@Test
	public void rememberMeAutoLoginLaunchAtStart() throws Exception {
		ActivityController<RegisterActivity> c = register();
		((CheckBox) c.get().findViewById(R.id.startupCheckBox)).setChecked(true);
		signIn(c.get(), "1001", "pass1001", "6591234567");
		assertStarts(Sunno.class, Host.next());
		c.pause().stop().destroy();
		// the phone restarts
		server = Host.prepare();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent i = Host.next();
		assertStarts(RegisterActivity.class, i);
		c = Robolectric.buildActivity(RegisterActivity.class, i).setup();
		RegisterActivity r = c.get();
		assertEquals("1001", ((EditText) r.findViewById(R.id.registerUsernameEditText)).getText().toString());
		assertEquals("pass1001", ((EditText) r.findViewById(R.id.registerPasswordEditText)).getText().toString());
		assertStarts(Sunno.class, Host.next());
		assertTrue(SunnoFactory.getCallMgr().isRegister());
		((CheckBox) r.findViewById(R.id.registerCheckBox)).setChecked(false);
		c.pause();
		assertEquals("", pref("username"));
		assertEquals("", pref("password"));
		assertEquals("", pref("mobilephone"));
	}

	@Test
	public void signInFieldAlerts() throws Exception {
		RegisterActivity r = register().get();
		// Each empty field is refused with its own alert, checked in order: user ID, password,
		// mobile. None of the attempts reaches the server or downloads settings.
		signIn(r, "", "pass1001", "6591234567");
		assertEquals("Alert\nPlease enter your user ID.\nContinue", alert());
		signIn(r, "1001", "", "6591234567");
		assertTrue(alert().contains("Please enter your password."));
		signIn(r, "1001", "pass1001", "");
		assertTrue(alert().contains("Please enter your mobile number."));
		Host.idle();
		assertNull(server.lastRegister);
		assertFalse(new File(Host.DATA + "new_settings.xml").exists());
	}

	@Test
	public void registrationFailureTexts() throws Exception {
		RegisterActivity r = register().get();
		signIn(r, "1001", "pass1001", "6591234567");
		Sunno main = Host.open(Host.next());
		// The home tab is kept as a controller so that it can be paused before each sign-in and
		// resumed after it to show the failure text.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
				Host.tabIntent(main.getTabHost(), 0)).setup();
		shadowOf(home.get()).clickMenuItem(R.id.menu_home_settings);
		r = Host.open(Host.next());
		home.pause();
		signIn(r, "9999", "pass9999", "1");
		assertEquals("Sign in failed\nUnknown user\nOK", alert());
		// `ra` is the call manager's private register agent, read by reflection. It must not count
		// as registered after the rejection.
		assertFalse(ReflectionHelpers.<RegisterAgent>getField(SunnoFactory.getCallMgr(), "ra").isRegistered());
		home.resume();
		assertTrue(Host.texts(home.get()).contains("Invalid User ID"));
		home.pause();
		signIn(r, "1001", "wrong", "1");
		assertEquals("Sign in failed\nInvalid password\nOK", alert());
		home.resume();
		assertTrue(Host.texts(home.get()).contains("Invalid password"));
	}

	@Test
	public void registrationTimeout() throws Exception {
		RegisterActivity r = register().get();
		// With the server stopped after the screen opened, sign-in fails with the timeout text
		// from resources.
		ProviderServer.stop();
		signIn(r, "1001", "pass1001", "6591234567");
		assertEquals("Sign in failed\n" + app.getString(R.string.registration_timeout_error) + "\nOK", alert());
	}
}

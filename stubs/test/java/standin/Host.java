// Host part for Robolectric, standing in for the phone that runs the app: the app data folder, the
// manifest permissions granted at install, a fresh process (the app's singletons and the stand-in
// server), the activities the app starts, and reading the screens. Used by StartApp and the tests.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvavan.sip.CallIntercept;
import com.alvavan.sip.PhoneStateReceiver;
import com.alvavan.spice.R;
import com.alvavan.spice.RegisterActivity;
import com.alvavan.spice.SettingsServer;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.spice.SunnoFeatures;
import com.alvavan.spice.SunnoSettings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class Host {
	public static final String DATA = "/data/data/com.alvavan.spice/";
	public static final long WAIT_MS = 30000;

	/** A freshly installed app and a fresh stand-in server; returns the server. */
	public static ProviderServer prepare() throws Exception {
		SunnoFactory.halt();
		// Only these static fields are reset. Any other static field keeps its value from an
		// earlier run, unlike a new process on the phone, where every class starts afresh.
		for (Class<?> c : new Class<?>[] { SettingsServer.class, SunnoSettings.class, SunnoFeatures.class,
				Class.forName("com.alvavan.spice.SettingsParser") })
			ReflectionHelpers.setStaticField(c, "ref", null);
		ReflectionHelpers.setStaticField(SunnoFactory.class, "configurations", null);
		ReflectionHelpers.setStaticField(PhoneStateReceiver.class, "pstn_state", TelephonyManager.EXTRA_STATE_IDLE);
		ReflectionHelpers.setStaticField(CallIntercept.class, "intercept", true);
		ReflectionHelpers.setStaticField(CallIntercept.class, "callFromHere", false);
		ProviderServer.stop();
		ProviderServer.answerDelay = 1000;
		ProviderServer.challengeMessages = false;
		File data = new File(DATA);
		data.mkdirs();
		for (File f : data.listFiles())
			f.delete();
		Application app = RuntimeEnvironment.getApplication();
		SunnoFactory.loadConfigurations(app);
		while (shadowOf(app).getNextStartedActivity() != null)
			; // activities an earlier run left to start
		// Every permission the manifest requests is granted, dangerous ones too, with no prompt.
		// On Android 6 and later the phone asks the user for those at run time when the app
		// targets that level.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		return ProviderServer.start();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper until the condition holds; false when it does not within WAIT_MS. */
	public static boolean waitFor(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + WAIT_MS; System.currentTimeMillis() < end; idle())
			if (condition.getAsBoolean())
				return true;
		return condition.getAsBoolean();
	}

	/** The next activity the app starts, waiting for its SIP and HTTP callbacks; null if none. */
	public static Intent next() {
		Intent[] started = new Intent[1];
		// Robolectric only records the activities the app starts and never launches them, unlike
		// the phone. The caller opens the returned intent with open().
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The latest dialog once one shows, or null. */
	public static Dialog dialog() {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Creates, starts and resumes the activity an intent names, as the system would. */
	public static <T extends Activity> T open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		@SuppressWarnings("unchecked")
		T a = (T) Robolectric.buildActivity(type, intent).setup().get();
		for (int i = 0; i < 5; i++)
			idle();
		return a;
	}

	/** The intent of a tab, which Robolectric's TabHost does not start itself. */
	public static Intent tabIntent(TabHost host, int tab) {
		List<TabHost.TabSpec> specs = ReflectionHelpers.getField(Shadow.extract(host), "tabSpecs");
		return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(specs.get(tab))).getContentAsIntent();
	}

	/** Signs in on the registration screen as the splash opens it; returns that screen. */
	public static RegisterActivity signIn(String user, String password, String mobile) throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class);
		in.putExtra("downloadSettings", true).putExtra("home", true).putExtra("auto_login", false);
		RegisterActivity register = open(in);
		((EditText) register.findViewById(R.id.registerUsernameEditText)).setText(user);
		((EditText) register.findViewById(R.id.registerPasswordEditText)).setText(password);
		((EditText) register.findViewById(R.id.registerMobilePhoneEditText)).setText(mobile);
		register.findViewById(R.id.registerSignInButton).performClick();
		return register;
	}

	/** Signs in as a stand-in account; returns the main tabs' intent, which registration starts. */
	public static Intent signedIn(String user) throws Exception {
		ProviderServer.Account a = ProviderServer.start().accounts.get(user);
		signIn(user, a.password, a.handphone.isEmpty() ? "6500000000" : a.handphone);
		Intent main = next();
		if (main == null || !SunnoFactory.getCallMgr().isRegister())
			throw new AssertionError(user + " did not register");
		return main;
	}

	/** Texts of the visible views, one line each; a list row's texts on one line. */
	public static String texts(View root) {
		List<String> lines = new ArrayList<>();
		collect(root, lines);
		return String.join("\n", lines);
	}

	public static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	public static String texts(Dialog d) {
		return texts(d.getWindow().getDecorView());
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			Adapter adapter = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				List<String> row = new ArrayList<>();
				collect(adapter.getView(i, null, (ViewGroup) v), row);
				out.add(String.join(" | ", row));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString().replace('\n', ' '));
		}
	}
}

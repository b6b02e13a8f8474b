// The start command, standing in for a phone: runs the app in Robolectric from its launcher activity
// against the stand-in server, signs in (-Dstart.user, -Dstart.password, -Dstart.mobile) and prints
// the text of each screen it reaches. It does the host's part only. Not part of the test run:
// mvn -B test -Dtest=StartApp
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvavan.spice.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTabHost.class)
public class StartApp {
	private static final long WAIT_MS = 40000;
	private final Application app = RuntimeEnvironment.getApplication();
	private Dialog shownDialog;

	@Test
	public void start() throws Exception {
		ProviderServer.start();
		try {
			new File("/data/data/" + app.getPackageName() + "/").mkdirs();
			shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions);
			open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			Activity register = open(next());
			if (register == null)
				return;
			((EditText) register.findViewById(R.id.registerUsernameEditText)).setText(System.getProperty("start.user", "1001"));
			((EditText) register.findViewById(R.id.registerPasswordEditText)).setText(System.getProperty("start.password", "pass1001"));
			((EditText) register.findViewById(R.id.registerMobilePhoneEditText)).setText(System.getProperty("start.mobile", "6591234567"));
			System.out.println("-- Sign In pressed");
			register.findViewById(R.id.registerSignInButton).performClick();
			Activity main = open(next());
			if (!(main instanceof TabActivity))
				return;
			// Robolectric's TabHost does not create the tab activities: start Home and the selected tab's.
			TabHost host = ((TabActivity) main).getTabHost();
			print("tabs", host);
			List<TabHost.TabSpec> specs = ReflectionHelpers.getField(Shadow.extract(host), "tabSpecs");
			open(tabIntent(specs.get(0)));
			if (host.getCurrentTab() > 0)
				open(tabIntent(specs.get(host.getCurrentTab())));
		} finally {
			ProviderServer.stop();
		}
	}

	private static Intent tabIntent(TabHost.TabSpec spec) {
		return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
	}

	private void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Thread.sleep(50);
	}

	/** The next activity the app starts, waiting for its SIP and HTTP callbacks; null after a dialog or the wait. */
	private Intent next() throws InterruptedException {
		for (long end = System.currentTimeMillis() + WAIT_MS; System.currentTimeMillis() < end; ) {
			idle();
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i != null && i.getComponent() != null)
				return i;
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d != shownDialog && d.isShowing() && !(d instanceof ProgressDialog)) {
				print("dialog", d.getWindow().getDecorView());
				return null;
			}
		}
		System.out.println("-- nothing started within " + WAIT_MS / 1000 + " s");
		return null;
	}

	private Activity open(Intent intent) throws Exception {
		if (intent == null)
			return null;
		Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		for (int i = 0; i < 10; i++)
			idle();
		print(a.getClass().getSimpleName(), a.getWindow().getDecorView());
		shownDialog = ShadowDialog.getLatestDialog();
		return a;
	}

	private static void print(String title, View root) {
		List<String> lines = new ArrayList<>();
		collect(root, lines);
		System.out.println("== " + title + " ==");
		for (String line : lines)
			System.out.println("   " + line);
	}

	/** Texts of the visible views; each list row on one line. */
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

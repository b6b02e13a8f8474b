// The start command, standing in for a phone: runs the app in Robolectric from its launcher activity
// against the stand-in server, signs in (-Dstart.user, -Dstart.password, -Dstart.mobile) and prints
// the text of each screen it reaches. It does the host's part only (Host). Not part of the test run:
// mvn -B test -Dtest=StartApp
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TabHost;

import com.alvavan.spice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void start() throws Exception {
		Host.prepare();
		try {
			open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			Activity register = open(Host.next());
			if (register == null)
				return;
			((EditText) register.findViewById(R.id.registerUsernameEditText)).setText(System.getProperty("start.user", "1001"));
			((EditText) register.findViewById(R.id.registerPasswordEditText)).setText(System.getProperty("start.password", "pass1001"));
			((EditText) register.findViewById(R.id.registerMobilePhoneEditText)).setText(System.getProperty("start.mobile", "6591234567"));
			System.out.println("-- Sign In pressed");
			register.findViewById(R.id.registerSignInButton).performClick();
			Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || failure() != null);
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started == null) {
				if (failure() != null)
					print("dialog", Host.texts(failure()));
				return;
			}
			Activity main = open(started);
			if (!(main instanceof TabActivity))
				return;
			// Robolectric's TabHost does not create the tab activities: start Home and the selected tab's.
			TabHost host = ((TabActivity) main).getTabHost();
			print("tabs", Host.texts(host));
			open(Host.tabIntent(host, 0));
			if (host.getCurrentTab() > 0)
				open(Host.tabIntent(host, host.getCurrentTab()));
		} finally {
			ProviderServer.stop();
		}
	}

	private static Dialog failure() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	private static Activity open(Intent intent) throws Exception {
		if (intent == null)
			return null;
		Activity a = Host.open(intent);
		print(a.getClass().getSimpleName(), Host.texts(a));
		return a;
	}

	private static void print(String title, String texts) {
		System.out.println("== " + title + " ==");
		System.out.println("   " + texts.replace("\n", "\n   "));
	}
}

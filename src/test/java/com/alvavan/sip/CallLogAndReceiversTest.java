/*
 * Robolectric tests of the local call log, the routing of outgoing calls into the app, and the
 * app's reaction to connectivity and phone-state broadcasts. Each test prepares a fresh
 * ProviderServer through Host and signs in account 1001 through signedIn. Calls go out through
 * intents that Host.next hands back and Host.open starts, so each step reads the intent the
 * previous one fired. dialOnPhone and phone replay system broadcasts and wait for the app's
 * receivers to handle them.
 */
package com.alvavan.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alvavan.sip.activity.AllCallsHistory;
import com.alvavan.sip.activity.CallHistory;
import com.alvavan.sip.activity.CallInterceptActivity;
import com.alvavan.sip.activity.DialerActivity;
import com.alvavan.sip.activity.Home;
import com.alvavan.sip.activity.InCallNew;
import com.alvavan.sip.activity.MakeCall;
import com.alvavan.sip.activity.MissedCallsHistory;
import com.alvavan.sip.activity.OutgoingCallsHistory;
import com.alvavan.sip.activity.SimpleDialer;
import com.alvavan.sip.activity.__Home;
import com.alvavan.sip.ua.CallState;
import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.util.CallLog;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import standin.Host;
import standin.ProviderServer;

/** The local call log, call interception, and connectivity and phone state. */
@RunWith(RobolectricTestRunner.class)
public class CallLogAndReceiversTest {
	/**
	 * One callee number shared by the tests, so routed intents and INVITEs can be checked against
	 * it.
	 */
	static final String NO = "6598765432";
	private final Application app = RuntimeEnvironment.getApplication();
	private ProviderServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.prepare();
		ProviderServer.answerDelay = 100;
	}

	/**
	 * Returns the CallMgr that SunnoFactory holds once account 1001 is signed in.
	 */
	static CallMgr signedIn() throws Exception {
		Host.signedIn("1001");
		return SunnoFactory.getCallMgr();
	}

	/** The activity the system picks for an implicit intent (a sip: call goes to MakeCall). */
	Intent resolved(Intent in) {
		// Copies the intent and pins it to the class the package manager resolves, so Host.open
		// starts the same activity the system would.
		return new Intent(in).setClassName(app, app.getPackageManager().resolveActivity(in, 0).activityInfo.name);
	}

	/** The phone dialler's ordered NEW_OUTGOING_CALL broadcast; returns the number left for the phone to dial. */
	String dialOnPhone(String number) {
		// The "unset" sentinel tells "not delivered yet" apart from a null result, because a null
		// result is itself an answer: the app took the call and the phone dials nothing.
		String[] left = { "unset" };
		// The final receiver runs after every ordered receiver, so getResultData there holds what
		// the app's receiver left of the initial number.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), null, new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				left[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		Host.waitFor(() -> !"unset".equals(left[0]));
		return left[0];
	}

	void phone(String state) {
		// This action string is the phone-state broadcast; Host.idle lets the app's receiver run
		// before the test goes on.
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
		Host.idle();
	}

	@Test
	public void localCallLog() throws Exception {
		CallLog log = signedIn().getCallLog();
		long t = System.currentTimeMillis();
		// Times are two minutes ago, one minute ago and now. missedCall takes only a time, and the
		// assertions below expect it to mark the newest incoming row as missed: the list still has
		// three rows and the first row gets the missed icon.
		log.outgoingCall(NO, t - 120000);
		log.incomingCall("6590001111", t - 60000);
		log.incomingCall("6591112222", t);
		log.missedCall(t);
		CallHistory history = Host.open(new Intent(app, CallHistory.class));
		AllCallsHistory all = Host.open(Host.tabIntent(history.getTabHost(), 0));
		ListView list = all.findViewById(R.id.call_logs);
		// Each row reads "number | date" in this format, newest first.
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy h:mm a");
		assertEquals("6591112222 | " + f.format(new Date(t)) + "\n6590001111 | " + f.format(new Date(t - 60000))
				+ "\n" + NO + " | " + f.format(new Date(t - 120000)), Host.texts(list));
		int[] icons = { R.drawable.icon_missedcall_notification, R.drawable.icon_incomingcalls, R.drawable.icon_outgoingcalls };
		for (int i = 0; i < 3; i++) {
			ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.genericListImageView);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		// Clicking position 1 redials that row's number through MakeCall's "target" extra and
		// closes the list.
		list.performItemClick(null, 1, 0);
		Intent dial = Host.next();
		assertEquals(MakeCall.class.getName(), dial.getComponent().getClassName());
		assertEquals("6590001111", dial.getStringExtra("target"));
		assertTrue(all.isFinishing());
		// Clear in each list empties that list only
		String[] left = { "6591112222\n6590001111", "6590001111", "" };
		Class<?>[] lists = { OutgoingCallsHistory.class, MissedCallsHistory.class, AllCallsHistory.class };
		for (int i = 0; i < 3; i++) {
			AllCallsHistory a = Host.open(new Intent(app, lists[i]));
			assertEquals(1, ((ListView) a.findViewById(R.id.call_logs)).getAdapter().getCount());
			shadowOf(a).clickMenuItem(R.id.menu_clear);
			assertTrue(a.isFinishing());
			AllCallsHistory rest = Host.open(new Intent(app, AllCallsHistory.class));
			// The regex strips " | date", leaving only the numbers.
			assertEquals(left[i], Host.texts(rest.findViewById(R.id.call_logs)).replaceAll(" \\|.*", ""));
		}
		// a reload on resume closes the cursor it replaces; leaving closes the last one
		ActivityController<AllCallsHistory> c = Robolectric.buildActivity(AllCallsHistory.class).create();
		// create() alone loads a cursor; resuming replaces it with a reloaded one.
		Cursor first = ((CursorAdapter) ((ListView) c.get().findViewById(R.id.call_logs)).getAdapter()).getCursor();
		Cursor last = ((CursorAdapter) ((ListView) c.start().resume().get().findViewById(R.id.call_logs)).getAdapter()).getCursor();
		assertTrue(first.isClosed());
		c.pause().stop().destroy();
		assertTrue(last.isClosed());
	}

	@Test
	public void callInterception() throws Exception {
		CallMgr mgr = signedIn();
		// a number dialled on the phone
		assertNull(dialOnPhone(NO));
		Intent route = Host.next();
		assertEquals(MakeCall.class.getName(), route.getComponent().getClassName());
		assertEquals(NO, route.getStringExtra("target"));
		assertFalse(route.getBooleanExtra("here", true));
		// a tel: call from contacts
		Activity a = Host.open(resolved(new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:%2B65%209876%205432"))));
		assertTrue(a instanceof CallInterceptActivity);
		route = Host.next();
		assertEquals("+6598765432", route.getStringExtra("target"));
		assertTrue(route.getBooleanExtra("here", false) && a.isFinishing());
		// the dialler opened here (SimpleDialer, no phone dialler installed) calls through a sip: URI
		Host.open(new Intent(app, DialerActivity.class));
		// DialerActivity only forwards to SimpleDialer here.
		SimpleDialer dialer = Host.open(Host.next());
		((EditText) dialer.findViewById(R.id.phoneEditText)).setText(NO);
		dialer.findViewById(R.id.btnCall).performClick();
		// The call button fires a sip: intent; resolving it reaches MakeCall, which opens
		// InCallNew while the INVITE goes out.
		Host.open(resolved(Host.next()));
		assertEquals(InCallNew.class.getName(), Host.next().getComponent().getClassName());
		assertTrue(Host.waitFor(() -> String.valueOf(server.lastInvite).startsWith("INVITE sip:" + NO + "@")));
		// Hanging up leaves the manager idle for the menu and mode checks that follow.
		mgr.getCall().hangup();
		// the Home menus' recent-calls row
		for (Class<?> home : new Class<?>[] { Home.class, __Home.class }) {
			Activity h = Host.open(new Intent(app, home));
			RoboMenu menu = new RoboMenu(h);
			h.onPrepareOptionsMenu(menu);
			// In both Home variants the third item is the recent-calls row, and it fires the sip:
			// intent that resolves to MakeCall.
			MenuItem recent = menu.getItem(2);
			assertEquals("Recent calls", recent.getTitle().toString());
			h.onOptionsItemSelected(recent);
			Intent call = resolved(Host.next());
			assertEquals("sip:sampleuser", call.getDataString());
			assertEquals(MakeCall.class.getName(), call.getComponent().getClassName());
		}
		// always mobile, and the call not started here: the phone dials it
		SunnoFactory.getUser().saveCallTypeMode(0, 1);
		CallIntercept.setMakeCallFromHere(false);
		// The number comes back unchanged for the phone to dial, and no activity is started.
		assertEquals(NO, dialOnPhone(NO));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void connectivityAndPhoneState() throws Exception {
		CallMgr mgr = signedIn();
		// The server's contact for 1001 is null while the account is not registered, and set once
		// it is.
		ProviderServer.Account account = server.accounts.get("1001");
		// With EXTRA_NO_CONNECTIVITY set the app unregisters; the plain broadcast that follows,
		// without that extra, makes it register again.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		assertTrue(Host.waitFor(() -> account.contact == null && !mgr.isRegister()));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Host.waitFor(() -> account.contact != null && mgr.isRegister()));
		// a GSM call answered during a VoIP call holds it; back to idle resumes it
		SunnoFactory.makeCall(app, NO, null, true);
		// Opens the call activity that makeCall asked for, then discards the next queued intent.
		Host.open(Host.next());
		Host.next();
		assertTrue(Host.waitFor(() -> mgr.getState() == CallState.UA_STATE_INCALL));
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertTrue(Host.waitFor(() -> server.calls.get(0).held && mgr.getState() == CallState.UA_STATE_HOLD));
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		assertTrue(Host.waitFor(() -> !server.calls.get(0).held && mgr.getState() == CallState.UA_STATE_INCALL));
		// Resuming brings the call screen back to the front.
		assertEquals(InCallNew.class.getName(), Host.next().getComponent().getClassName());
		mgr.getCall().hangup();
	}
}

/*
 * Robolectric tests for calling: how MakeCall routes a number by call option and mode, outgoing
 * SIP calls through the InCallNew screen and its controls, incoming calls that are answered,
 * refused or cancelled, and calls the server refuses. Helpers place calls through
 * SunnoFactory.makeCall and open the started screens. dial holds the server's monitor while it
 * builds the screens, so the call screen is up before any answer arrives. Tests check the screen
 * text, the CallMgr state and call log, and what the server recorded: the last INVITE, call
 * records, DTMF digits and response codes to incoming calls.
 */
package com.alvavan.sip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alvavan.sip.CallMgr;
import com.alvavan.sip.ua.CallState;
import com.alvavan.sip.ua.ICallListener;
import com.alvavan.sip.ua.SipExtractMessage;
import com.alvavan.sip.ua.UserAgent;
import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dratevan.sdp.SessionDescriptor;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.ProviderServer;

/** Routing, outgoing calls, in-call controls and incoming calls; MakeCall's routes and call refusals. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
	/**
	 * NO is the number dialled out; CALLER is the remote number on incoming calls.
	 */
	static final String NO = "6598765432", CALLER = "6590001111";
	private final Application app = RuntimeEnvironment.getApplication();
	private ProviderServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.prepare();
		// answerDelay is static on ProviderServer, so it is set again before every test.
		ProviderServer.answerDelay = 100;
	}

	static CallMgr signedIn(String user) throws Exception {
		Host.signedIn(user);
		return SunnoFactory.getCallMgr();
	}

	/** MakeCall as the dialer pad starts it (here) or the call interception does. */
	<T extends Activity> T route(String number, boolean here) throws Exception {
		// here is true for the dialer pad path; the routing tests pass false so that the saved
		// call option and mode decide the route.
		SunnoFactory.makeCall(app, number, null, here);
		return Host.open(Host.next());
	}

	/** Dials from the dialer pad and opens the call screen; the server, held meanwhile, answers once it is up. */
	InCallNew dial(String number) throws Exception {
		SunnoFactory.makeCall(app, number, null, true);
		Intent makeCall = Host.next();
		// Holding the server's monitor during both setups keeps the server from answering until
		// InCallNew, started by MakeCall and fetched with Host.next, is up.
		synchronized (server) {
			Robolectric.buildActivity(MakeCall.class, makeCall).setup();
			return Robolectric.buildActivity(InCallNew.class, Host.next()).setup().get();
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs the main-looper work the click queued, so its effects are visible to the
		// next check.
		Host.idle();
	}

	void phone(String state) {
		// Broadcasting PHONE_STATE stands for the phone's own call state changing, such as an
		// off-hook mobile call.
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
		Host.idle();
	}

	static String started() {
		Intent in = Host.next();
		// An explicit intent gives its class name; otherwise action and data are joined, for
		// example "android.intent.action.CALL tel:6598765432".
		return in.getComponent() != null ? in.getComponent().getClassName() : in.getAction() + " " + in.getDataString();
	}

	@Test
	public void routeCall() throws Exception {
		signedIn("1001");
		MakeCall route = route(NO, true);
		assertEquals(InCallNew.class.getName(), started());
		assertTrue(route.isFinishing());
		// lastInvite may still be null; String.valueOf turns it into "null", so the check keeps
		// waiting instead of throwing.
		assertTrue(Host.waitFor(() -> String.valueOf(server.lastInvite).startsWith("INVITE sip:" + NO + "@127.0.0.1")));
		// The call is hung up so no active call is left behind.
		SunnoFactory.getCallMgr().getCall().hangup();
	}

	@Test
	public void outgoingSipCall() throws Exception {
		CallMgr mgr = signedIn("1001");
		List<CallState> states = new CopyOnWriteArrayList<>();
		mgr.addCallListener(new ICallListener() {
			public void onCallState(CallState s) {
				// Consecutive repeats are dropped, so the list records only the changes of state.
				if (states.isEmpty() || states.get(states.size() - 1) != s)
					states.add(s);
			}

			public void onSendMediaError(String what) {
			}
		});
		InCallNew screen = dial(NO);
		// The loop polls up to 300 times at 100 ms, at most 30 seconds, for the in-call state.
		for (int i = 0; i < 300 && !states.contains(CallState.UA_STATE_INCALL); i++)
			Thread.sleep(100); // the main looper is not run meanwhile, so the states queue up as on a busy phone
		assertTrue(Host.waitFor(() -> text(screen, R.id.upperTitle).equals("In call")));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.elapsedTime).getVisibility());
		assertEquals("Time-Left: 255", text(screen, R.id.timeLeft)); // 25.50 at 0.10 a minute, drawn at Progress
		assertTrue(server.lastInvite, server.lastInvite.contains("Authorization: Digest username=\"1001\""));
		assertTrue(server.lastInvite.contains("Audio-Frames: " + SunnoFactory.getUser().getAudioFrame()));
		click(screen, R.id.endButton);
		// The wait ends when the call record has a non-negative billsec and the screen is closing.
		assertTrue(Host.waitFor(() -> server.calls.get(0).billsec >= 0 && screen.isFinishing()));
		assertEquals(NO, server.calls.get(0).callee);
		// The states must follow the full outgoing sequence, from idle back to idle.
		assertEquals(Arrays.asList(CallState.UA_STATE_IDLE, CallState.UA_STATE_OUTGOING_CALL, CallState.UA_STATE_TRYING,
				CallState.UA_STATE_PROGRESS, CallState.UA_STATE_RINGING, CallState.UA_STATE_INCALL, CallState.UA_STATE_IDLE), states);
		Cursor log = mgr.getCallLog().getOutgoingEvents(new String[] { "phone" });
		assertTrue(log.moveToFirst());
		assertEquals(NO, log.getString(0));
	}

	/** One agent calls after it listened, and again after hanging that call up. */
	@Test
	public void agentCallsAfterListeningAndAfterHangUp() throws Exception {
		// A second UserAgent with id 99 is built on the call manager's sip_provider, read by
		// reflection.
		UserAgent ua = new UserAgent(99, ReflectionHelpers.getField(signedIn("1001"), "sip_provider"), SunnoFactory.getUser(), null);
		ua.listen();
		for (int n = 1; n <= 2; n++) {
			assertTrue(ua.call(app, NO, null));
			assertTrue(Host.waitFor(() -> ReflectionHelpers.getField(ua, "call_state") == CallState.UA_STATE_INCALL));
			ua.hangup();
			// n is copied into a final local so the lambda can use it; each round adds one call
			// record.
			int calls = n;
			assertTrue(Host.waitFor(() -> server.calls.size() == calls && server.calls.get(calls - 1).billsec >= 0));
		}
	}

	/** The attributes the answer takes over from an offer belong to the whole payload number. */
	@Test
	public void payloadAttributesOfTheWholePayloadNumber() {
		SessionDescriptor sdp = new SessionDescriptor("v=0\r\no=1002 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
				+ "m=audio 4000 RTP/AVP 101 10\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=rtpmap:10 L16/44100/2\r\n");
		assertEquals(Arrays.asList("rtpmap:10 L16/44100/2"), SipExtractMessage.getPayloadAttributes(10, sdp));
	}

	@Test
	public void inCallControls() throws Exception {
		signedIn("1001");
		InCallNew screen = dial(NO);
		assertTrue(Host.waitFor(() -> text(screen, R.id.upperTitle).equals("In call")));
		click(screen, R.id.holdButton);
		assertTrue(Host.waitFor(() -> server.calls.get(0).held && text(screen, R.id.upperTitle).equals("On hold")));
		click(screen, R.id.holdButton);
		assertTrue(Host.waitFor(() -> !server.calls.get(0).held && text(screen, R.id.upperTitle).equals("In call")));
		click(screen, R.id.muteButton);
		assertTrue(((CompoundButton) screen.findViewById(R.id.muteButton)).isChecked());
		click(screen, R.id.speakerButton);
		assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		click(screen, R.id.dialpadButton);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.dtmf_dialer).getVisibility());
		click(screen, R.id.one);
		click(screen, R.id.pound);
		// The digits "1" then "#" must reach the server in order as "1#".
		assertTrue(Host.waitFor(() -> server.dtmf.toString().equals("1#")));
		assertEquals("1#", text(screen, R.id.dtmfDialerField));
		click(screen, R.id.endButton);
		assertTrue(Host.waitFor(screen::isFinishing));
	}

	/** Without a call manager the call screen just closes; rebuilt mid-call, the old one lets go of its lock and listener. */
	@Test
	public void callScreenWithoutManagerOrRecreated() throws Exception {
		// Before any sign-in there is no call manager, so the screen closes and sends the user to
		// DialerPadActivity.
		assertTrue(Robolectric.buildActivity(InCallNew.class).create().get().isFinishing());
		assertEquals(DialerPadActivity.class.getName(), started());
		CallMgr mgr = signedIn("1001");
		SunnoFactory.makeCall(app, NO, null, true);
		Robolectric.buildActivity(MakeCall.class, Host.next()).setup();
		ActivityController<InCallNew> screen = Robolectric.buildActivity(InCallNew.class, Host.next()).setup();
		InCallNew old = screen.get();
		// The wake lock the screen took must be released, and the old screen removed from the
		// listeners, when the screen is recreated.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		screen.recreate();
		assertFalse(lock.isHeld());
		assertFalse(ReflectionHelpers.<Set<?>>getField(mgr, "callListeners").contains(old));
		mgr.getCall().hangup();
	}

	@Test
	public void incomingCallAnswered() throws Exception {
		signedIn("1001");
		// The call offers payloads 18 and 0.
		ProviderServer.Incoming in = server.incomingCall("1001", CALLER, "18 0");
		InCallNew screen = Host.open(Host.next());
		assertEquals("Incoming call", text(screen, R.id.upperTitle));
		assertEquals(CALLER, text(screen, R.id.name));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.incomingCallControls).getVisibility());
		assertTrue(Host.waitFor(() -> in.codes.contains(180)));
		click(screen, R.id.answerButton);
		assertTrue(Host.waitFor(() -> in.code() == 200 && text(screen, R.id.upperTitle).equals("In call")));
		// The answer keeps only payload 18 of the offered "18 0".
		assertTrue(in.answerSdp, in.answerSdp.contains("m=audio") && in.answerSdp.contains("RTP/AVP 18\r\n"));
		in.bye();
		assertTrue(Host.waitFor(screen::isFinishing));
	}

	// ---- incoming calls refused ----

	int ring(String payloads) {
		ProviderServer.Incoming in = server.incomingCall("1001", CALLER, payloads);
		// The wait is for a final refusal code of 300 or above; the code is returned even if the
		// wait timed out.
		Host.waitFor(() -> in.code() >= 300);
		return in.code();
	}

	@Test
	public void incomingRejectedUnmatchedOrBusy() throws Exception {
		signedIn("1001");
		ProviderServer.Incoming in = server.incomingCall("1001", CALLER, "18 0");
		click(Host.open(Host.next()), R.id.rejectButton);
		// Rejecting an incoming call answers it with 603.
		assertTrue(Host.waitFor(() -> in.code() == 603));
		assertEquals(488, ring("8")); // PCMA only: no common codec
		// While the phone's own line is off hook, a new incoming call is refused with 486; the
		// state is set back to idle afterwards.
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertEquals(486, ring("18 0"));
		phone(TelephonyManager.EXTRA_STATE_IDLE);
	}

	@Test
	public void incomingCancelLogsMissedCall() throws Exception {
		CallMgr mgr = signedIn("1001");
		ProviderServer.Incoming in = server.incomingCall("1001", CALLER, "18 0");
		assertTrue(Host.waitFor(() -> in.codes.contains(180)));
		in.cancel();
		// A cancelled call gets 487, the manager goes back to idle and the caller is logged as a
		// missed call.
		assertTrue(Host.waitFor(() -> in.code() == 487 && mgr.isIdle()));
		Cursor log = mgr.getCallLog().getMissedEvents(new String[] { "phone" });
		assertTrue(log.moveToFirst());
		assertEquals(CALLER, log.getString(0));
	}

	// ---- MakeCall routes by call option and mode ----

	@Test
	public void routeWithoutUserCloses() throws Exception {
		MakeCall route = route(NO, true);
		// With no one signed in, MakeCall closes without starting any screen.
		assertTrue(route.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void routePstnModeDialsMobile() throws Exception {
		CallMgr mgr = signedIn("1001");
		SunnoFactory.getUser().saveCallTypeMode(0, 1); // Voip, always mobile
		MakeCall route = route(NO, false);
		assertEquals(Intent.ACTION_CALL + " tel:" + NO, started());
		assertTrue(Host.waitFor(route::isFinishing));
		// The mobile route leaves the SIP side idle.
		assertTrue(mgr.isIdle());
	}

	@Test
	public void routeSipModeWithCallbackOption() throws Exception {
		signedIn("1001");
		SunnoFactory.getUser().saveCallTypeMode(1, 0); // Callback, always VoIP
		MakeCall route = route(NO, false);
		Intent callback = Host.next();
		assertEquals(CallBack.class.getName(), callback.getComponent().getClassName());
		assertEquals(NO, callback.getStringExtra("target"));
		assertTrue(route.isFinishing());
	}

	@Test
	public void routeAskModeOffersChoice() throws Exception {
		signedIn("1001");
		SunnoFactory.getUser().saveCallTypeMode(0, 2); // Voip, ask every time
		route(NO, false);
		AlertDialog ask = (AlertDialog) Host.dialog();
		assertEquals("Call options\nUse my call setting\nMobile call", Host.texts(ask));
		// Item 1 is "Mobile call", which dials the number through the phone.
		shadowOf(ask).clickOnItem(1);
		assertEquals(Intent.ACTION_CALL + " tel:" + NO, started());
	}

	@Test
	public void routeWhileBusyAlerts() throws Exception {
		signedIn("1001");
		route(NO, true);
		// The call screen intent of the first call is taken off the queue, so the next route finds
		// a call already active.
		Host.next();
		MakeCall second = route(CALLER, true);
		assertTrue(Host.texts(Host.dialog()).contains("Cannot make call, another call is active"));
		// Refused for being busy, the second MakeCall shows its alert and stays open.
		assertFalse(second.isFinishing());
		SunnoFactory.getCallMgr().getCall().hangup();
	}

	// ---- call refusals ----

	@Test
	public void refusedCallShowsReasonAndCloses() throws Exception {
		signedIn("1001");
		server.accounts.remove("1001"); // the server refuses with cause 8251
		InCallNew screen = dial(NO);
		// The refusal reason is shown as the title before the screen closes.
		assertTrue(Host.waitFor(() -> text(screen, R.id.upperTitle).equals("Unknown user")));
		assertTrue(Host.waitFor(screen::isFinishing));
	}

	@Test
	public void refusedForBalanceOffersTopUp() throws Exception {
		signedIn("1002");
		// User 1002's call is refused for balance, and an alert offers a top-up.
		InCallNew screen = dial(NO);
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& Host.texts(ShadowDialog.getLatestDialog()).contains("Your balance is too low")));
		assertEquals("Insufficient balance", text(screen, R.id.upperTitle));
		Dialog topUp = ShadowDialog.getLatestDialog();
		((AlertDialog) topUp).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the top-up opens Recharge, and the call screen then closes.
		assertEquals(Recharge.class.getName(), started());
		assertTrue(Host.waitFor(screen::isFinishing));
	}
}

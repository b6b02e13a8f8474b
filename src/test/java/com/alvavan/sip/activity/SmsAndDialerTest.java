/*
 * Robolectric tests of the SMS screen and the dialer pad for signed-in users. Each test starts
 * from a fresh server via `Host.prepare`, reaches screens through `AccountServicesTest`'s tab and
 * row helpers, and reads alerts with its `alert` helper. The SMS tests cover sending to several
 * numbers, a server that stops answering, a server that challenges each message, and the checks
 * for mobile verification and balance. The dialer test drives the keypad and its call, contact,
 * add and history buttons.
 */
package com.alvavan.sip.activity;

import static com.alvavan.sip.activity.AccountServicesTest.alert;
import static com.alvavan.sip.activity.AccountServicesTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Contacts;
import android.widget.EditText;

import com.alvavan.sip.ua.ISMSAgentListener;
import com.alvavan.sip.ua.SMSAgent;
import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dratevan.sip.message.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class SmsAndDialerTest {
	private ProviderServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.prepare();
	}

	/**
	 * Checks that the next started intent targets `c` and returns its "target" extra (null when
	 * absent). Callers can therefore check the screen and the number it was handed in one step.
	 */
	private static String started(Class<?> c) {
		Intent in = Host.next();
		assertEquals(c.getName(), in.getComponent().getClassName());
		return in.getStringExtra("target");
	}

	@Test
	public void sendSms() throws Exception {
		Activity sms = AccountServicesTest.open(AccountServicesTest.tab("1001", 0), R.id.homeListView, "Send SMS");
		type(sms, R.id.to, "6591111111");
		sms.findViewById(R.id.add_button).performClick();
		Intent pick = Host.next();
		assertEquals(GetContact.class.getName(), pick.getComponent().getClassName());
		// Simulates the contact picker returning a number. The SMS screen appends it after the
		// typed number with a comma and no space.
		shadowOf(sms).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("target", "6592222222"));
		assertEquals("6591111111,6592222222", ((EditText) sms.findViewById(R.id.to)).getText().toString());
		// Retyped with a space after the comma, so the server's "Receiver:" lines show that each
		// number is sent separately with no leading space.
		type(sms, R.id.to, "6591111111, 6592222222"); // typed with a space after the comma
		type(sms, R.id.message, "hello there");
		sms.findViewById(R.id.send_button).performClick();
		alert("sms status\n6591111111 :Sent 6592222222 :Sent");
		// `pd` is the screen's private progress dialog, read by reflection. It must be closed once
		// the status alert appears.
		assertFalse(ReflectionHelpers.<Dialog>getField(sms, "pd").isShowing());
		String bodies = String.join("", server.messages);
		// One server message per recipient. The text arrives form-encoded, so the space in "hello
		// there" becomes "+".
		assertEquals(2, server.messages.size());
		assertTrue(bodies, bodies.contains("Receiver:6591111111\nSmsText:hello+there\n")
				&& bodies.contains("Receiver:6592222222\nSmsText:hello+there\n"));
	}

	/** The server stops answering after sign-in: the timeout marks the number Failed and closes the wait. */
	@Test
	public void smsTimeoutMarksTheNumberFailed() throws Exception {
		Activity sms = AccountServicesTest.open(AccountServicesTest.tab("1003", 0), R.id.homeListView, "Send SMS");
		// Stopped only after the screen opened, because reaching it needed a working sign-in. The
		// send itself then times out.
		ProviderServer.stop();
		type(sms, R.id.to, "6584420011");
		type(sms, R.id.message, "hello");
		sms.findViewById(R.id.send_button).performClick();
		alert("sms status\n6584420011 :Failed");
		assertFalse(ReflectionHelpers.<Dialog>getField(sms, "pd").isShowing());
	}

	/** The server challenges every MESSAGE; one agent answers the challenge for each of its messages. */
	@Test
	public void oneAgentAuthenticatesEachMessage() throws Exception {
		Host.signedIn("1001");
		// Set after sign-in, so only the MESSAGE requests sent below meet the challenge.
		ProviderServer.challengeMessages = true;
		// Listener callbacks arrive on another thread, so a copy-on-write list lets the test read
		// results while the callbacks append.
		List<String> results = new CopyOnWriteArrayList<>();
		// The agent is built on the call manager's private `sip_provider`, read by reflection, so
		// it sends through the signed-in stack. A failure would be recorded as "number code".
		SMSAgent agent = new SMSAgent(ReflectionHelpers.getField(SunnoFactory.getCallMgr(), "sip_provider"), SunnoFactory.getUser(),
				new ISMSAgentListener() {
					public void onSMSSuccess(String to, Message resp) { results.add(to + " sent"); }
					public void onSMSFailure(String to, int code, Message resp) { results.add(to + " " + code); }
				});
		// Each message waits for its own result before the next is sent. For example, n = 3 waits
		// for three results and expects element 2 to be "6591111113 sent", so a challenge answered
		// only once would fail on the second message.
		for (int n = 1; n <= 4; n++) {
			agent.sendSMS("", "659111111" + n, null, "hi");
			// An effectively final copy of `n` for the lambda.
			int sent = n;
			assertTrue(Host.waitFor(() -> results.size() == sent));
			assertEquals("659111111" + n + " sent", results.get(n - 1));
		}
	}

	@Test
	public void dialerPad() throws Exception {
		Activity early = Host.open(new Intent(RuntimeEnvironment.getApplication(), DialerPadActivity.class));
		assertFalse(Host.texts(early).contains("Balance")); // opened before sign-in: no user yet
		Activity pad = AccountServicesTest.tab("1001", 1);
		EditText number = pad.findViewById(R.id.Number);
		assertTrue(Host.texts(pad).contains("Balance: 25.50"));
		pad.findViewById(R.id.CALLButton).performClick();
		// An empty number only shows a toast. The assertion that follows checks that no activity
		// was started.
		assertEquals("Please enter or select a number.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		for (int id : new int[] { R.id.Button01, R.id.Button02, R.id.ButtonStar, R.id.ButtonPound, R.id.Button09 })
			pad.findViewById(id).performClick();
		// The digit keys type "12*#9", and a long press on 0 appends "+". Then a short press on
		// Del removes one character and a long press clears the field.
		pad.findViewById(R.id.Button00).performLongClick();
		assertEquals("12*#9+", number.getText().toString());
		pad.findViewById(R.id.ButtonDel).performClick();
		assertEquals("12*#9", number.getText().toString());
		pad.findViewById(R.id.ButtonDel).performLongClick();
		assertEquals("", number.getText().toString());
		pad.findViewById(R.id.Contacts).performClick();
		Intent pick = Host.next();
		assertEquals(GetContact2.class.getName(), pick.getComponent().getClassName());
		// The number returned by the contact picker fills the field. The call button then hands it
		// to `MakeCall` as "target".
		shadowOf(pad).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("target", "6598765432"));
		pad.findViewById(R.id.CALLButton).performClick();
		assertEquals("6598765432", started(MakeCall.class));
		pad.findViewById(R.id.ADDCONTACTButton).performClick();
		Intent insert = Host.next();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("6598765432", insert.getStringExtra(Contacts.Intents.Insert.PHONE));
		pad.findViewById(R.id.CALLHISTORYButton).performClick();
		started(AllCallsHistory.class);
	}

	/** 1002 has no verified handphone and no credit: SMS asks to verify, then to top up. */
	@Test
	public void smsCheckMobileAlertsAndTopUp() throws Exception {
		Activity home = AccountServicesTest.tab("1002", 0);
		AccountServicesTest.click(home, R.id.homeListView, "Send SMS");
		// 1002's Send SMS row raises the verification alert first. Its positive button opens a
		// page that must identify the user and the sign-in-wap type.
		alert("Your mobile number is not verified yet").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(AccountServicesTest.browse(Host.next()).contains("Signed in as 1002 (sign-in-wap)"));

		// Opening SMS directly with a SENDTO intent reaches the field checks. Empty fields are
		// refused in order: number, then message.
		Intent in = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:")).setClass(home, SMS.class);
		Activity sms = Host.open(in);
		sms.findViewById(R.id.send_button).performClick();
		alert("Please provide number.");
		type(sms, R.id.to, "6591111111");
		sms.findViewById(R.id.send_button).performClick();
		alert("Please provide message.");
		type(sms, R.id.message, "hi");
		sms.findViewById(R.id.send_button).performClick();
		// With no credit, the last alert's positive button leads to `Recharge`.
		alert("Your balance is too low").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(1, server.messages.size());
		started(Recharge.class);
	}
}

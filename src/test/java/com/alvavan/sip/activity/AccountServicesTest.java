/*
 * Robolectric tests that drive the account screens (call logs, transaction history, call
 * forwarding, callback, fund transfer, recharge and calling plans) against a ProviderServer that
 * Host.prepare sets up before each test. The static helpers sign in, open a main-screen tab, tap
 * list rows by their text, fill fields and wait for alert dialogs. Each test then checks both what
 * the screen shows and the account state the server recorded. Some tests stop the server to reach
 * the failure paths.
 */
package com.alvavan.sip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alvavan.spice.R;
import com.alvavan.spice.SettingsServer;
import com.alvavan.spice.SunnoFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.Host;
import standin.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {
	private ProviderServer server;

	@Before
	public void setUp() throws Exception {
		// A fresh server per test gives known balances: 1001 starts at 25.50 and 1003 at 10.00,
		// which the transfer, recharge and validation tests rely on.
		server = Host.prepare();
	}

	/** Signs in and opens a tab of the main screen: 0 Home, 1 Dialer, 2 More. */
	static Activity tab(String user, int tab) throws Exception {
		com.alvavan.spice.Sunno main = Host.open(Host.signedIn(user));
		return Host.open(Host.tabIntent(main.getTabHost(), tab));
	}

	/** Taps the list row whose text starts with label. */
	static void click(Activity a, int list, String label) {
		// Each row is built with getView(i, null, lv), so rows that have not been laid out can
		// still be matched; the first row whose text starts with label wins.
		ListView lv = a.findViewById(list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			if (Host.texts(v).startsWith(label)) {
				lv.performItemClick(v, i, i);
				return;
			}
		}
		// An unmatched label fails the test here instead of letting it carry on without the tap.
		throw new AssertionError("no row " + label);
	}

	/** Taps a row and opens the screen it starts. */
	static <T extends Activity> T open(Activity a, int list, String label) throws Exception {
		click(a, list, label);
		// Host.next returns the intent the tap started, which is then launched as the next screen.
		return Host.open(Host.next());
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Waits for a showing dialog (not a progress dialog) holding text; returns it. */
	static AlertDialog alert(String text) {
		Host.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Progress dialogs are skipped because one may be the latest dialog while a request is
			// still running.
			return d != null && d.isShowing() && !(d instanceof ProgressDialog) && Host.texts(d).contains(text);
		});
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The result of waitFor is not checked, so this assertion is what fails on a timeout, with
		// the dialog's text as its message.
		assertTrue(Host.texts(d), d.isShowing() && Host.texts(d).contains(text));
		return d;
	}

	/** Opens an auto sign-in link as the browser would and returns the page. */
	static String browse(Intent view) throws Exception {
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Only links to the autosignin path of the local server on port 8780 are accepted before
		// the page is fetched.
		assertTrue(view.getDataString(), view.getDataString().startsWith("http://127.0.0.1:8780/autosignin?"));
		try (InputStream in = new URL(view.getDataString()).openStream()) {
			return new String(in.readAllBytes());
		}
	}

	@Test
	public void serverCallLogs() throws Exception {
		// CallRecord's constructor is invoked by reflection with the caller and callee numbers.
		ProviderServer.CallRecord r = ReflectionHelpers.callConstructor(ProviderServer.CallRecord.class,
				ClassParameter.from(String.class, "1001"), ClassParameter.from(String.class, "6590001111"));
		r.billsec = 65;
		r.salecost = 0.2;
		server.calls.add(r);
		Activity logs = open(tab("1001", 0), R.id.homeListView, "View Call Logs");
		String rows = Host.texts(logs);
		// A 65-second record costing 0.2 is expected to show as "6590001111 | 65secs" with the
		// cost at two decimals, " 0.20".
		assertTrue(rows, rows.contains("6590001111 | 65secs") && rows.contains(" 0.20"));
		// Tapping a log row starts MakeCall with the row's number in the "target" extra.
		click(logs, R.id.listview_history, "6590001111");
		Intent call = Host.next();
		assertEquals(MakeCall.class.getName(), call.getComponent().getClassName());
		assertEquals("6590001111", call.getStringExtra("target"));
	}

	/** The call logs download off the main thread: the screen is up while the server is still busy. */
	@Test
	public void callLogsDownloadOffTheMainThread() throws Exception {
		Host.signedIn("1001");
		CountDownLatch held = new CountDownLatch(1), shown = new CountDownLatch(1);
		// This thread holds the server's monitor to keep the server busy until shown is counted
		// down; the 20-second bound releases it if the test fails before then.
		new Thread(() -> {
			synchronized (server) {
				held.countDown();
				try {
					shown.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		}).start();
		// Waiting until the lock is held makes sure the screen starts while the server is busy;
		// otherwise the download could finish first.
		held.await();
		ListView list = Robolectric.buildActivity(TransactionHistory2.class).setup().get().findViewById(R.id.listview_history);
		// setup returned while no data could arrive yet, so the list has no adapter; had the
		// download run on the main thread, setup would have blocked.
		assertNull(list.getAdapter());
		shown.countDown();
		assertTrue(Host.waitFor(() -> list.getAdapter() != null));
	}

	@Test
	public void transactionHistory() throws Exception {
		// The account's private history list is reached by reflection; entries are stored as
		// "label|detail".
		List<String> history = ReflectionHelpers.getField(server.accounts.get("1001"), "history");
		history.add("Call to 6590001111|65 secs USD 0.20");
		history.add("Recharge|USD 10.00");
		Activity t = open(tab("1001", 2), R.id.listview_settings, "Transaction History");
		assertTrue(Host.waitFor(() -> Host.texts(t).contains("Recharge | USD 10.00")));
		// Each stored "|" is shown as " | ", and rows are joined by a newline.
		assertEquals("Call to 6590001111 | 65 secs USD 0.20\nRecharge | USD 10.00", Host.texts(t.findViewById(R.id.listview_history)));
		ProviderServer.stop(); // a failed download closes the screen
		// With the server stopped, a fresh TransactionHistory screen must finish by itself once
		// its download fails.
		Activity failed = Host.open(new Intent(t, TransactionHistory.class));
		assertTrue(Host.waitFor(failed::isFinishing));
	}

	@Test
	public void callForwarding() throws Exception {
		Activity home = tab("1001", 0);
		CallForward cf = open(home, R.id.homeListView, "Set Call Forwarding");
		((CheckBox) cf.findViewById(R.id.forwardCheckBox)).setChecked(true);
		type(cf, R.id.txtFwdNo, "6590002222");
		type(cf, R.id.txtFwdTimeout, "20");
		cf.findViewById(R.id.btnSave).performClick();
		alert("Set Call Forward").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the confirmed request reach the server before its account is checked.
		Host.idle();
		ProviderServer.Account a = server.accounts.get("1001");
		assertEquals("6590002222", a.forwardNo);
		assertEquals(20, a.forwardTimeout);
		assertTrue(cf.isFinishing());
		// The local user's timeout updates asynchronously and is read back as the string "20".
		assertTrue(Host.waitFor(() -> "20".equals(SunnoFactory.getUser().getForwardTimeout())));
		// The home row now reads "Call Forwarding On", so the list reflects the saved state.
		CallForward again = open(home, R.id.homeListView, "Call Forwarding On");
		again.findViewById(R.id.btnSave).performClick(); // unchanged: nothing sent
		assertTrue(again.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** An answer without the nonce, then one without the status, closes the screen as a connection error does. */
	@Test
	public void callForwardAnswerWithoutItsMarkerCloses() throws Exception {
		Activity home = tab("1001", 0);
		// Per the method comment, the first URL answers without the nonce and the second without
		// the status; each round must close the screen.
		for (String url : new String[] { "8780/callforward/random", "8780/callforward/set" }) {
			// The settings are rebuilt around url and processed again before each round, so the
			// screen opened next uses them.
			MoreMenuTest.settings(url, "8780/home");
			SettingsServer.getInstance().processSettings(home, false);
			SunnoFactory.getUser().getUrl().dssConfiguration();
			CallForward cf = open(home, R.id.homeListView, "Set Call Forwarding");
			((CheckBox) cf.findViewById(R.id.forwardCheckBox)).setChecked(true);
			type(cf, R.id.txtFwdNo, "6590002222");
			cf.findViewById(R.id.btnSave).performClick();
			assertTrue(url, Host.waitFor(cf::isFinishing));
		}
	}

	@Test
	public void callback() throws Exception {
		Host.signedIn("1001");
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CallBack.class).putExtra("target", "6590001111");
		CallBack ok = Host.open(in);
		assertTrue(Host.waitFor(ok::isFinishing));
		ProviderServer.stop();
		// The same intent is reused with the server stopped; this time an alert shows and the
		// screen stays open.
		CallBack failed = Host.open(in);
		alert("Callback failed\nConnection error");
		assertTrue(!failed.isFinishing());
	}

	@Test
	public void fundTransfer() throws Exception {
		Activity ft = open(tab("1001", 2), R.id.listview_settings, "Fund Transfer");
		type(ft, R.id.accountEditText, "1003");
		type(ft, R.id.amountEditText, "5");
		ft.findViewById(R.id.btnTransferToAc).performClick();
		alert("Transferred USD 5.00 to 1003");
		// 1001 goes from 25.50 to 20.50 and 1003 from 10.00 to 15.00.
		assertEquals(20.50, server.accounts.get("1001").balance, 0.001);
		assertEquals(15.00, server.accounts.get("1003").balance, 0.001);
	}

	@Test
	public void recharge() throws Exception {
		Activity more = tab("1001", 2);
		Activity r = open(more, R.id.listview_settings, "Recharge");
		type(r, R.id.codeEditText, "123456");
		r.findViewById(R.id.btnRecharge).performClick();
		// The unknown code 123456 is refused, and confirming the alert closes the screen.
		alert("Voucher not paid").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(r.isFinishing());
		ProviderServer.addVoucher("654321", 10);
		r = open(more, R.id.listview_settings, "Recharge");
		type(r, R.id.codeEditText, "654321");
		r.findViewById(R.id.btnRecharge).performClick();
		alert("Recharged USD 10.00");
		// The voucher worth 10 takes 1001 from 25.50 to 35.50.
		assertEquals(35.50, server.accounts.get("1001").balance, 0.001);
	}

	@Test
	public void callingPlansAutoSignIn() throws Exception {
		Activity plans = open(tab("1001", 2), R.id.listview_settings, "Calling Plans");
		click(plans, R.id.listview_settings, "Prepaid");
		// Tapping "Prepaid" starts a browser VIEW intent; the page it loads names the signed-in
		// user and the plan page.
		assertTrue(browse(Host.next()).contains("Signed in as 1001 (prepaid-info-wap)"));
	}

	@Test
	public void fieldValidationAlerts() throws Exception {
		Activity home = tab("1001", 0);
		CallForward cf = open(home, R.id.homeListView, "Set Call Forwarding");
		((CheckBox) cf.findViewById(R.id.forwardCheckBox)).setChecked(true);
		cf.findViewById(R.id.btnSave).performClick();
		alert("Please provide number.");
		type(cf, R.id.txtFwdNo, "6590002222");
		type(cf, R.id.txtFwdTimeout, "");
		cf.findViewById(R.id.btnSave).performClick();
		alert("Please provide timeout.");

		Activity ft = Host.open(new Intent(home, FundTransfer.class));
		ft.findViewById(R.id.btnTransferToAc).performClick();
		alert("Please enter account to transfer credit.");
		type(ft, R.id.accountEditText, "1003");
		ft.findViewById(R.id.btnTransferToAc).performClick();
		alert("Please enter amount to transfer credit.");
		// An amount of 1000, against a balance of 25.50, is refused with "Invalid amount".
		type(ft, R.id.amountEditText, "1000");
		ft.findViewById(R.id.btnTransferToAc).performClick();
		alert("Invalid amount");

		Activity r = Host.open(new Intent(home, Recharge.class));
		r.findViewById(R.id.btnRecharge).performClick();
		alert("Please enter recharge code.");
		// None of the refused forms reached the server: the forward number is still empty and the
		// balance is untouched.
		assertEquals("", server.accounts.get("1001").forwardNo);
		assertEquals(25.50, server.accounts.get("1001").balance, 0.001);
	}

	@Test
	public void transferAndRechargeFailWhenTheServerDoesNotAnswer() throws Exception {
		Activity home = tab("1001", 0);
		// The server is stopped before both screens open, so each request fails and shows its own
		// failure alert.
		ProviderServer.stop();
		Activity ft = Host.open(new Intent(home, FundTransfer.class));
		type(ft, R.id.accountEditText, "1003");
		type(ft, R.id.amountEditText, "5");
		ft.findViewById(R.id.btnTransferToAc).performClick();
		alert("transfer failed");
		Activity r = Host.open(new Intent(home, Recharge.class));
		type(r, R.id.codeEditText, "654321");
		r.findViewById(R.id.btnRecharge).performClick();
		alert("recharge failed");
	}
}

/*
 * Drives client transactions through a real SipProvider against a UDP socket on loopback that
 * plays the SIP peer. setUp shrinks the stack's retransmission and transaction timers so that a
 * timeout comes within about a second, and it puts a bare User into the SunnoFactory singleton.
 * The listener pushes each transaction callback onto a queue, which the tests drain in order with
 * next(). answer() reads requests off the peer socket and sends one back as a response.
 */
package org.dratevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alvavan.sip.User;
import com.alvavan.sip.ua.SipFormMessage;
import com.alvavan.spice.SunnoFactory;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.message.MessageFactory;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipStack;
import org.dratevan.sip.transaction.TransactionClient;
import org.dratevan.sip.transaction.TransactionClientListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Client transactions against a UDP peer on 127.0.0.1. The providers are not halted: closing the
 * app's tunnel socket logs through android.util.Log, which plain JUnit cannot run.
 */
public class TransactionClientTest {
	private DatagramSocket peer;
	private SipProvider sp;
	/**
	 * Each entry is {kind, message}; the message is null for a timeout.
	 */
	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
	private final TransactionClientListener rec = new TransactionClientListener() {
		public void onTransProvisionalResponse(TransactionClient t, Message m) { events.add(new Object[] { "1xx", m }); }
		public void onTransSuccessResponse(TransactionClient t, Message m) { events.add(new Object[] { "2xx", m }); }
		public void onTransFailureResponse(TransactionClient t, Message m) { events.add(new Object[] { "failure", m }); }
		public void onTransTimeout(TransactionClient t) { events.add(new Object[] { "timeout", null }); }
	};

	@Before
	public void setUp() throws Exception {
		// SipFactory asks SunnoFactory's user about the tunnel: give it a bare User (no tunnel).
		Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
		Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		// allocateInstance creates the User without running a constructor, so all its fields keep
		// their default values.
		Object user = unsafeClass.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), User.class);
		Field f = SunnoFactory.class.getDeclaredField("user");
		f.setAccessible(true);
		// The factory's private user field is replaced by reflection on the singleton.
		f.set(SunnoFactory.getInstance(), user);
		// These timers are static, so they hold for every provider created afterwards, including
		// those in later tests in the same JVM.
		SipStack.retransmission_timeout = 100;
		SipStack.max_retransmission_timeout = 400;
		SipStack.transaction_timeout = 1000;
		// Port 0 lets the system pick a free port, and the tests put that port into the request
		// URIs.
		peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		peer.setSoTimeout(2000);
		sp = new SipProvider("127.0.0.1", 0);
	}

	@After
	public void tearDown() {
		peer.close();
	}

	private DatagramPacket receive() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
		peer.receive(p);
		return p;
	}

	/** The next request whose CSeq is cseq (earlier retransmissions are skipped); answered with status. */
	private Message answer(String cseq, String status, String headers) throws Exception {
		Message req;
		DatagramPacket p;
		do {
			p = receive();
			req = new Message(p.getData(), 0, p.getLength());
		} while (!req.getHeader("CSeq").getValue().equals(cseq));
		String r = req.toString();
		// The response reuses the request's headers, with the first line swapped for a status
		// line. Extra headers go in before Content-Length: 0, so this works only for bodyless
		// requests that print that exact header.
		r = "SIP/2.0 " + status + "\r\n" + r.substring(r.indexOf("\r\n") + 2).replaceFirst("Content-Length: 0", headers + "Content-Length: 0");
		peer.send(new DatagramPacket(r.getBytes(), r.length(), p.getSocketAddress()));
		return req;
	}

	private Message next(String kind) throws InterruptedException {
		// Waits up to 3 seconds; if no event comes, the failure message names the expected kind.
		Object[] e = events.poll(3, TimeUnit.SECONDS);
		assertNotNull("no " + kind, e);
		assertEquals(kind, e[0]);
		return (Message) e[1];
	}

	@Test
	public void registerWithDigest401Then200() throws Exception {
		NameAddress na = new NameAddress("sip:1001@127.0.0.1:" + peer.getLocalPort());
		Message reg = MessageFactory.createRegisterRequest(sp, na, na, na);
		SipFormMessage.setExpiresHeader(reg, 60);
		new TransactionClient(sp, reg, rec).request();
		Message first = answer("1 REGISTER", "401 Unauthorized", "WWW-Authenticate: Digest realm=\"spice\", nonce=\"4f1d\", qop=\"auth\"\r\n");
		// The REGISTER request URI is the registrar address, which is the To URI without its user
		// part.
		assertEquals("sip:127.0.0.1:" + peer.getLocalPort(), first.getRequestLine().getAddress().toString());
		// The 401 arrives as a failure callback that carries the challenge used below.
		Message challenge = next("failure");
		// Called before the credentials are added, this makes the retry a new transaction; the
		// test then expects CSeq 2 and a different branch.
		SipFormMessage.updateForNextTransaction(reg);
		assertTrue(SipFormMessage.generateRequestWithWwwAuthorizationheader(challenge, reg, "1001", "pass1001"));
		new TransactionClient(sp, reg, rec).request();
		Message second = answer("2 REGISTER", "200 OK", "");
		String auth = second.getHeader("Authorization").getValue();
		assertTrue(auth, auth.startsWith("Digest username=\"1001\", realm=\"spice\", nonce=\"4f1d\"") && auth.contains("qop=auth"));
		assertTrue(!first.getViaHeader().getBranch().equals(second.getViaHeader().getBranch()));
		// The 200 echoes the request headers, so its Expires of 60 comes from setExpiresHeader.
		assertEquals(60, next("2xx").getExpiresHeader().getDeltaSeconds());
	}

	@Test
	public void retransmitsThenTimesOut() throws Exception {
		NameAddress to = new NameAddress("sip:1002@127.0.0.1:" + peer.getLocalPort());
		Message msg = MessageFactory.createMessageRequest(sp, to, to, to, null, "text/plain", "hi");
		new TransactionClient(sp, msg, rec).request();
		// sent at 0, then after 100, 200, 400, 400 ms ... until the 1000 ms timeout
		int sent = 0;
		long start = System.currentTimeMillis();
		// The loop ends after 500 ms without a packet. The longest retransmit gap is 400 ms, so
		// that much silence means the transaction has stopped sending.
		peer.setSoTimeout(500);
		try {
			while (true) {
				DatagramPacket p = receive();
				// Every packet must carry the original branch, so each one is a retransmission
				// rather than a new transaction.
				assertEquals(msg.getViaHeader().getBranch(), new Message(p.getData(), 0, p.getLength()).getViaHeader().getBranch());
				sent++;
			}
		} catch (SocketTimeoutException e) {
		}
		// Timing jitter allows 3 to 5 sends around the nominal schedule.
		assertTrue("sent " + sent, sent >= 3 && sent <= 5);
		assertTrue(System.currentTimeMillis() - start >= 1000);
		next("timeout");
		// Exactly one timeout callback, and no response callback, may arrive.
		assertTrue(events.isEmpty());
	}
}

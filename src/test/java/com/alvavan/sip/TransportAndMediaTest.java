package com.alvavan.sip;

import static com.alvavan.sip.activity.MoreMenuTest.settings;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alvavan.gips.GIPS_AudioLauncher;
import com.alvavan.gips.GIPS_VE;
import com.alvavan.sip.activity.MoreMenuTest;
import com.alvavan.sip.ua.CallState;
import com.alvavan.sip.ua.RegisterAgent;
import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.util.FER2Socket;
import com.alvavan.util.HTTPTunnel;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.dratevan.sip.provider.SipStack;
import org.dratevan.tools.Timer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.Host;
import standin.ProviderServer;
import standin.ShadowGIPS_VE;

@RunWith(RobolectricTestRunner.class)
public class TransportAndMediaTest {
	/** A first registrar, 127.0.0.1:5071, in front of the stand-in server. */
	static final String[] VIA_RELAY = { "uri=\"127.0.0.1:5060\"", "uri=\"127.0.0.1:5071\"/><server uri=\"127.0.0.1:5060\"" };
	/**
	 * Every socket in these tests binds to or targets the loopback address.
	 */
	static final InetAddress LO = InetAddress.getLoopbackAddress();
	final Application app = RuntimeEnvironment.getApplication();
	ProviderServer server;
	/**
	 * peer receives media and plays the unresponsive server entry; the 5 s timeout makes arrives()
	 * fail instead of hanging.
	 */
	DatagramSocket relay, peer;
	Thread relaying;
	GIPS_AudioLauncher audio;
	/** What the app sent to the relay; the relay passes it on (0), drops it (1) or challenges it (2). */
	final List<String> got = new CopyOnWriteArrayList<>();
	/**
	 * Volatile because the test thread changes it while the relay thread reads it for each packet.
	 */
	volatile int mode;
	/**
	 * Written only by the relay thread: the last address the app sent from, where server replies
	 * and challenges are returned.
	 */
	SocketAddress phone;

	@Before
	public void setUp() throws Exception {
		server = Host.prepare();
		peer = new DatagramSocket(0, LO);
		peer.setSoTimeout(5000);
	}

	/** Signs out while the servers still answer, so that no agent goes on registering after the test; asserts once the sockets are released. */
	@After
	public void tearDown() throws Exception {
		CallMgr m = SunnoFactory.getCallMgr();
		SunnoFactory.halt();
		// m is null when the test never signed in. The check is asserted only at the end, so the
		// statics and sockets are released even when it fails.
		boolean down = m == null || Host.waitFor(() -> ReflectionHelpers.getField(m, "sip_provider") == null);
		SipStack.default_expires = 3600;
		FER2Socket.Send_Format = FER2Socket.SF_RTP;
		peer.close();
		if (audio != null)
			audio.stopMedia();
		// Closing the socket makes receive throw, which ends the relay loop; join waits for the
		// thread to finish.
		if (relay != null) {
			relay.close();
			relaying.join();
		}
		assertTrue(down);
	}

	void relay(int m) throws Exception {
		mode = m;
		// The fixed port 5071 must match the address in VIA_RELAY.
		relay = new DatagramSocket(new InetSocketAddress(LO, 5071));
		relaying = new Thread(() -> {
			// One buffer serves every packet, which is safe because each packet is sent on before
			// the next receive.
			byte[] b = new byte[65536];
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(b, b.length);
					relay.receive(p);
					String s = new String(b, 0, p.getLength(), ISO_8859_1);
					// Only the server sends from port 5060; any other sender is the app.
					if (p.getPort() == 5060) {
						relay.send(new DatagramPacket(b, p.getLength(), phone));
						continue;
					}
					got.add(s);
					phone = p.getSocketAddress();
					if (mode == 0)
						relay.send(new DatagramPacket(b, p.getLength(), LO, 5060));
					else if (mode == 2) {
						// Copies the Via, From, To, Call-ID and CSeq lines, matched without regard
						// to case, so the app can match the 401 to its request. The nonce is new
						// on every challenge.
						byte[] r = ("SIP/2.0 401 Unauthorized\r\n" + s.lines().filter(l -> l.matches("(?i)(via|from|to|call-id|cseq):.*"))
								.map(l -> l + "\r\n").collect(Collectors.joining()) + "WWW-Authenticate: Digest realm=\"relay\", nonce=\""
								+ System.nanoTime() + "\"\r\nContent-Length: 0\r\n\r\n").getBytes(ISO_8859_1);
						relay.send(new DatagramPacket(r, r.length, phone));
					}
				}
			} catch (Exception e) {
			}
		});
		relaying.start();
	}

	/**
	 * Counts every REGISTER the relay saw, including the ones it dropped or challenged.
	 */
	long registers() {
		return got.stream().filter(s -> s.startsWith("REGISTER ")).count();
	}

	/**
	 * True once the server holds a contact for 1001 on the given port. The tests compare it with
	 * sipPort() to tell a registration straight from the app's SIP socket from one that arrived
	 * through the tunnel.
	 */
	boolean contactPort(int port) {
		InetSocketAddress c = server.accounts.get("1001").contact;
		return c != null && c.getPort() == port;
	}

	int sipPort() {
		String a = SunnoFactory.getCallMgr().getLocalIP();
		// The local address ends in ":port"; lastIndexOf takes the part after the last colon.
		return Integer.parseInt(a.substring(a.lastIndexOf(':') + 1));
	}

	@Test
	public void registrationUpkeep() throws Exception {
		SipStack.default_expires = 30; // refreshed after 30 * 34 ms
		relay(0);
		settings(VIA_RELAY);
		Host.signedIn("1001");
		// Three REGISTERs through the relay mean at least two refreshes have gone out after
		// sign-in.
		assertTrue(Host.waitFor(() -> registers() >= 3));
		RegisterAgent ra = ReflectionHelpers.getField(SunnoFactory.getCallMgr(), "ra");
		// Fires the ping timer by hand; the keepalive it sends is a bare blank line, "\r\n\r\n".
		ra.onTimeout(ReflectionHelpers.<Timer>getField(ra, "ping_to"));
		assertTrue(Host.waitFor(() -> got.contains("\r\n\r\n")));
		mode = 1; // the next refresh times out, and the agent moves on to the second server
		assertTrue(Host.waitFor(() -> contactPort(sipPort())));
	}

	@Test
	public void haltDuringARefreshStillUnregisters() throws Exception {
		SipStack.default_expires = 30;
		relay(0);
		settings(VIA_RELAY);
		Host.signedIn("1001");
		CallMgr m = SunnoFactory.getCallMgr();
		long signIn = registers();
		mode = 1; // the refresh is held back until after the halt
		// Waits until a refresh has gone out and been dropped, so the halt lands while that
		// refresh is pending.
		assertTrue(Host.waitFor(() -> registers() > signIn));
		SunnoFactory.halt();
		// Forwarding again lets the unregister reach the server, and the null contact below shows
		// that it did.
		mode = 0;
		assertTrue(Host.waitFor(() -> ReflectionHelpers.getField(m, "sip_provider") == null));
		assertNull(server.accounts.get("1001").contact);
		long halted = registers();
		Thread.sleep(2000); // two refresh periods
		assertEquals(halted, registers());
	}

	@Test
	public void registrationRetriesAfter401AreCapped() throws Exception {
		// The relay challenges every REGISTER, so sign-in can only fail.
		relay(2);
		settings(VIA_RELAY);
		Host.signIn("1001", "pass1001", "6591234567");
		MoreMenuTest.shows(app.getString(R.string.title_register_failure));
		// The retry count is exact: eight REGISTERs, then the failure title, then no more.
		assertEquals(8, registers());
	}

	@Test
	public void secureAndTunnelledTransport() throws Exception {
		SunnoFactory.encryption = true; // myconfig encrypt=1
		relay(0);
		settings(VIA_RELAY);
		Host.signedIn("1001");
		SunnoFactory.makeCall(app, "6590001111", null, true);
		Host.open(Host.next());
		assertTrue(Host.waitFor(() -> SunnoFactory.getCallMgr().getState() == CallState.UA_STATE_INCALL));
		SunnoFactory.getCallMgr().getCall().hangup();
		// Waits until the server holds a billsec for the call before the captured packets are
		// checked.
		assertTrue(Host.waitFor(() -> server.calls.get(0).billsec >= 0));
		assertTrue(got.size() >= 3);
		for (String s : got)
			assertTrue(s, s.startsWith("\u00e5\u009a") && !s.contains("SIP/2.0"));

		// A fresh server for the tunnel half; clearing firewallIP lets the next assertion show
		// that the tunnel filled it in.
		server = Host.prepare();
		HTTPTunnel.firewallIP = "";
		settings("tunnel mode=\"0\"", "tunnel mode=\"1\"");
		Host.signedIn("1001");
		assertEquals("127.0.0.1", HTTPTunnel.firewallIP);
		// A contact on a port other than the SIP socket's shows that the registration came through
		// the tunnel.
		assertFalse(contactPort(sipPort()));
	}

	@Test
	public void tunnelModeTwoTunnelsOnlyWhenTheUdpTestFails() throws Exception {
		settings("tunnel mode=\"0\"", "tunnel mode=\"2\"");
		Host.signedIn("1001");
		// With the UDP test passing, mode 2 registers directly.
		assertTrue(contactPort(sipPort()));

		server = Host.prepare();
		settings("tunnel mode=\"0\"", "tunnel mode=\"2\"", "127.0.0.1:5070", "127.0.0.1:" + peer.getLocalPort());
		Host.signedIn("1001");
		assertFalse(contactPort(sipPort()));
	}

	@Test
	public void tunnelFraming() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, LO)) {
			HTTPTunnel.default_addr = "127.0.0.1";
			HTTPTunnel.default_port = ss.getLocalPort();
			HTTPTunnel t = new HTTPTunnel();
			// send runs on its own thread because this thread has to accept and serve the
			// connection.
			new Thread(() -> t.send(new DatagramPacket("abc".getBytes(), 3, LO, 5060))).start();
			Socket s = ss.accept();
			DataInputStream in = new DataInputStream(s.getInputStream());
			// Skips the tunnel's request headers up to the blank line.
			while (!in.readLine().isEmpty())
				;
			s.getOutputStream().write("HTTP/1.1 200 OK\r\nReceived-From: 127.0.0.1\r\n".getBytes());
			s.getOutputStream().write(new byte[] { 0x1e, (byte) 0xa9, 0, 12, 0x13, (byte) 0xce, 127, 0, 0, 1, 'h', 'i' });
			byte[] frame = new byte[13];
			in.readFully(frame);
			// The outbound frame for "abc" has the same layout: length 13 = 10 + 3, and port
			// 0x13c4 = 5060.
			assertArrayEquals(new byte[] { 0x1e, (byte) 0xa9, 0, 13, 0x13, (byte) 0xc4, 127, 0, 0, 1, 'a', 'b', 'c' }, frame);
			DatagramPacket p = new DatagramPacket(new byte[100], 100);
			t.receive(p);
			assertEquals(new InetSocketAddress(LO, 5070), p.getSocketAddress());
			assertEquals("hi", new String(p.getData(), 0, p.getLength()));
			s.close();
		}
	}

	/** A refused connection is let go of, and one cut before its status line leaves the send quiet. */
	@Test
	public void tunnelLetsGoOfARefusedOrCutConnection() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, LO)) {
			HTTPTunnel.default_addr = "127.0.0.1";
			HTTPTunnel.default_port = ss.getLocalPort();
			List<Integer> ends = new CopyOnWriteArrayList<>();
			Thread server = new Thread(() -> {
				// The first connection is refused with a 503. The second is closed with nothing
				// written, cut before any status line.
				for (String reply : new String[] { "HTTP/1.1 503 Service Unavailable\r\n\r\n", "" })
					try (Socket s = ss.accept()) {
						s.setSoTimeout(5000);
						DataInputStream in = new DataInputStream(s.getInputStream());
						while (!in.readLine().isEmpty())
							;
						s.getOutputStream().write(reply.getBytes());
						// After the 503, read returning -1 shows the tunnel closed its end; the
						// cut connection adds nothing, so ends holds a single -1.
						if (!reply.isEmpty())
							ends.add(in.read());
					} catch (Exception e) {
					}
			});
			server.start();
			HTTPTunnel t = new HTTPTunnel();
			t.send(new DatagramPacket("abc".getBytes(), 3, LO, 5060));
			t.send(new DatagramPacket("abc".getBytes(), 3, LO, 5060));
			server.join();
			assertEquals(Arrays.asList(-1), ends);
		}
	}

	// ---- the engine's send path, behind its licence check ----

	void launcher(int payload, String xmr) throws Exception {
		Host.signedIn("1001");
		ReflectionHelpers.setStaticField(GIPS_VE.class, "allVoiceEnginesLen", 0); // engines of calls left open
		// Media goes to peer's port; the last argument is the RTP payload type.
		audio = new GIPS_AudioLauncher(0, xmr, "127.0.0.1", peer.getLocalPort(), 0, payload);
		assertFalse(audio.startMedia(app, null)); // the stand-in engine refuses the licence key
	}

	/** An RTP packet as the engine hands it over: payload type, sequence number, timestamp, len bytes of fill. */
	static void engineSends(int pt, int seq, int len, int fill) {
		// Byte 0 is 0x80, byte 1 the payload type, bytes 2 and 3 the sequence number big-endian,
		// bytes 4 to 7 the timestamp seq * 80, for example seq 101 gives 8080 = 0x1F90. The rest
		// is fill.
		byte[] b = new byte[len];
		Arrays.fill(b, (byte) fill);
		b[0] = (byte) 0x80;
		b[1] = (byte) pt;
		b[2] = (byte) (seq >> 8);
		b[3] = (byte) seq;
		b[4] = b[5] = 0;
		b[6] = (byte) (seq * 80 >> 8);
		b[7] = (byte) (seq * 80);
		// Calls the engine's private static send hook directly, with channel -1.
		ReflectionHelpers.callStaticMethod(GIPS_VE.class, "sendRTP", ClassParameter.from(int.class, -1), ClassParameter.from(byte[].class, b));
	}

	byte[] arrives() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[600], 600);
		peer.receive(p);
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	@Test
	public void callAudio() throws Exception {
		launcher(18, ""); // G.729: two 10-byte frames per packet
		engineSends(18, 100, 22, 1);
		engineSends(18, 101, 22, 2);
		byte[] p = arrives();
		// Two 22-byte packets (12-byte header + 10-byte frame) become one of 12 + 20 = 32 bytes.
		// It carries the second packet's sequence number, 101, at byte 3, the first frame's fill
		// at byte 12 and the second frame's at byte 31.
		assertEquals(32, p.length);
		assertEquals(101, p[3]);
		assertEquals(1, p[12]);
		assertEquals(2, p[31]);
	}

	@Test
	public void engineThatFailsToStopStillReleasesTheCall() throws Exception {
		launcher(18, "");
		// The engine reports a failed stop, and stopMedia returns false. Even so, the socket is
		// released and the engine count drops to zero.
		ShadowGIPS_VE.stopCall = -1;
		assertFalse(audio.stopMedia());
		ShadowGIPS_VE.stopCall = 0;
		assertNull(ReflectionHelpers.getField(audio, "socket"));
		assertEquals(0, (int) ReflectionHelpers.getStaticField(GIPS_VE.class, "allVoiceEnginesLen"));
	}

	@Test
	public void framesOfAnotherSizeFlushPendingOnesAndSingleFramesGoAsTheyAre() throws Exception {
		launcher(18, "");
		engineSends(18, 7, 22, 1);
		engineSends(18, 8, 50, 2);
		assertEquals(22, arrives().length);
		// The 50-byte packet first sends the pending 22-byte one alone, then goes out itself
		// unchanged.
		assertEquals(50, arrives().length);
		audio.stopMedia();
		audio = new GIPS_AudioLauncher(0, "", "127.0.0.1", peer.getLocalPort(), 0, 0); // PCMU: one frame a packet
		audio.startMedia(app, null);
		engineSends(0, 300, 172, 3);
		byte[] p = arrives();
		assertEquals(172, p.length);
		// Only the low byte of sequence number 300 is compared: 300 & 0xff = 44.
		assertEquals(300 & 0xff, p[3] & 0xff);
	}

	@Test
	public void fer2ScramblesTheStartOfEachPacket() throws Exception {
		SunnoFactory.encryption = true;
		launcher(18, "len=2 key=0a0b");
		engineSends(18, 100, 22, 1);
		engineSends(18, 101, 22, 2);
		byte[] p = arrives();
		assertEquals(32, p.length);
		// With len=2, only the first two bytes are XORed with the key bytes 0x0a and 0x0b; byte 3
		// still holds sequence number 101.
		assertEquals((byte) (0x80 ^ 0x0a), p[0]);
		assertEquals(18 ^ 0x0b, p[1]);
		assertEquals(101, p[3]);
	}

	@Test
	public void fer2FormatASendsCommandZeroThenShortHeaders() throws Exception {
		SunnoFactory.encryption = true;
		FER2Socket.Send_Format = FER2Socket.SF_FER2_A;
		// port-start sends the format-A command packet to peer, ahead of the media.
		launcher(18, "port-start=" + peer.getLocalPort());
		engineSends(18, 100, 22, 1);
		engineSends(18, 101, 22, 2);
		byte[] cmd = arrives(), a = arrives();
		// The command packet is 12 bytes, with 0 in its first byte and the payload type 18 at byte
		// 4.
		assertEquals(12, cmd.length);
		assertEquals(0, cmd[0]);
		assertEquals(18, cmd[4]);
		assertEquals(2 + 20, a.length);
		// 101 & 15 = 5, shifted left by one gives 10, and 0xc0 | 10 = 0xca.
		assertEquals((byte) (0xc0 | (101 & 15) << 1), a[0]); // seq 101, 4 bits
		assertEquals(100, a[1]); // timestamp 8000 / 80, 9 bits
		assertEquals(1, a[2]);
	}
}

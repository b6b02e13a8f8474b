// Stands in for the provider's servers: the SIP registrar, call server and SMS server (UDP 5060),
// the web services (HTTP 8780, WebServices), the HTTP tunnel (TCP 4000) and the UDP test echo
// (5070, Tunnel). Loopback only; accounts come from standin/accounts.txt, state stays in memory.
package standin;

import com.alvavan.util.RandomEncryption;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dratevan.sip.header.Header;
import org.dratevan.sip.message.Message;
import org.dratevan.tools.MD5;

public class ProviderServer {
	public static final String HOST = "127.0.0.1";
	public static final int SIP_PORT = 5060, HTTP_PORT = 8780, TUNNEL_PORT = 4000, ECHO_PORT = 5070;
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static final String REALM = "standin";
	/** Credit charged per started minute of a call. */
	static final double RATE = 0.10;
	/** Milliseconds between the 180 Ringing and the 200 OK of an outgoing call; tests may change it. */
	public static volatile long answerDelay = 1000;
	/** Whether each MESSAGE must carry digest credentials, as REGISTER and INVITE do; tests may set it. */
	public static volatile boolean challengeMessages;
	/** The version check's answer; tests may change it. */
	public static volatile String upgradeInfo = "min_ver=1.0.0,rec_ver=1.0.0,file=http://127.0.0.1:8780/yuuzoo/app.apk";

	private static ProviderServer instance;

	public static class Account {
		public final String name, password, currency, country, handphone;
		public volatile double balance;
		public volatile String forwardNo;
		public volatile int forwardTimeout;
		/** Source address of the last REGISTER, null when not registered. */
		public volatile InetSocketAddress contact;
		volatile boolean scrambled;
		/** "label|detail" rows of the history page. */
		final List<String> history = new CopyOnWriteArrayList<>();

		Account(String[] f) {
			name = f[0]; password = f[1]; balance = Double.parseDouble(f[2]); currency = f[3]; country = f[4];
			handphone = f[5]; forwardNo = f[6]; forwardTimeout = Integer.parseInt(f[7]);
		}
	}

	/** An answered outgoing call; billsec is -1 until its BYE. */
	public static class CallRecord {
		public final String caller, callee;
		public final long start = System.currentTimeMillis();
		public volatile int billsec = -1;
		public volatile double salecost;
		public volatile boolean held;

		CallRecord(String caller, String callee) { this.caller = caller; this.callee = callee; }
	}

	public final Map<String, Account> accounts = new ConcurrentHashMap<>();
	public final List<CallRecord> calls = new CopyOnWriteArrayList<>();
	/** Bodies of the MESSAGE requests received. */
	public final List<String> messages = new CopyOnWriteArrayList<>();
	/** DTMF digits received in INFO requests. */
	public final StringBuffer dtmf = new StringBuffer();
	/** The last REGISTER received, in clear text. */
	public volatile String lastRegister;
	/** The last INVITE received, in clear text. */
	public volatile String lastInvite;

	static final SecureRandom random = new SecureRandom();
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, false));
	private final DatagramSocket sip;
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();
	private final Map<String, Dialog> dialogs = new ConcurrentHashMap<>();
	private final Map<String, Incoming> incoming = new ConcurrentHashMap<>();
	private final WebServices web;
	private final Tunnel tunnel;
	private final Thread receiver;

	/** Starts the server once per JVM; later calls return the running one. */
	public static synchronized ProviderServer start() {
		if (instance == null) {
			try {
				instance = new ProviderServer();
			} catch (IOException e) {
				throw new IllegalStateException("stand-in server cannot start", e);
			}
		}
		return instance;
	}

	/** Stops the server; the next start() begins with fresh accounts and state. */
	public static synchronized void stop() {
		if (instance != null) {
			instance.sip.close();
			instance.web.close();
			instance.tunnel.close();
			instance.timer.shutdownNow();
			join(instance.receiver);
			instance = null;
		}
	}

	/** Adds a paid voucher that the next top-up with this code redeems. */
	public static void addVoucher(String code, double amount) {
		WebServices.vouchers.put(code, amount);
	}

	private ProviderServer() throws IOException {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				ProviderServer.class.getResourceAsStream("accounts.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null; ) {
				if (!line.isBlank() && !line.startsWith("#")) {
					Account a = new Account(line.split(",", -1));
					accounts.put(a.name, a);
				}
			}
		}
		sip = new DatagramSocket(new InetSocketAddress(LOOPBACK, SIP_PORT));
		web = new WebServices(this);
		tunnel = new Tunnel();
		receiver = daemon(this::receiveLoop, true);
	}

	static Thread daemon(Runnable r, boolean start) {
		Thread t = new Thread(r, "standin");
		t.setDaemon(true);
		if (start)
			t.start();
		return t;
	}

	/** Waits for a thread that reads a closed socket to end: only then is its port free again. */
	static void join(Thread t) {
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static String money(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	// ---- SIP over UDP ----

	static String get(Message m, String name) {
		Header h = m.getHeader(name);
		return h == null ? null : h.getValue();
	}

	static String method(Message m) { return m.getTransactionMethod(); }

	static int cseq(Message m) { return (int) m.getCSeqHeader().getSequenceNumber(); }

	static String callee(Message m) { return user(m.getRequestLine().getAddress().toString()); }

	/** An outgoing call from the app, by Call-ID. */
	private static final class Dialog {
		final Message invite;
		final InetSocketAddress from;
		final boolean scrambled;
		final Account account;
		int cseq;
		ScheduledFuture<?> answer;
		CallRecord record;

		Dialog(Message invite, InetSocketAddress from, boolean scrambled, Account account) {
			this.invite = invite; this.from = from; this.scrambled = scrambled; this.account = account;
			cseq = cseq(invite);
		}
	}

	private void receiveLoop() {
		byte[] buf = new byte[65536];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		while (!sip.isClosed()) {
			try {
				p.setLength(buf.length);
				sip.receive(p);
			} catch (IOException e) {
				break;
			}
			int len = p.getLength();
			boolean scrambled = RandomEncryption.isEncrypted(buf, len);
			int off = scrambled ? RandomEncryption.decrypt(buf, len) : 0;
			try {
				Message m = new Message(buf, off, len - off);
				if ((m.isRequest() || m.isResponse()) && m.getCSeqHeader() != null) // else a keep-alive ping
					onMessage(m, (InetSocketAddress) p.getSocketAddress(), scrambled);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	void send(String text, InetSocketAddress to, boolean scrambled) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		if (scrambled)
			b = RandomEncryption.encrypt(b);
		try {
			sip.send(new DatagramPacket(b, b.length, to));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private synchronized void onMessage(Message m, InetSocketAddress from, boolean scr) {
		if (!m.isRequest()) {
			Incoming in = incoming.get(m.getCallId());
			if (in != null)
				in.onResponse(m);
			return;
		}
		switch (method(m)) {
		case "REGISTER": register(m, from, scr); break;
		case "INVITE": invite(m, from, scr); break;
		case "ACK": break;
		case "CANCEL": cancel(m, from, scr); break;
		case "BYE": bye(m, from, scr); break;
		case "INFO": info(m, from, scr); break;
		case "MESSAGE": message(m, from, scr); break;
		default: send(reply(m, "200 OK", "", ""), from, scr);
		}
	}

	/** A response copying req's Via, From, To (with a tag), Call-ID and CSeq; a body is SDP. */
	static String reply(Message req, String status, String extra, String body) {
		StringBuilder sb = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
		for (String name : new String[] { "Via", "From", "To", "Call-ID", "CSeq" }) {
			String v = get(req, name);
			if (name.equals("To") && req.getToTag() == null)
				v += ";tag=" + Integer.toHexString(req.getCallId().hashCode() & 0x7fffffff);
			sb.append(name).append(": ").append(v).append("\r\n");
		}
		sb.append(extra);
		if (!body.isEmpty())
			sb.append("Content-Type: application/sdp\r\n");
		return sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length)
				.append("\r\n\r\n").append(body).toString();
	}

	static String reason(int cause, String text) {
		return "Reason: SIP;cause=" + cause + ";text=" + text + "\r\n";
	}

	private static String param(String header, String name) {
		Matcher m = Pattern.compile("(?:^|[\\s,])" + name + "\\s*=\\s*(\"([^\"]*)\"|[^\\s,]+)").matcher(header);
		return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
	}

	/** "sip:1001@127.0.0.1" (in a URI or a name address) gives "1001". */
	static String user(String uri) {
		Matcher m = Pattern.compile("sips?:([^@;>]+)@").matcher(uri);
		return m.find() ? m.group(1) : "";
	}

	/**
	 * The account whose digest credentials (RFC 2617, with or without qop=auth) are right;
	 * otherwise null, after a 401 challenge or a 403 refusal with the cause.
	 */
	private Account authenticate(Message m, InetSocketAddress from, boolean scr) {
		String auth = get(m, "Authorization");
		String nonce = auth == null ? null : param(auth, "nonce");
		if (nonce == null || !nonces.contains(nonce)) {
			nonce = hex(16);
			nonces.add(nonce);
			send(reply(m, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\""
					+ nonce + "\", algorithm=MD5, qop=\"auth\"\r\n", ""), from, scr);
			return null;
		}
		Account a = accounts.get(String.valueOf(param(auth, "username")));
		if (a == null) {
			send(reply(m, "403 Forbidden", reason(8251, "Unknown user"), ""), from, scr);
			return null;
		}
		String ha1 = MD5.getMd5Hash(a.name + ":" + REALM + ":" + a.password);
		String ha2 = MD5.getMd5Hash(method(m) + ":" + param(auth, "uri"));
		String qop = param(auth, "qop");
		String expected = MD5.getMd5Hash(qop == null ? ha1 + ":" + nonce + ":" + ha2
				: ha1 + ":" + nonce + ":" + param(auth, "nc") + ":" + param(auth, "cnonce") + ":" + qop + ":" + ha2);
		if (!expected.equals(param(auth, "response"))) {
			send(reply(m, "403 Forbidden", reason(8250, "Invalid password"), ""), from, scr);
			return null;
		}
		return a;
	}

	private void register(Message m, InetSocketAddress from, boolean scr) {
		lastRegister = m.toString();
		Account a = authenticate(m, from, scr);
		if (a == null)
			return;
		String exp = get(m, "Expires");
		int expires = exp == null ? 3600 : Integer.parseInt(exp.trim());
		a.contact = expires > 0 ? from : null;
		a.scrambled = scr;
		StringBuilder h = new StringBuilder();
		if (get(m, "Contact") != null)
			h.append("Contact: ").append(get(m, "Contact")).append(";expires=").append(expires).append("\r\n");
		h.append("Expires: ").append(expires).append("\r\n");
		if (expires > 0) {
			h.append("Account: ").append(a.name).append("\r\nBalance: ").append(money(a.balance))
					.append("\r\nCurrency: ").append(a.currency).append("\r\nCountry: ").append(a.country).append("\r\n");
			if (!a.forwardNo.isEmpty())
				h.append("Forward-No: ").append(a.forwardNo).append("\r\n");
			h.append("Forward-Timeout: ").append(a.forwardTimeout).append("\r\nPID: 1\r\nSID: ").append(hex(4))
					.append("\r\nSMS-Server: sip:").append(HOST).append(':').append(SIP_PORT).append("\r\n");
			if (!a.handphone.isEmpty())
				h.append("HP-No: ").append(a.handphone).append("\r\n");
		}
		send(reply(m, "200 OK", h.toString(), ""), from, scr);
	}

	private static String contact(String user) {
		return "Contact: <sip:" + user + "@" + HOST + ":" + SIP_PORT + ">\r\n";
	}

	private void invite(Message m, InetSocketAddress from, boolean scr) {
		lastInvite = m.toString();
		Dialog d = dialogs.get(m.getCallId());
		if (d != null || incoming.containsKey(m.getCallId())) { // re-INVITE: hold when the media address is 0.0.0.0
			if (d != null && cseq(m) == d.cseq)
				return; // retransmission
			if (d != null)
				d.cseq = cseq(m);
			if (d != null && d.record != null)
				d.record.held = m.getBody().contains("IN IP4 0.0.0.0");
			send(reply(m, "200 OK", contact(callee(m)), answer(m.getBody())), from, scr);
			return;
		}
		Account a = authenticate(m, from, scr);
		if (a == null)
			return;
		if (a.balance <= 0) {
			send(reply(m, "403 Forbidden", reason(8304, "Insufficient balance"), ""), from, scr);
			return;
		}
		Dialog dialog = new Dialog(m, from, scr, a);
		dialogs.put(m.getCallId(), dialog);
		String callee = callee(m), sdp = answer(m.getBody());
		send(reply(m, "100 Trying", "", ""), from, scr);
		send(reply(m, "183 Session Progress", contact(callee) + "Time-Left: " + (int) (a.balance / RATE * 60) + "\r\n", sdp), from, scr);
		send(reply(m, "180 Ringing", contact(callee), ""), from, scr);
		dialog.answer = timer.schedule(() -> {
			synchronized (this) {
				if (dialogs.get(m.getCallId()) == dialog) {
					dialog.record = new CallRecord(a.name, callee);
					calls.add(dialog.record);
					send(reply(m, "200 OK", contact(callee), sdp), from, scr);
				}
			}
		}, answerDelay, TimeUnit.MILLISECONDS);
	}

	/** An SDP answer with the first payload type of the offer's audio line, its rtpmap/fmtp and any x-mr lines. */
	private static String answer(String offer) {
		String pt = "0";
		for (String l : offer.split("\r?\n"))
			if (l.startsWith("m=audio")) {
				String[] f = l.trim().split("\\s+");
				if (f.length > 3)
					pt = f[3];
			}
		StringBuilder a = new StringBuilder();
		for (String l : offer.split("\r?\n"))
			if (l.startsWith("a=rtpmap:" + pt + " ") || l.startsWith("a=fmtp:" + pt + " ") || l.startsWith("a=x-mr"))
				a.append(l.trim()).append("\r\n");
		return sdp(pt) + a + "a=sendrecv\r\n";
	}

	static String sdp(String payloads) {
		return "v=0\r\no=standin 1 1 IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST + "\r\nt=0 0\r\nm=audio "
				+ ECHO_PORT + " RTP/AVP " + payloads + "\r\n";
	}

	private void cancel(Message m, InetSocketAddress from, boolean scr) {
		send(reply(m, "200 OK", "", ""), from, scr);
		Dialog d = dialogs.get(m.getCallId());
		if (d != null && d.record == null) {
			d.answer.cancel(false);
			dialogs.remove(m.getCallId());
			send(reply(d.invite, "487 Request Terminated", "", ""), d.from, d.scrambled);
		}
	}

	private void bye(Message m, InetSocketAddress from, boolean scr) {
		send(reply(m, "200 OK", "", ""), from, scr);
		Incoming in = incoming.get(m.getCallId());
		if (in != null)
			in.ended = true;
		Dialog d = dialogs.remove(m.getCallId());
		if (d != null && d.record != null) {
			CallRecord r = d.record;
			r.billsec = (int) ((System.currentTimeMillis() - r.start) / 1000);
			r.salecost = Math.ceil(r.billsec / 60.0) * RATE;
			d.account.balance -= r.salecost;
			d.account.history.add("Call to " + r.callee + "|" + r.billsec + " secs " + d.account.currency + " " + money(r.salecost));
		}
	}

	private void info(Message m, InetSocketAddress from, boolean scr) {
		Matcher s = Pattern.compile("Signal\\s*=\\s*(\\S)").matcher(m.getBody());
		dtmf.append(s.find() ? s.group(1) : m.getBody().trim());
		send(reply(m, "200 OK", "", ""), from, scr);
	}

	private void message(Message m, InetSocketAddress from, boolean scr) {
		if (challengeMessages && authenticate(m, from, scr) == null)
			return;
		messages.add(m.getBody());
		Account a = accounts.get(user(String.valueOf(get(m, "From"))));
		if (a == null)
			send(reply(m, "404 Not Found", "", ""), from, scr);
		else if (a.balance <= 0)
			send(reply(m, "403 Forbidden", "Error-Info: <sip:" + HOST + ":" + SIP_PORT + ">;err=4-insufficient-balance\r\n", ""), from, scr);
		else
			send(reply(m, "200 OK", "Balance: " + money(a.balance) + "\r\n", ""), from, scr);
	}

	// ---- incoming calls ----

	/**
	 * Calls a registered user: sends an INVITE offering the given payload types (e.g. "18 0") to
	 * the user's registered address. The returned call reports the app's answers.
	 */
	public synchronized Incoming incomingCall(String user, String caller, String payloads) {
		Account a = accounts.get(user);
		if (a == null || a.contact == null)
			throw new IllegalStateException(user + " is not registered");
		Incoming in = new Incoming(a, caller, payloads);
		incoming.put(in.callId, in);
		in.request("INVITE", 1, in.branch, in.offer);
		return in;
	}

	public class Incoming {
		final Account account;
		final String caller, callId = hex(8) + "@" + HOST, branch = "z9hG4bK" + hex(6), tag = hex(4), offer;
		String to;
		/** Codes of the INVITE responses in order of arrival (100, 180, 200, 486, 487, 488). */
		public final List<Integer> codes = new CopyOnWriteArrayList<>();
		/** The SDP of the app's 200, if any. */
		public volatile String answerSdp;
		/** True once the app has sent BYE. */
		public volatile boolean ended;

		Incoming(Account account, String caller, String payloads) {
			this.account = account; this.caller = caller;
			to = "<sip:" + account.name + "@" + HOST + ">";
			StringBuilder o = new StringBuilder(sdp(payloads));
			for (String pt : payloads.trim().split("\\s+"))
				o.append("a=rtpmap:").append(pt).append(' ').append(codec(pt)).append("\r\n");
			offer = o.append("a=sendrecv\r\n").toString();
		}

		private String codec(String pt) {
			switch (pt) {
			case "0": return "PCMU/8000";
			case "8": return "PCMA/8000";
			case "18": return "G729/8000";
			case "3": return "GSM/8000";
			default: return "iLBC/8000";
			}
		}

		/** The last INVITE response code, 0 before any. */
		public int code() { return codes.isEmpty() ? 0 : codes.get(codes.size() - 1); }

		void request(String method, int cseq, String branch, String body) {
			InetSocketAddress c = account.contact;
			String s = method + " sip:" + account.name + "@" + c.getAddress().getHostAddress() + ":" + c.getPort() + " SIP/2.0\r\n"
					+ "Via: SIP/2.0/UDP " + HOST + ":" + SIP_PORT + ";branch=" + branch + "\r\nMax-Forwards: 70\r\n"
					+ "From: \"" + caller + "\" <sip:" + caller + "@" + HOST + ":" + SIP_PORT + ">;tag=" + tag + "\r\n"
					+ "To: " + to + "\r\nCall-ID: " + callId + "\r\nCSeq: " + cseq + " " + method + "\r\n"
					+ (method.equals("INVITE") ? contact(caller) + "Content-Type: application/sdp\r\n" : "")
					+ "Content-Length: " + body.length() + "\r\n\r\n" + body;
			send(s, c, account.scrambled);
		}

		void onResponse(Message m) {
			if (!method(m).equals("INVITE"))
				return;
			int code = m.getStatusLine().getCode();
			codes.add(code);
			if (code >= 200) {
				to = get(m, "To");
				if (code < 300)
					answerSdp = m.getBody();
				request("ACK", 1, code < 300 ? "z9hG4bK" + hex(6) : branch, "");
			}
		}

		/** Cancels the INVITE before it is answered. */
		public void cancel() {
			synchronized (ProviderServer.this) {
				request("CANCEL", 1, branch, "");
			}
		}

		/** Ends the answered call. */
		public void bye() {
			synchronized (ProviderServer.this) {
				request("BYE", 2, "z9hG4bK" + hex(6), "");
			}
		}
	}
}

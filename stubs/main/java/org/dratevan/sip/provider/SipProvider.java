// Stands in for the missing org.dratevan SIP library (provider): sends SIP messages and routes arrivals.
package org.dratevan.sip.provider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dratevan.net.IpAddress;
import org.dratevan.net.UdpPacket;
import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.address.SipURL;
import org.dratevan.sip.call.Call;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.header.ViaHeader;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.message.MessageFactory;
import org.dratevan.sip.transaction.TransactionClient;
import org.dratevan.tools.Random;

public class SipProvider implements TransportListener {
	private static final byte[] PING = "\r\n\r\n".getBytes();

	private final String via_addr;
	private int port;
	private final Map<String, TransactionClient> transactions = new HashMap<String, TransactionClient>();
	private final Map<String, Call> calls = new HashMap<String, Call>();
	private Call listening_call;
	private final UdpTransport transport;

	/** Binds the local port (0: a free one) through SipFactory.createUdpTransport. */
	public SipProvider(String via_addr, int port) {
		this.via_addr = via_addr;
		this.port = port;
		transport = SipFactory.createUdpTransport(port, null, this);
		if (transport != null) this.port = transport.getLocalPort();
	}

	public String getViaAddress() { return via_addr; }

	public int getPort() { return port; }

	/** Adds "sip:" when missing. */
	public NameAddress completeNameAddress(String str) {
		if (str.indexOf('<') < 0 && !str.regionMatches(true, 0, "sip:", 0, 4)) str = "sip:" + str;
		return new NameAddress(str);
	}

	public static String pickBranch() { return "z9hG4bK" + Random.nextHexString(16); }

	public static String pickTag() { return Random.nextHexString(10); }

	public String pickCallId() { return Random.nextHexString(20) + "@" + via_addr; }

	/** Sends a small keep-alive datagram (CRLF CRLF). */
	public void sendPing(IpAddress ipaddr, int port) throws IOException {
		if (transport == null) throw new IOException("no transport");
		UdpPacket pkt = new UdpPacket(PING, PING.length);
		pkt.setIpAddress(ipaddr);
		pkt.setPort(port);
		transport.udp_provider.send(pkt);
	}

	public void halt() {
		if (transport != null) transport.halt();
	}

	/**
	 * A request goes to its first Route, else to its request URI; a response to the request's
	 * source, else to its top Via (received/rport when given).
	 */
	public void sendMessage(Message msg) {
		String host;
		int dport;
		if (msg.isRequest()) {
			Header route = msg.getHeader("Route");
			SipURL url = (route != null) ? new NameAddress(route.getValue()).getAddress() : msg.getRequestLine().getAddress();
			host = url.getHost();
			dport = url.getPort();
		} else if (msg.getRemoteAddress() != null) {
			host = msg.getRemoteAddress();
			dport = msg.getRemotePort();
		} else {
			ViaHeader via = msg.getViaHeader();
			String received = via.getParameter("received"), rport = via.getParameter("rport");
			host = (received != null) ? received : via.getHost();
			dport = (rport != null && rport.length() > 0) ? Integer.parseInt(rport) : via.getPort();
		}
		try {
			if (transport == null) throw new IOException("no transport");
			transport.sendMessage(msg, new IpAddress(host), dport);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String key(Message msg) {
		return msg.getViaHeader().getBranch() + " " + msg.getTransactionMethod();
	}

	public synchronized void addTransaction(Message req, TransactionClient t) { transactions.put(key(req), t); }

	public synchronized void removeTransaction(Message req) { transactions.remove(key(req)); }

	public synchronized void addCall(String call_id, Call call) { calls.put(call_id, call); }

	public synchronized void removeCall(String call_id, Call call) {
		if (calls.get(call_id) == call) calls.remove(call_id);
	}

	/** The call that takes the next new INVITE; null stops listening. */
	public synchronized void setListeningCall(Call call) { listening_call = call; }

	public synchronized void stopListening(Call call) {
		if (listening_call == call) listening_call = null;
	}

	public void onReceivedMessage(Transport t, Message msg) {
		if (msg.getViaHeader() == null || msg.getCSeqHeader() == null || msg.getCallId() == null) return;
		if (msg.isResponse()) {
			TransactionClient tc;
			Call call;
			synchronized (this) {
				tc = transactions.get(key(msg));
				call = calls.get(msg.getCallId());
			}
			if (tc != null) tc.onReceivedResponse(msg);
			else if (call != null) call.onReceivedResponse(msg);
		} else if (msg.isRequest()) {
			String method = msg.getRequestLine().getMethod();
			Call call;
			synchronized (this) {
				call = calls.get(msg.getCallId());
				if (call == null && method.equals("INVITE") && msg.getToTag() == null && listening_call != null) {
					call = listening_call;
					listening_call = null;
					calls.put(msg.getCallId(), call);
				}
			}
			if (call != null) call.onReceivedRequest(msg);
			else if (!method.equals("ACK"))
				sendMessage(MessageFactory.createResponse(msg, method.equals("OPTIONS") ? 200
						: method.equals("INVITE") ? 486 : 481, pickTag(), null, null, null));
		}
	}
}

// Stands in for the missing org.dratevan SIP library (call): one INVITE dialog, outgoing or incoming.
package org.dratevan.sip.call;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.address.SipURL;
import org.dratevan.sip.authentication.DigestAuthentication;
import org.dratevan.sip.header.AuthorizationHeader;
import org.dratevan.sip.header.CSeqHeader;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.header.ViaHeader;
import org.dratevan.sip.header.WwwAuthenticateHeader;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.message.MessageFactory;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipStack;
import org.dratevan.sip.transaction.TransactionClient;
import org.dratevan.sip.transaction.TransactionClientListener;
import org.dratevan.tools.Timer;
import org.dratevan.tools.TimerListener;

public class Call implements TransactionClientListener, TimerListener {
	private static final int IDLE = 0, WAITING = 1, OUTGOING = 2, INCOMING = 3, ACTIVE = 4, CANCELING = 5, CLOSED = 6;

	private final SipProvider provider;
	private final NameAddress from;
	private NameAddress contact;
	private final String username, realm, passwd;
	private final CallListenerAdapter listener;
	private int state = IDLE;
	private String local_sdp;
	private String call_id, local_tag, remote_tag;
	private NameAddress local_uri, remote_uri;
	private SipURL remote_target;
	private long local_cseq = 0;
	/** Our INVITE, or the received one */
	private Message invite;
	/** Last response to the received INVITE; ACK of our last 2xx */
	private Message last_response, ack;
	/** Retransmits our 2xx until its ACK comes */
	private Timer retransmission_to;
	private long interval, retransmission_end;

	protected Call(SipProvider provider, String from, String contact, String username, String realm, String passwd,
			CallListenerAdapter listener) {
		this.provider = provider;
		this.from = new NameAddress(from);
		this.contact = (contact != null) ? new NameAddress(contact) : null;
		this.username = username;
		this.realm = realm;
		this.passwd = passwd;
		this.listener = listener;
	}

	/** Waits for a new INVITE. */
	public synchronized void listen() {
		state = WAITING;
		provider.setListeningCall(this);
	}

	/** Sends an INVITE with sdp; each option "Name value" becomes a header "Name: value". */
	public void call(String callee, String sdp, String[] options) {
		Message req;
		synchronized (this) {
			provider.stopListening(this);
			remote_uri = new NameAddress(callee);
			remote_target = remote_uri.getAddress();
			local_uri = from;
			call_id = provider.pickCallId();
			local_tag = SipProvider.pickTag();
			local_sdp = sdp;
			req = request("INVITE", ++local_cseq);
			if (options != null) {
				for (String opt : options) {
					if (opt == null) continue;
					int sp = opt.indexOf(' ');
					req.addHeader((sp < 0) ? new Header(opt, "") : new Header(opt.substring(0, sp), opt.substring(sp + 1).trim()), false);
				}
			}
			req.setBody("application/sdp", sdp);
			invite = req;
			state = OUTGOING;
			provider.addCall(call_id, this);
		}
		new TransactionClient(provider, req, this).request();
	}

	/** 200 with sdp to the incoming INVITE. */
	public synchronized void accept(String sdp) {
		if (state != INCOMING) return;
		local_sdp = sdp;
		state = ACTIVE;
		respond(200, sdp);
		interval = SipStack.retransmission_timeout;
		retransmission_end = System.currentTimeMillis() + SipStack.transaction_timeout;
		retransmission_to = new Timer(interval, "2xx", this);
		retransmission_to.start();
	}

	/** 180 with sdp to the incoming INVITE. */
	public synchronized void ring(String sdp) {
		if (state == INCOMING) respond(180, sdp);
	}

	/** A final refusal (code) of the incoming INVITE. */
	public synchronized void refuse(int code) {
		if (state != INCOMING) return;
		respond(code, null);
		close();
	}

	public void busy() {
		refuse(486);
	}

	/** CANCEL before an answer, BYE after it; 603 to an incoming call not yet answered. */
	public void hangup() {
		Message req = null;
		synchronized (this) {
			if (state == OUTGOING) {
				state = CANCELING;
				req = MessageFactory.createSameTransactionRequest(invite, "CANCEL", invite.getHeader("To"));
			} else if (state == ACTIVE) {
				req = request("BYE", ++local_cseq);
				close();
			} else if (state == INCOMING) {
				respond(603, null);
				close();
			} else if (state == WAITING) {
				close();
			}
		}
		if (req != null) new TransactionClient(provider, req, this).request();
	}

	/** INFO carrying the DTMF digit. */
	public void info(char c) {
		Message req;
		synchronized (this) {
			if (state != ACTIVE) return;
			req = request("INFO", ++local_cseq);
			req.setBody("application/dtmf-relay", "Signal=" + c + "\r\nDuration=250\r\n");
		}
		new TransactionClient(provider, req, this).request();
	}

	/** re-INVITE with a new contact and sdp. */
	public void modify(String contact, String sdp) {
		Message req;
		synchronized (this) {
			if (state != ACTIVE) return;
			this.contact = new NameAddress(contact);
			local_sdp = sdp;
			req = request("INVITE", ++local_cseq);
			req.setBody("application/sdp", sdp);
		}
		new TransactionClient(provider, req, this).request();
	}

	public synchronized void setLocalSessionDescriptor(String sdp) {
		local_sdp = sdp;
	}

	private Message request(String method, long cseq) {
		return MessageFactory.createRequest(provider, method, remote_target, remote_uri, remote_tag, local_uri,
				local_tag, call_id, cseq, method.equals("INVITE") ? contact : null);
	}

	private void respond(int code, String sdp) {
		last_response = MessageFactory.createResponse(invite, code, local_tag, (code < 300) ? contact : null,
				"application/sdp", sdp);
		provider.sendMessage(last_response);
	}

	private void close() {
		state = CLOSED;
		if (retransmission_to != null) retransmission_to.halt();
		retransmission_to = null;
		provider.stopListening(this);
		provider.removeCall(call_id, this);
	}

	private synchronized int getState() {
		return state;
	}

	private static String sdpOf(Message msg) {
		return (msg.getBody().length() > 0) ? msg.getBody() : null;
	}

	private static boolean sameBranch(Message a, Message b) {
		return b != null && String.valueOf(a.getViaHeader().getBranch()).equals(b.getViaHeader().getBranch());
	}

	/** A request from the provider for this call. */
	public void onReceivedRequest(Message req) {
		String method = req.getRequestLine().getMethod();
		boolean incoming = false, canceling = false, closing = false;
		synchronized (this) {
			if (method.equals("INVITE") && state == WAITING) {
				state = INCOMING;
				invite = req;
				call_id = req.getCallId();
				remote_uri = new NameAddress(req.getHeader("From").getValue());
				remote_tag = req.getFromTag();
				local_uri = new NameAddress(req.getHeader("To").getValue());
				local_tag = SipProvider.pickTag();
				Header c = req.getHeader("Contact");
				remote_target = (c != null) ? new NameAddress(c.getValue()).getAddress()
						: new SipURL("sip:" + req.getRemoteAddress() + ":" + req.getRemotePort());
				respond(100, null);
				incoming = true;
			} else if (method.equals("INVITE") && sameBranch(req, invite)) {
				if (last_response != null) provider.sendMessage(last_response);
			} else if (method.equals("ACK")) {
				if (retransmission_to != null) retransmission_to.halt();
				retransmission_to = null;
			} else if (method.equals("CANCEL")) {
				provider.sendMessage(MessageFactory.createResponse(req, 200, local_tag, null, null, null));
				if (state == INCOMING && sameBranch(req, invite)) {
					respond(487, null);
					close();
					canceling = true;
				}
			} else if (method.equals("INVITE") && state == ACTIVE) {
				provider.sendMessage(MessageFactory.createResponse(req, 200, local_tag, contact, "application/sdp", local_sdp));
			} else {
				provider.sendMessage(MessageFactory.createResponse(req, 200, null, null, null, null));
				if (method.equals("BYE") && state == ACTIVE) {
					close();
					closing = true;
				}
			}
		}
		if (incoming) listener.onCallIncoming(this, local_uri, remote_uri, sdpOf(req), req);
		if (canceling) listener.onCallCanceling(this, req);
		if (closing) listener.onCallClosing(this, req);
	}

	/** A response that no transaction takes: a repeated 2xx gets the ACK again. */
	public void onReceivedResponse(Message resp) {
		Message a;
		synchronized (this) {
			a = ack;
		}
		int code = resp.getStatusLine().getCode();
		if (a != null && code >= 200 && code < 300 && resp.getTransactionMethod().equals("INVITE")) provider.sendMessage(a);
	}

	public void onTimeout(Timer t) {
		Message resp;
		synchronized (this) {
			if (t != retransmission_to) return;
			if (System.currentTimeMillis() >= retransmission_end) {
				retransmission_to = null;
				return;
			}
			interval = Math.min(2 * interval, SipStack.max_retransmission_timeout);
			retransmission_to = new Timer(interval, "2xx", this);
			retransmission_to.start();
			resp = last_response;
		}
		provider.sendMessage(resp);
	}

	public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
		if (!tc.getTransactionMethod().equals("INVITE") || getState() != OUTGOING) return;
		int code = resp.getStatusLine().getCode();
		String reason = resp.getStatusLine().getReason();
		if (code == 100) listener.onCallTrying(this, reason, resp);
		else if (code == 180) listener.onCallRinging(this, reason, resp);
		else if (code == 183) listener.onCallSessionProgress(this, sdpOf(resp), resp);
	}

	/** 2xx to an INVITE: ACK it; a call canceled meanwhile is closed with BYE. */
	public void onTransSuccessResponse(TransactionClient tc, Message resp) {
		if (!tc.getTransactionMethod().equals("INVITE")) return;
		int old;
		Message a;
		synchronized (this) {
			old = state;
			if (state == OUTGOING || state == CANCELING) {
				remote_tag = resp.getToTag();
				Header c = resp.getHeader("Contact");
				if (c != null) remote_target = new NameAddress(c.getValue()).getAddress();
				state = ACTIVE;
			}
			a = ack = request("ACK", resp.getCSeqHeader().getSequenceNumber());
		}
		provider.sendMessage(a);
		if (old == OUTGOING) listener.onCallAccepted(this, sdpOf(resp), resp);
		else if (old == CANCELING) hangup();
	}

	public void onTransFailureResponse(TransactionClient tc, Message resp) {
		int code = resp.getStatusLine().getCode();
		if ((code == 401 || code == 407) && authenticate(tc.getRequestMessage(), resp, code)) return;
		if (!tc.getTransactionMethod().equals("INVITE")) return;
		int old;
		synchronized (this) {
			old = state;
			if (state == OUTGOING || state == CANCELING) close();
		}
		if (old == OUTGOING) listener.onCallRefused(this, resp.getStatusLine().getReason(), resp);
	}

	public void onTransTimeout(TransactionClient tc) {
		if (!tc.getTransactionMethod().equals("INVITE")) return;
		int old;
		synchronized (this) {
			old = state;
			if (state == OUTGOING || state == CANCELING) close();
		}
		if (old == OUTGOING) listener.onCallTimeout(this);
	}

	/** Sends req again, once, with credentials for resp's challenge; false when it cannot. */
	private boolean authenticate(Message req, Message resp, int code) {
		String method = req.getTransactionMethod();
		Header challenge = resp.getHeader((code == 401) ? "WWW-Authenticate" : "Proxy-Authenticate");
		if (passwd == null || challenge == null || method.equals("CANCEL") || req.hasHeader("Authorization")
				|| req.hasHeader("Proxy-Authorization")) return false;
		WwwAuthenticateHeader wah = new WwwAuthenticateHeader(challenge);
		if (realm != null && !realm.equals(wah.getRealmParam())) return false;
		Message msg = new Message(req);
		synchronized (this) {
			if (state != OUTGOING && state != ACTIVE) return false;
			msg.setCSeqHeader(new CSeqHeader(++local_cseq, method));
			ViaHeader via = msg.getViaHeader();
			via.setBranch(SipProvider.pickBranch());
			msg.removeViaHeader();
			msg.addViaHeader(via);
			AuthorizationHeader ah = new DigestAuthentication(method, msg.getRequestLine().getAddress().toString(), wah,
					(wah.getQopOptionsParam() != null) ? "auth" : null, null, username, passwd).getAuthorizationHeader();
			msg.setHeader((code == 401) ? ah : new Header("Proxy-Authorization", ah.getValue()));
			if (method.equals("INVITE") && state == OUTGOING) invite = msg;
		}
		new TransactionClient(provider, msg, this).request();
		return true;
	}
}

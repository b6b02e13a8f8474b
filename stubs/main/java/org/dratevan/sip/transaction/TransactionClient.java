// Stands in for the missing org.dratevan SIP library (transaction): a UDP client transaction (RFC 3261 17.1).
package org.dratevan.sip.transaction;

import org.dratevan.sip.message.Message;
import org.dratevan.sip.message.MessageFactory;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipStack;
import org.dratevan.tools.Timer;
import org.dratevan.tools.TimerListener;

public class TransactionClient implements TimerListener {
	private final SipProvider provider;
	private final Message request;
	private final TransactionClientListener listener;
	private final boolean invite;
	private Timer retransmission_to, transaction_to;
	private long interval;
	private boolean proceeding, terminated;

	/** Keeps a copy of req, so that the caller may change req afterwards. */
	public TransactionClient(SipProvider provider, Message req, TransactionClientListener listener) {
		this.provider = provider;
		this.request = new Message(req);
		this.listener = listener;
		this.invite = request.getTransactionMethod().equals("INVITE");
	}

	public String getTransactionMethod() { return request.getTransactionMethod(); }

	public Message getRequestMessage() { return request; }

	public void request() {
		synchronized (this) {
			provider.addTransaction(request, this);
			interval = SipStack.retransmission_timeout;
			retransmission_to = start(interval, "Retransmission");
			transaction_to = start(SipStack.transaction_timeout, "Transaction");
		}
		provider.sendMessage(request);
	}

	private Timer start(long time, String label) {
		Timer t = new Timer(time, label, this);
		t.start();
		return t;
	}

	public void onReceivedResponse(Message resp) {
		int code = resp.getStatusLine().getCode();
		synchronized (this) {
			if (terminated) return;
			if (code < 200) {
				proceeding = true;
				if (invite) halt();
			} else {
				terminate();
			}
		}
		if (code < 200) {
			listener.onTransProvisionalResponse(this, resp);
		} else if (code < 300) {
			listener.onTransSuccessResponse(this, resp);
		} else {
			if (invite) provider.sendMessage(MessageFactory.createSameTransactionRequest(request, "ACK", resp.getHeader("To")));
			listener.onTransFailureResponse(this, resp);
		}
	}

	public void onTimeout(Timer t) {
		synchronized (this) {
			if (terminated) return;
			if (t == transaction_to) {
				terminate();
			} else if (t == retransmission_to) {
				// INVITE: interval doubles (Timer A); others: doubles up to T2, T2 once proceeding (Timer E)
				interval = (!invite && proceeding) ? SipStack.max_retransmission_timeout
						: (invite) ? 2 * interval : Math.min(2 * interval, SipStack.max_retransmission_timeout);
				retransmission_to = start(interval, "Retransmission");
			} else {
				return;
			}
		}
		if (t == transaction_to) listener.onTransTimeout(this);
		else provider.sendMessage(request);
	}

	private void halt() {
		if (retransmission_to != null) retransmission_to.halt();
		if (transaction_to != null) transaction_to.halt();
	}

	private void terminate() {
		terminated = true;
		halt();
		provider.removeTransaction(request);
	}
}

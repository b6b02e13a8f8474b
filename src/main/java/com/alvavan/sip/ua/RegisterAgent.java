package com.alvavan.sip.ua;

import android.util.Log;

import com.alvavan.sip.User;

import java.io.IOException;
import java.net.SocketException;

import org.dratevan.net.IpAddress;
import org.dratevan.sip.address.SipURL;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.message.MessageFactory;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipStack;
import org.dratevan.sip.transaction.TransactionClient;
import org.dratevan.sip.transaction.TransactionClientListener;
import org.dratevan.tools.Timer;
import org.dratevan.tools.TimerListener;

/**
 * SIP registration client side.
 * It sends a SIP REGISTER request to the registrar server, and waits for the response.
 */

public class RegisterAgent implements TransactionClientListener, TimerListener {
	/**
	 * Cap on 401 retries per register() call, since register() resets attempts to zero.
	 */
	static final int MAX_ATTEMPTS = 7;
	int attempts;
	int expire_time;
	boolean loop;
	private Message sipMsg = null;
	private User userProfile;
	private Timer keepAlive_to = null;
	private Timer ping_to = null;
	IpAddress dest_ipaddr;
	int dest_port;

	private SipProvider sip_provider;
	/**
	 * REGISTERING also counts as registered in isRegistered().
	 */
	STATE currentState = STATE.UNREGISTERED;

	private IRegisterListener listener;

	enum STATE {
		UNREGISTERED, REGISTERING, REGISTERED, DEREGISTERING
	};

	public RegisterAgent(SipProvider sip_provider, User userProfile,
			IRegisterListener listener) {
		this.listener = listener;
		this.sip_provider = sip_provider;
		this.userProfile = userProfile;
		this.expire_time = SipStack.default_expires;
	}

	/**
	 * The listener is cleared first so the unregister below reports nothing back.
	 */
	public void halt() {
		listener = null; // do not call back
		unregister();
	}

	/** Whether it is registered */
	public boolean isRegistered() {
		return currentState == STATE.REGISTERED || currentState == STATE.REGISTERING;
	}

	/**
	 * Register contact address (to registrar server).
	 * 'expires' is also notified in the Expires header field.
	 * @return true on success; false otherwise, such as the register agent is inactive OR last registration, or registration process is running */
	public boolean register() {
		Log.i("sipua", "register expired time " + expire_time);
		return this.register(this.expire_time);
	}

	/**
	 * Register contact address (to registrar server).
	 * When expires<=0, it sends an UNREGISTER request.
	 * @return true on success; otherwise, such as the register agent is inactive OR last registration, or registration process is running */
	public boolean register(int expire_time) {
		// Registration is only accepted from UNREGISTERED or REGISTERED, and unregistration only
		// from REGISTERED; any other state returns false without sending.
		boolean result = false;
		attempts = 0;
		if (expire_time > 0) {
			// registering
			if (currentState != STATE.UNREGISTERED
					&& currentState != STATE.REGISTERED) {
				return result;
			}
			this.expire_time = expire_time;
			currentState = STATE.REGISTERING;
		} else {
			// unregistering
			if (currentState != STATE.REGISTERED) {
				return result;
			}
			expire_time = 0;
			currentState = STATE.DEREGISTERING;
		}

		// The first request is built from the profile and fixes the ping target; later requests
		// reuse it with a new CSeq and branch.
		if (sipMsg == null) {
			sipMsg = MessageFactory.createRegisterRequest(sip_provider,
					userProfile.targetNameAddress, userProfile.fromNameAddress,
					userProfile.contactNameAddress);

			Log.i("RegisterAgent", userProfile.targetNameAddress.toString());
			Log.i("RegisterAgent", userProfile.fromNameAddress.toString());
			Log.i("RegisterAgent", userProfile.contactNameAddress.toString());

			SipURL to_url = userProfile.targetNameAddress.getAddress();
			dest_ipaddr = new IpAddress(to_url.getHost());
			dest_port = to_url.getPort();

		} else {
			SipFormMessage.updateForNextTransaction(sipMsg);
		}

		// An expiry of zero here makes this request an unregistration.
		SipFormMessage.setExpiresHeader(sipMsg, expire_time);
		TransactionClient transaction = new TransactionClient(sip_provider,
				sipMsg, this);
		transaction.request();

		return true;
	}

	/** Unregister contact address (to registrar server).
	 * The "expires" value is also notified in the Expires header field */
	public void unregister() {
		Log.i("sipua", "unregister");
		if (ping_to != null)
		{
			ping_to.halt();
			ping_to = null;
		}

		if(keepAlive_to != null)
			keepAlive_to.halt();

		// sipMsg is cleared after a register(0) that sends, so that request still reuses the old
		// message and the next registration builds a fresh one; a refresh in flight keeps it.
		if (register(0))
			sipMsg = null;
	}

	/** When a transaction has a provisional response (1XX) */
	public void onTransProvisionalResponse(TransactionClient transaction,
			Message resp) {
	}

	/** When a transaction has a success response (2XX) */
	public void onTransSuccessResponse(TransactionClient transaction, Message resp) {
		Log.i("sipua", "RegisterAgent onTransSuccessResponse");

		String method = transaction.getTransactionMethod();
		if (method.equals("REGISTER")) {
			// Any success that does not complete REGISTERING is treated as the end of an
			// unregistration.
			currentState = (currentState == STATE.REGISTERING) ? STATE.REGISTERED : STATE.UNREGISTERED;
			if (currentState == STATE.REGISTERED) {
				if (resp.hasExpiresHeader())
					expire_time = resp.getExpiresHeader().getDeltaSeconds();
				Log.i("sipua", "REGISTER onTransSuccessResponse expire=" + expire_time);
				// register keepalive
				keepAlive_to = new Timer(expire_time*34, "KeepAlive", this);
				keepAlive_to.start();

				// Only one ping chain may run; each ping timeout starts the next one.
				if (ping_to == null) {
					ping_to = new Timer(20*1000, "ping", this);
					ping_to.start();
				}
				if (listener != null)
					listener.onRegistrationSuccess(resp);
			} else if (currentState == STATE.UNREGISTERED) {
				if (listener != null)
					listener.onUnregistrationSuccess();
			}

		}
	}

	/** When a transaction has a failure response (3XX-6XX) */
	public void onTransFailureResponse(TransactionClient transaction, Message resp)
	{
		Log.i("sipua", "RegisterAgent onTransFailureResponse");
		String method = transaction.getTransactionMethod();
		if (method.equals("REGISTER")) {
			boolean success = false;
			int code = SipExtractMessage.getStatusCode(resp);
			// Only a 401 challenge is answered; other codes and exhausted retries fall through to
			// failure.
			if (code == 401) {
				success = resendWithAuthentication(resp);
			}

			if (!success) {
				currentState = STATE.UNREGISTERED;
								if (listener != null)
									listener.onRegistrationFailure(code, resp);
			}
		}
	}

	/** When a transaction times out */
	public void onTransTimeout(TransactionClient transaction) {
		Log.i("sipua", "RegisterAgent onTransTimeout");
		currentState = STATE.UNREGISTERED;
		// Unless the agent was halted, if the profile can move to another server, a fresh message is
		// built for that host and registration is retried with no failure reported.
		if (listener == null || !userProfile.tryNextServer())
		{
			if (listener != null) {
				listener.onRegistrationFailure(408, null);
			}
		}
		else
		{
			sipMsg = null;
			this.register();
		}
	}

	private boolean resendWithAuthentication(Message resp) {
		boolean result = false;

		// The retry can only run while a request message exists; otherwise the caller reports
		// failure.
		if (attempts < MAX_ATTEMPTS) {
			attempts++;
			if (sipMsg != null) {
				SipFormMessage.updateForNextTransaction(sipMsg);
				SipFormMessage.generateRequestWithWwwAuthorizationheader(resp,
						sipMsg, userProfile.getUsername(), userProfile
								.getPassword());

				TransactionClient t = new TransactionClient(sip_provider,
						sipMsg, this);
				t.request();

				result = true;
			}
		}

		return result;
	}

	public void onTimeout(Timer t) {
		if (t == keepAlive_to)
		{
			Log.i("sipua", "KeepAlive timeout");
			// On refresh the state is reset so register() accepts the request.
			attempts = 0;
			currentState = STATE.UNREGISTERED;
			this.register(this.expire_time);
		}

		if (t == ping_to) {
			Log.i("sipua", "ping");
			try {
				// Each ping re-arms a 20 s timer; if the send fails, the chain stops.
				sip_provider.sendPing(dest_ipaddr, dest_port);
				ping_to = new Timer(20*1000, "ping", this);
				ping_to.start();
			} catch (SocketException e) {
				// A SocketException is reported, but an IOException stops the ping chain without
				// any report.
				if (listener != null) {
					listener.onSocketError();
				}
			} catch (IOException e) {
			}
		}
	}
}

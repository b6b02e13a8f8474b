/*
 * Runs SIP calls: it sets the SipStack timers and the HTTP tunnel address, owns the provider, a
 * RegisterAgent and two UserAgents, and relays their callbacks to listeners. initialise must run
 * before register, call or sms, because each of them builds an agent on the provider it creates.
 * One agent is kept listening for incoming calls; when a call is accepted it becomes current_ua
 * and a new listener is made later. Agent state changes are filtered by cookie, stored in state
 * and fanned out to call listeners. halt shuts down in order through the registration callbacks.
 */
package com.alvavan.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvavan.sip.ua.CallState;
import com.alvavan.sip.ua.ICall;
import com.alvavan.sip.ua.ICallAgentListener;
import com.alvavan.sip.ua.ICallListener;
import com.alvavan.sip.ua.IRegisterListener;
import com.alvavan.sip.ua.ISMSAgentListener;
import com.alvavan.sip.ua.RegisterAgent;
import com.alvavan.sip.ua.SMSAgent;
import com.alvavan.sip.ua.SipExtractMessage;
import com.alvavan.sip.ua.UserAgent;
import com.alvavan.spice.R;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.util.CallLog;
import com.alvavan.util.HTTPTunnel;
import com.alvavan.util.StringUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.dratevan.sip.header.Header;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipStack;

public class CallMgr implements IRegisterListener, ISMSAgentListener, ICallAgentListener, IPhoneStateListener {
	private Context context;
	private SipProvider sip_provider;
	private User user_profile;
	private RegisterAgent ra;
	/**
	 * current_ua is the agent of the active call; listen_ua waits for an incoming call and is
	 * handed over to current_ua when that call is accepted.
	 */
	private UserAgent current_ua, listen_ua;
	private CallLog callLog;

	private Set<ICallListener> callListeners;
	/**
	 * A plain HashSet, so every access goes through the synchronized add, remove and registration
	 * callbacks.
	 */
	private Set<IRegisterListener> registerListeners;
	private ISMSAgentListener smslistener;

	private boolean registered;
	private boolean halt;
	/**
	 * Set once a call reaches INCALL, so that the return to idle re-registers instead of only
	 * restoring the listener.
	 */
	private boolean requireRegister;
	/**
	 * Tracks membership in PhoneStateReceiver's static listener set, so this manager is added once
	 * and removed once.
	 */
	private boolean hasPhoneListener;

	/**
	 * Cookie given to each new UserAgent; if incrementing overflows to a negative value it wraps
	 * back to 0.
	 */
	private int counter;
	private CallState state = CallState.UA_STATE_IDLE;
	/**
	 * Time of the latest incoming call, shared by onIncomingCall and onMissedCall for the call
	 * log.
	 */
	private long incomingCallTime;

	public CallMgr(Context context, User user_profile) {
		this.context = context;
		callLog = new CallLog(context);

		// These are static SipStack settings, so they apply to every provider created afterwards,
		// including the one made in initialise.
		SipStack.init(null);
		SipStack.debug_level = 0;
		SipStack.retransmission_timeout = 1000;
		SipStack.max_retransmission_timeout = 4000;
		SipStack.transaction_timeout = 10000;

		this.user_profile = user_profile;
		// Screens add and remove call listeners on the UI thread while SIP threads deliver states.
		callListeners = new CopyOnWriteArraySet<ICallListener>();
		registerListeners = new HashSet<IRegisterListener>();

		// The tunnel address is a host:port string, split by StringUtil into HTTPTunnel's static
		// host and port.
		String addr = user_profile.getTunnelIP();
		HTTPTunnel.default_addr = StringUtil.getIP(addr);
		HTTPTunnel.default_port = StringUtil.getPort(addr);
	}

	public void initialise(String ip) {
		// Every agent created later is bound to this provider, so it must exist before register,
		// call, sms or listen.
		sip_provider = new SipProvider(ip, 0);
	}

	public boolean isRegister() {
		return registered;
	}

	public CallState getState() {
		return state;
	}

	public CallLog getCallLog() {
		return callLog;
	}

	public User getUser() {
		return user_profile;
	}

	public boolean isIdle() {
		return state == CallState.UA_STATE_IDLE;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Starts the incoming-call listener first. Then, if a username exists, it replaces any
	 * RegisterAgent and begins registering. It returns false only for a missing profile or an
	 * empty username; the outcome arrives later through onRegistrationSuccess or
	 * onRegistrationFailure.
	 */
	public boolean register() {
		boolean success = false;
		listen();
		if (user_profile == null || user_profile.getUsername().equals(""))
			Log.i("mediaring", "Cannot register, no user profile"); 
		else {
			Log.i("mediaring", "register"); 

			// The previous agent is halted before the field is overwritten and it becomes
			// unreachable.
			if (ra != null)
				ra.halt();

			ra = new RegisterAgent(sip_provider, user_profile, this);
			ra.register();
			// Clears the flag set during a connected call, since a fresh registration has just
			// started.
			requireRegister = false;
			success = true;
		}
		return success;
	}

	/**
	 * Clears registered at once, without waiting for the server's reply, and marks the user
	 * offline with cause 0.
	 */
	public void unregister() {
		registered = false;
		if (ra != null)
			ra.unregister();
		user_profile.setOffline(0);
	}

	public void halt() {
		Log.i("mediaring", "CallMgr halt");
		// Once set, a registration success unregisters, and a registration failure or an
		// unregistration success shuts the provider down, instead of reporting. An agent that is
		// not registered has nothing to unregister, so the provider shuts down at once.
		halt = true;
		if (ra != null && ra.isRegistered())
			ra.unregister();
		else
			terminate();
	}

	/**
	 * Stops and drops the provider; after this, initialise is needed again before any call,
	 * register or getLocalIP.
	 */
	private void terminate() {
		Log.i("mediaring", "CallMgr terminate");
		if (sip_provider != null) {
			sip_provider.halt();
			sip_provider = null;
		}
	}

	/**
	 * Joins the via address and the port as host:port.
	 */
	public String getLocalIP() {
		String addr = sip_provider.getViaAddress() + ":";
		addr += sip_provider.getPort();
		return addr;
	}

	/**
	 * Adding a listener at once pushes the current state to all listeners, the new one included,
	 * so a screen that just opened starts in sync.
	 */
	public boolean addCallListener(ICallListener listener) {
		boolean ret = callListeners.add(listener);
		fireCallListener();
		return ret;
	}

	public void removeCallListener(ICallListener listener) {
		callListeners.remove(listener);
	}
	
	public synchronized boolean addRegisterListener(IRegisterListener listener) {
		Log.i("mediaring", "addRegisterListener " + listener.toString()); 
		return registerListeners.add(listener);
	}

	public synchronized void removeRegisterListener(IRegisterListener listener) {
		Log.i("mediaring", "removeRegisterListener " + listener.toString()); 
		registerListeners.remove(listener);
	}
	
	public ICall getCall() {
		return current_ua;
	}
	/**
	 * Cookie of the agent whose states are tracked; -1 means none, and the first agent to report
	 * then claims it.
	 */
	private int activeCookie = -1;
	/**
	 * Logs the call, makes a new UserAgent the current call and starts it with option strings. It
	 * always returns 0; progress is reported through onCallState.
	 */
	public int call(Context context, String target_url) {
		int res = 0;

		callLog.outgoingCall(target_url, System.currentTimeMillis());

		// Percent-encodes @, so user@host becomes user%40host.
		if (target_url.contains("@"))
			target_url = target_url.replace("@", "%40");

		current_ua = new UserAgent(counter, sip_provider, user_profile, this);
		if (++counter < 0)
			counter = 0;

		// prepare call options
		String[] props = new String[(user_profile.useTunnel() ? 1 : 0) + 1];
		int index = 0;
		if (user_profile.useTunnel()) {
			String src_ip = HTTPTunnel.firewallIP;
			if (src_ip != null)
				props[index++] = "Src-IP " + src_ip;
		}
		int num_frames = user_profile.getAudioFrame();
		props[index++] = "Audio-Frames " + num_frames;
		// make a call
		current_ua.call(context, target_url, props);
		return res;
	}

	/**
	 * Only the latest listener is kept, so the results of an earlier SMS still in flight reach the
	 * newer listener.
	 */
	public boolean sms(String context_id, String dest, String subject, ISMSAgentListener listerner) {
		smslistener = listerner;
		SMSAgent agent = new SMSAgent(sip_provider, user_profile, this);	
		return agent.sendSMS(context_id, dest, null, subject);
	}

	//IRegisterListener
	@Override
	public synchronized void onRegistrationSuccess(Message response) {
		Log.i("mediaring", "CallMgr onRegistrationSuccess");
		// A refresh that was in flight when halt() came in still ends in the unregister.
		if (halt) {
			ra.unregister();
			return;
		}
		// Normal path: mark as registered, let the profile read its data from the response and go
		// online, then notify the listeners while this lock is held.
		registered = true;
		user_profile.retrieveRegistrationInfo(response);
		user_profile.setOnline();
		for (IRegisterListener listener : registerListeners)
			listener.onRegistrationSuccess(response);
	}

	@Override
	public synchronized void onRegistrationFailure(int error, Message response) {
		Log.i("mediaring", "CallMgr onRegistrationFailure " + error); 
		// A failure always clears registered; while halting, listeners are not told and the
		// provider shuts down instead.
		registered = false;
		if (!halt) {
			for (IRegisterListener listener : registerListeners)
				listener.onRegistrationFailure(error, response);
			// The offline cause comes from the reason parsed from the response, or from the
			// agent's error code when there is no response.
			int cause = (response != null) ? SipExtractMessage.getReasonCause(response) : error;
			user_profile.setOffline(cause);
		} else
			terminate();
	}
	
	@Override
	public synchronized void onUnregistrationSuccess() {
		Log.i("mediaring", "CallMgr onUnregistrationSuccess");
		if (halt)
			terminate();
	}

	@Override
	public void onSocketError() {
		// Hangs up any call that is not idle and reports offline with 408, the SIP request-timeout
		// code.
		if (state != CallState.UA_STATE_IDLE && current_ua != null)
			current_ua.hangup();
		user_profile.setOffline(408);
	}
	
	// keeps one user agent listening for incoming calls
	private void listen() {
		// Creates an agent only when none is waiting; onIncomingCall clears listen_ua first, which
		// forces a new one.
		if (listen_ua == null) {
			listen_ua = new UserAgent(counter, sip_provider, user_profile, this);
			if (++counter < 0)
				counter = 0;
			listen_ua.listen();
		}
	}
	//ISMSAgentListener
	@Override
	public void onSMSSuccess(String context_id, Message response) {
		Log.i("mediaring", "onSMSSuccess for " + context_id); 
		if (smslistener != null)
			smslistener.onSMSSuccess(context_id, response);
		
		// The balance header name comes from a string resource; if the response carries that
		// header, its value becomes the profile balance.
		String balance = context.getResources().getString(R.string.Balance);
		if (response.hasHeader(balance)) {
			Header header = response.getHeader(balance);
			String value = header.getValue();
			user_profile.setBalance(value);
		}		
	}

	@Override
	public void onSMSFailure(String context_id, int error, Message response) {
		Log.i("mediaring", "onSMSFailure for " + context_id); 
		if (smslistener != null)
			smslistener.onSMSFailure(context_id, error, response);
	}
	
	//ICallAgentListener
	@Override
	public void onCallState(int cookie, CallState state) {
		// States from agents other than the active cookie are ignored. For example, while cookie 3
		// is in a call, a state from cookie 4 is dropped until cookie 3 reports idle and resets
		// activeCookie to -1.
		if (activeCookie < 0)
			activeCookie = cookie;
		if (activeCookie == cookie) {
			Log.i("mediaring", "state " + state); 
			this.state = state;
			if (state != CallState.UA_STATE_IDLE) {
				if (state == CallState.UA_STATE_INCALL)
					requireRegister = true;
				// Any state other than idle subscribes to cellular line changes, so a cellular
				// call can hold or resume the SIP call.
				if (!hasPhoneListener) {
					hasPhoneListener = true;
					PhoneStateReceiver.addPhoneStateListener(this);
				}
			} else {
				// Going idle frees the cookie and the call and unsubscribes. It then re-registers
				// after a connected call, or otherwise only restores the incoming-call listener
				// (register also calls listen).
				activeCookie = -1;
				current_ua = null;
				if (hasPhoneListener) {
					hasPhoneListener = false;
					PhoneStateReceiver.removePhoneStateListener(this);
				}
				if (requireRegister) {
					register();
				} else
					listen();
			}
			// Listeners are notified of every tracked change, idle included.
			fireCallListener();
		}
	}

	@Override
	public void onSendMediaError(String reason) {
		for (ICallListener listerner : callListeners)
			listerner.onSendMediaError(reason);
	}
	
	@Override
	public void onIncomingCall(int cookie, String caller) {
		Log.i("mediaring", "onIncomingCall"); 
		incomingCallTime = System.currentTimeMillis();
		// The call is rejected as busy and logged as missed unless the tracked state is
		// INCOMING_CALL and the cellular line is idle; a rejected agent is replaced by a new
		// listener at once.
		if (state != CallState.UA_STATE_INCOMING_CALL || !PhoneStateReceiver.getState().equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			callLog.missedCall(incomingCallTime);
			listen_ua.busy();
			listen_ua = null;
			listen();
		} else {
			// Accepted: the listening agent becomes the current call, and the call screen opens.
			// The next listener is created when this call returns to idle.
			current_ua = listen_ua;
			current_ua.setRemoteName(caller);
			listen_ua = null;
			callLog.incomingCall(caller, incomingCallTime);
			SunnoFactory.gotoCallScreen(context);
		}
	}

	@Override
	public void onMissedCall() {
		callLog.missedCall(incomingCallTime);
	}
	
	private void fireCallListener() {
		for (ICallListener listerner : callListeners)
			listerner.onCallState(state);
	}
	
	//Ringer
	static final long[] vibratePattern = new long[] {0, 1000, 1000};
	private MediaPlayer ringbackPlayer;
	private Vibrator vibrator;
	
	/**
	 * Loops the ringback tone only in normal ringer mode, and vibrates only in vibrate mode when
	 * asked; the null checks make a repeated call a no-op while ringing continues.
	 */
	public void playRing(Context context, boolean ringback, boolean vibration) {
		Log.i("mediaring", "playRing"); 
		Log.e("CallMgr", "Incoming GSM2 Call");
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = am.getRingerMode();
		try {
			if (ringerMode == AudioManager.RINGER_MODE_NORMAL && ringbackPlayer == null) {
				ringbackPlayer = MediaPlayer.create(context, R.raw.ringback);
				ringbackPlayer.setLooping(true);
				ringbackPlayer.start();
			}
			if (vibration && ringerMode == AudioManager.RINGER_MODE_VIBRATE  && vibrator == null) {
				vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				// The pattern waits 0 ms, vibrates for 1000 ms and pauses for 1000 ms; repeat
				// index 1 loops from the vibrate step.
				vibrator.vibrate(vibratePattern, 1);
			}
		} catch (Exception e) {
			Log.i("mediaring", String.valueOf(e.getMessage())); 
		}
	}

	/**
	 * Same tone as playRing, but it ignores the ringer mode and never vibrates.
	 */
	public void playLocalRing(Context context, boolean ringback, boolean vibration) {
		Log.i("mediaring", "playRing"); 
		Log.e("CallMgr", "Incoming GSM2 Call");
		try {
			if (ringbackPlayer == null) {
				ringbackPlayer = MediaPlayer.create(context, R.raw.ringback);
				ringbackPlayer.setLooping(true);
				ringbackPlayer.start();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void stopRing() {
		Log.i("mediaring", "stopRing"); 
		try {
			// Stop, reset and release free the player; nulling both fields lets the next playRing
			// start again.
			if (ringbackPlayer != null) {
				ringbackPlayer.stop();
				ringbackPlayer.reset();
				ringbackPlayer.release();
				ringbackPlayer = null;
			}
			
			if (vibrator != null) {
				vibrator.cancel();
				vibrator = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onPhoneIdle() {
		// When the cellular line goes idle, a SIP call held by onPhoneConnected is resumed and its
		// screen is shown; otherwise the app returns home.
		if (state == CallState.UA_STATE_HOLD) {
			current_ua.setHold(false);
			SunnoFactory.gotoCallScreen(context);
		}
		else 
			SunnoFactory.gotoHome(context);
	}

	@Override
	public void onPhoneRing() {
		Log.e("CallMgr", "Incoming GSM Call");
		// Only reads and logs volumes; nothing is changed.
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = am.getRingerMode();
		int maxRingVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING);
		int voiceCallVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		Log.e("CallMgr", "Incoming GSM Call vol1" + maxRingVolume);
		Log.e("CallMgr", "Incoming GSM Call vol2" + voiceCallVolume);
	}

	@Override
	public void onPhoneConnected() {
		// A cellular call going off-hook puts an active SIP call on hold; onPhoneIdle resumes it.
		if (state == CallState.UA_STATE_INCALL) {
			current_ua.setHold(true);
		}
	}
}

/*
 * Drives a single SIP call through the call layer and the media engine and reports each step to
 * the listener. Outgoing calls go through call(), which builds a local SDP offer (with random key
 * attributes when encryption is on) and sends an INVITE. Incoming calls arrive in onCallIncoming,
 * which picks one audio codec and rings; accept() then answers with that SDP. Call-layer callbacks
 * move call_state through changeStatus, which stops media on idle, stops ringing and notifies the
 * listener. The call, sdp, remote_sdp and media fields are shared by these paths and replaced for
 * each new call.
 */
package com.alvavan.sip.ua;

import android.content.Context;
import android.util.Log;

import com.alvavan.sip.IMedia;
import com.alvavan.sip.IMediaEvents;
import com.alvavan.sip.User;
import com.alvavan.spice.Define;
import com.alvavan.spice.SunnoFactory;

import java.security.SecureRandom;
import java.util.Vector;

import org.dratevan.sdp.AttributeField;
import org.dratevan.sdp.ConnectionField;
import org.dratevan.sdp.MediaDescriptor;
import org.dratevan.sdp.SessionDescriptor;
import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.call.Call;
import org.dratevan.sip.call.CallListenerAdapter;
import org.dratevan.sip.call.ExtendedCall;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.provider.SipProvider;

/**
 * Bridges one SIP call at a time between the dratevan call layer, the media engine and the listener.
 * Every state change goes through changeStatus so that listeners and media stay in step.
 */
public class UserAgent extends CallListenerAdapter implements ICall, IMediaEvents {
	/** Source for media encryption keys */
	private static final SecureRandom KEY_RANDOM = new SecureRandom();

	/** Current call target */
	private String target;

	/** Current call */
	private Call call;

	/** Media */
	private IMedia media;

	/** SDP */
	private SessionDescriptor sdp;

	/** Remote SDP */
	private SessionDescriptor remote_sdp;

	/** SIP provider */
	private SipProvider sip_provider;

	/** User profile */
	private User user_profile;

	/** Call state */
	private CallState call_state = CallState.UA_STATE_IDLE;

	/** account cookie */
	int cookie;

	/**
	 * Time-Left header from the latest session progress response, replaced on each one and read by
	 * both time-left getters.
	 */
	private Header time_left;

	/**
	 * Cause and text of the latest refusal, set only in onCallRefused.
	 */
	private int reason_cause;
	private String reason_text;
	private ICallAgentListener listener;
	/**
	 * True only after an acceptable incoming INVITE; call() resets it to false.
	 */
	boolean incomingCall;
	/**
	 * Local hold flag, changed only through setHold.
	 */
	private boolean hold = false;

	public UserAgent(int account_cookie, SipProvider sip_provider,
			User user_profile, ICallAgentListener listener) {
		super();
		this.cookie = account_cookie;
		this.sip_provider = sip_provider;
		this.user_profile = user_profile;
		this.listener = listener;
	}

	/**
	 * Arms a new call object to wait for an incoming INVITE. When a call exists and the agent is
	 * not idle, it returns false and leaves that call alone.
	 */
	public boolean listen() {
		if (statusIs(CallState.UA_STATE_IDLE) || call == null) {
			call = createCallObject();
			call.listen();
			Log.i(Define.MYLOG, "listen is " + call.toString());
			return true;
		}
		return false;
	}

	@Override
	public boolean isIncomingCall() {
		return incomingCall;
	}

	@Override
	public String getRemoteName() {
		// An escaped at sign is shown as '@', so a target of user%40host reads as user@host.
		return target.contains("%40") ? target.replace("%40", "@") : target;
	}

	public void setRemoteName(String name) {
		// A leading quote drops the first and last characters, so "\"user%40host\"" becomes
		// user@host once the escape is replaced.
		if (name.startsWith("\""))
			target = name.substring(1, name.length() - 1);
		else
			target = name;
		if (target.contains("%40"))
			target = target.replace("%40", "@");
	}

	public boolean call(Context screen, String target, String[] options) {
		boolean result = false;
		Log.i(Define.MYLOG, "call " + target);
		incomingCall = false;

		this.target = target;
		// Idle must be read before changeStatus below; that call moves the state to outgoing, so a
		// later check would never see idle.
		boolean idle = statusIs(CallState.UA_STATE_IDLE);

		changeStatus(CallState.UA_STATE_OUTGOING_CALL);
		// The offer lists every configured audio codec; updateLocalSdp later narrows it to the one
		// the remote picks.
		sdp = new SessionDescriptor(user_profile.fromUrl,
				sip_provider.getViaAddress());
		
		SipFormMessage.addMediaDescriptor(sdp, "audio",
				user_profile.audio_port, user_profile.audio_codecs,
				user_profile.audio_attrs);

		if(SunnoFactory.useEncryption()) {
			MediaDescriptor mediaDescriptor = sdp.getMediaDescriptor("audio");
	        if (mediaDescriptor != null)
	        {
	        	// Symmetric key
				String byteStr = nextHexString(16);
				String attribute = String.format("audio-crypto key=%s len=%d", byteStr, 4);
	        	AttributeField attributeField = new AttributeField("x-mr", attribute);
	            mediaDescriptor.addAttribute(attributeField);
	            attributeField = new AttributeField("x-mr", "fer2.0");
	            mediaDescriptor.addAttribute(attributeField);
	        }
		}
		
		// As in listen(), a new call object sends the INVITE whenever the agent was idle or had none.
		// Otherwise false is returned, though the state and sdp have already changed.
		if (call == null || idle) {
			call = createCallObject();

			// The server address is appended to this.target itself, so getRemoteName returns the
			// full name@server form for outgoing calls.
			target += "@";
			target += user_profile.getServerIP();
			Log.i(Define.MYLOG, "calling " + target);
			call.call(sip_provider.completeNameAddress(target).toString(), sdp.toString(), options);
			// Media is created after the INVITE is sent and starts with the speaker off. Audio
			// starts only once a remote SDP arrives.
			media = SunnoFactory.createMedia(screen, this);
			setSpeaker(false);
			result = true;
		}
		return result;
	}

	/** Random hex string of the given length from a secure source */
	private static String nextHexString(int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			builder.append(Character.forDigit(KEY_RANDOM.nextInt(16), 16));
		return builder.toString();
	}

	/**
	 * Each call object carries the profile's credentials and reports back to this agent as its
	 * listener.
	 */
	private Call createCallObject() {
		return new ExtendedCall(sip_provider, user_profile.fromUrl,
				user_profile.contactUrl, user_profile.getUsername(), null,
				user_profile.getPassword(), this);
	}

	@Override
	public void accept(Context context) {
		Log.i(Define.MYLOG, "accept");
		if (call != null) {
			if (media == null) {
				media = SunnoFactory.createMedia(context, this);
			}

			if (listener != null) {
				listener.stopRing();
			}

			// Answers with the single-codec SDP built in onCallIncoming, so sdp must already be
			// set. The state becomes in-call before media starts.
			call.accept(sdp.toString());
			changeStatus(CallState.UA_STATE_INCALL);
			launchMediaApplication();
		}
	}
	public void busy() {
		Log.i(Define.MYLOG, "busy");
		if (call != null) {
			call.busy();
			changeStatus(CallState.UA_STATE_IDLE);
		}
	}

	@Override
	public void hangup() {
		Log.i(Define.MYLOG, "hangup");
		if (call != null) {
			call.hangup();
		}
		// The state moves to idle even when there is no call, which still stops any media through
		// changeStatus.
		changeStatus(CallState.UA_STATE_IDLE);
	}

	@Override
	public void info(char c) {
		Log.i(Define.MYLOG, "info" + c);
		if (call != null)
			call.info(c);
	}

	@Override
	public int getReasonCause() {
		return reason_cause;
	}

	@Override
	public String getReasonText() {
		return reason_text;
	}

	@Override
	public String getTimeLeftInMins() {
		String result = "0";
		if (time_left != null) {
			// Reads the second colon-separated field of the header text and rounds seconds to
			// minutes: a field of 150 gives 2.5, which rounds to 3. Without a colon the result
			// stays "0".
			String[] time = time_left.toString().split(":");
			if (time.length >= 2)
				result = String.valueOf(Math.round(Float.parseFloat(time[1]) / 60));
		}

		return result;
	}

	@Override
	public String getTimeLeftInSecs() {
		String result = "0";
		if (time_left != null) {
			String[] time = time_left.toString().split(":");
			// Returns that same field as text, without conversion.
			if (time.length >= 2)
				result = time[1];
		}

		return result;
	}

	@Override
	public boolean isHold() {
		return hold;
	}
	@Override
	public boolean isSpeaker() {
		return (media != null) ? media.isSpeaker() : false ;
	}
	@Override
	public void setHold(boolean b) {
		// Only a real change sends a re-offer, so repeating the current value does nothing.
		if (hold != b) {
			boolean originalValue = hold;
			hold = b;
			// Since b differs from hold here, leaving hold goes to in-call and entering hold goes
			// to the hold state.
			changeStatus((originalValue && !hold) ? CallState.UA_STATE_INCALL : CallState.UA_STATE_HOLD);
			sdp.incrementOLine();
			// The all-zero connection address is the SDP way to put the stream on hold; resuming
			// restores the via address.
			String media_address = "0.0.0.0";
			String address_type = "IP4";
			if (!hold)
				media_address = sip_provider.getViaAddress();
			sdp.setConnection(new ConnectionField(address_type, media_address));
			call.modify(user_profile.contactUrl, sdp.toString());
			if(media != null)
				media.setHold(b);
		}
	}

	@Override
	public void setMute(boolean b) {
		if(media != null)
			media.setMute(b);
	}

	@Override
	public void setSpeaker(boolean b) {
		if(media != null)
			media.setSpeaker(b);
	}

	private boolean statusIs(CallState state) {
		return call_state == state;
	}
	private void changeStatus(CallState status) {
		// A repeat of the current state is ignored, so listeners never get the same state twice in
		// a row.
		if (call_state != status) {
			Log.i(Define.MYLOG, "changeStatus to " + status.toString());
			call_state = status;
			// Media stops before the listener hears of idle.
			if (status == CallState.UA_STATE_IDLE)
				closeMediaApplication();
			if(listener != null) {
				if(status == CallState.UA_STATE_IDLE || status == CallState.UA_STATE_INCALL)
					listener.stopRing();
				listener.onCallState(cookie, status);
			}
		}
	}

	@Override
	public void onCallTrying(Call call, String reason, Message resp) {
		Log.i(Define.MYLOG, "onCallRinging");
		changeStatus(CallState.UA_STATE_TRYING);
	}
	@Override
	public void onCallRinging(Call call, String reason, Message resp) {
		Log.i(Define.MYLOG, "onCallRinging");
		changeStatus(CallState.UA_STATE_RINGING);
	}

	@Override
	public void onCallSessionProgress(Call call, String sdp, Message resp) {
		Log.i(Define.MYLOG, "onCallSessionProgress");
		time_left = resp.getHeader("Time-Left");
		changeStatus(CallState.UA_STATE_PROGRESS);
		// SDP in a progress response starts early media before the call is answered.
		if (sdp != null) {
			remote_sdp = new SessionDescriptor(sdp);
			updateLocalSdp(remote_sdp);
			launchMediaApplication();
		}
	}

	@Override
	public void onCallAccepted(Call call, String sdp, Message resp) {
		Log.i(Define.MYLOG, "onCallAccepted");
		changeStatus(CallState.UA_STATE_INCALL);
		if (sdp != null) {
			remote_sdp = new SessionDescriptor(sdp);
			updateLocalSdp(remote_sdp);
			launchMediaApplication();
		}
	}

	@Override
	public void onCallRefused(Call call, String reason, Message resp) {
		Log.i(Define.MYLOG, "onCallRefused");
		reason_cause = SipExtractMessage.getReasonCause(resp);
		reason_text = SipExtractMessage.getReasonText(resp);
		// The SIP reason phrase is used when the response yields no reason text.
		if(reason_text == null)
			reason_text = reason;
		changeStatus(CallState.UA_STATE_IDLE);
	}

	@Override
	public void onCallClosing(Call call, Message resp) {
		Log.i(Define.MYLOG, "onCallClosing");
		changeStatus(CallState.UA_STATE_IDLE);
	}

	@Override
	public void onCallTimeout(Call call) {
		Log.i(Define.MYLOG, "onCallTimeout");
		changeStatus(CallState.UA_STATE_IDLE);
	}

	@Override
	public void onCallIncoming(Call call, NameAddress callee,
			NameAddress caller, String sdp, Message invite) {
		Log.i(Define.MYLOG, "onCallIncoming");
		// An INVITE that arrives while not idle gets no answer from this handler.
		if (statusIs(CallState.UA_STATE_IDLE)) {
			remote_sdp = new SessionDescriptor(sdp);
			int[] acceptableAudioCodecs = SipExtractMessage.getSdpCodecs(
					"audio", remote_sdp);
			int audioCodec = getMatchingCodec(acceptableAudioCodecs,
					user_profile.audio_codecs);
			// No offered codec is in the profile, so the call is refused with 488. Since the state
			// is still idle, listen() then arms a new call object.
			if (audioCodec < 0) {
				Log.i(Define.MYLOG, "Not Acceptable");
				call.refuse(488);
				listen();
			} else {
				incomingCall = true;
				target = caller.getDisplayName();
				changeStatus(CallState.UA_STATE_INCOMING_CALL);
				// The answer carries the chosen codec's payload attributes, every x-mr attribute
				// from the remote audio offer, and sendrecv.
				Vector<String> attributes = SipExtractMessage.getPayloadAttributes(audioCodec,
						remote_sdp);
				Vector<String> xmrValues = SipExtractMessage.getSdpAttributes("audio","x-mr", remote_sdp);
				if(xmrValues.size()>0){
					for(String value : xmrValues){
						attributes.add("x-mr:"+value);
					}
				}
				attributes.add("sendrecv");
				this.sdp = new SessionDescriptor(user_profile.fromUrl,
						sip_provider.getViaAddress());
				SipFormMessage.addMediaDescriptor(this.sdp,
						"audio", user_profile.audio_port, new int[] { audioCodec },
						attributes);

				// The answer SDP goes out with the ringing response and stays in this.sdp for
				// accept().
				call.ring(this.sdp.toString());
				if(listener != null)
					listener.onIncomingCall(cookie, getRemoteName());
			}
		}
	}
	@Override
	public void onCallCanceling(Call call, Message cancel) {
		Log.i(Define.MYLOG, "onCallCanceling");
		// A cancel for any call other than the current one is only logged.
		if (call != this.call) {
			Log.i(Define.MYLOG, "NOT the current call");
		} else {
			if(listener != null)
				listener.onMissedCall();
			changeStatus(CallState.UA_STATE_IDLE);
		}
	}
	/**
	 * Rebuilds the local audio description around the codec that getSdpCodec reports from the
	 * remote SDP, keeping only that codec's payload attributes. It then hands the result to the
	 * call.
	 */
	private void updateLocalSdp(SessionDescriptor offeredSession) {
		// XXX foreach media not only audio
		int acceptableAudioCodec = SipExtractMessage.getSdpCodec("audio",
				offeredSession);
		sdp.removeMediaDescriptor("audio");
		Vector<String> attributes = SipExtractMessage.getPayloadAttributes(
				acceptableAudioCodec, offeredSession);

		// this "ReceiveAndSend" hardcoded String needs to sort of follow what
		// the remote offered (sendonly, recvonly)
		attributes.add("sendrecv");
		SipFormMessage.addMediaDescriptor(sdp, "audio", user_profile.audio_port,
				new int[] { acceptableAudioCodec }, attributes);

		call.setLocalSessionDescriptor(sdp.toString());
	}

	/**
	 * Returns the first offered codec, in offer order, that the local list also holds, or -1 if
	 * none match. For example, offered {8, 0} with local {0, 8} gives 8.
	 */
	private int getMatchingCodec(int[] offered, int[] callees) {
		int codec = -1;
		for (int c : offered)
			if (codec != -1)
				break;
			else
				for (int d : callees)
					if (c == d) {
						codec = c;
						break;
					}
		return codec;
	}
	private void launchMediaApplication() {
		// Uses the codec in the local sdp, which holds a single codec after negotiation, together
		// with the remote SDP. Nothing starts until media exists.
		int audio_avp = SipExtractMessage.getSdpCodec("audio", sdp);
		if (media != null) {
			media.startMedia(audio_avp, remote_sdp);
		}
	}

	private void closeMediaApplication() {
		if (media != null) {
			// The speaker is reset before media stops, so the next call starts with the speaker
			// off.
			media.setSpeaker(false);
			media.stopMedia();
		}
	}

	@Override
	public void onSendMediaError(String message) {
		listener.onSendMediaError(message);
	}
}

/*
 * Builds the call screen's button panel from its layout and sends every click to the InCallNew
 * given by setInCallScreenInstance. That instance must be set before updateState,
 * updateInCallControls or any click, because all three read it or call it. updateState stores the
 * call state and redraws the panel: the answer and reject group shows only while ringing, and the
 * hold, mute, speaker and dialpad toggles copy the call screen's public fields. Dialpad keys send
 * DTMF only between startDialerSession and stopDialerSession. Outside a session they are ignored
 * and are never passed on as button clicks.
 */
package com.alvavan.sip.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvavan.sip.ua.CallState;
import com.alvavan.spice.R;

/**
 * The call screen's on-screen buttons: answer and reject while an incoming call rings, otherwise
 * end, hold, dialpad, mute and speaker, plus the twelve-key DTMF dialpad. Clicks go to InCallNew,
 * whose public fields say what the buttons show.
 */
public class InCallTouchUi extends FrameLayout implements View.OnClickListener {
	/**
	 * Each id here reaches InCallNew.handleOnScreenButtonClick unchanged, as the id of the clicked
	 * view.
	 */
	private static final int[] CONTROL_IDS = { R.id.answerButton, R.id.rejectButton, R.id.endButton,
			R.id.holdButton, R.id.dialpadButton, R.id.muteButton, R.id.speakerButton };
	/**
	 * Parallel to KEYS: the key at index i sends character i of KEYS, so R.id.star at index 9
	 * sends '*'. Reordering one array without the other sends the wrong tones.
	 */
	private static final int[] KEY_IDS = { R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
			R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.zero, R.id.pound };
	private static final String KEYS = "123456789*0#";

	private InCallNew inCallScreen;
	private CallState state;
	/**
	 * Set by startDialerSession and cleared by stopDialerSession; onClick's key branch checks it.
	 */
	private boolean dialerSession;

	private View incomingCallControls, inCallControls, dialpad;
	private CompoundButton holdButton, dialpadButton, muteButton, speakerButton;
	private TextView digits;

	public InCallTouchUi(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attaching the inflated layout to this frame makes its views children, so the
		// findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.incall_touch_ui, this, true);
		incomingCallControls = findViewById(R.id.incomingCallControls);
		inCallControls = findViewById(R.id.inCallControls);
		dialpad = findViewById(R.id.dtmf_dialer);
		digits = (TextView) findViewById(R.id.dtmfDialerField);
		holdButton = (CompoundButton) findViewById(R.id.holdButton);
		dialpadButton = (CompoundButton) findViewById(R.id.dialpadButton);
		muteButton = (CompoundButton) findViewById(R.id.muteButton);
		speakerButton = (CompoundButton) findViewById(R.id.speakerButton);
		for (int id : CONTROL_IDS)
			findViewById(id).setOnClickListener(this);
		for (int id : KEY_IDS)
			findViewById(id).setOnClickListener(this);
	}

	public void setInCallScreenInstance(InCallNew inCallScreen) {
		this.inCallScreen = inCallScreen;
	}

	/** Starts taking dialpad keys, with no digits shown. */
	public void startDialerSession() {
		dialerSession = true;
		digits.setText("");
	}

	public void stopDialerSession() {
		dialerSession = false;
	}

	public void updateState(CallState state) {
		this.state = state;
		updateInCallControls();
	}

	/** Shows the controls for the state and sets them from the call screen's fields. */
	public void updateInCallControls() {
		// A null state, before the first update, counts as not ringing and shows the in-call
		// controls.
		boolean ringing = state == CallState.UA_STATE_INCOMING_CALL;
		incomingCallControls.setVisibility(ringing ? View.VISIBLE : View.GONE);
		inCallControls.setVisibility(ringing ? View.GONE : View.VISIBLE);

		holdButton.setEnabled(inCallScreen.canHold);
		holdButton.setChecked(inCallScreen.onHold);
		muteButton.setEnabled(inCallScreen.canMute);
		muteButton.setChecked(inCallScreen.muteIndicatorOn);
		speakerButton.setChecked(inCallScreen.speakerOn);
		dialpadButton.setChecked(inCallScreen.dialpadVisible);
	}

	public void updateDialpad(boolean visible) {
		dialpad.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Linear search over the twelve keys. A matching key returns here even with no session, so
		// key ids never fall through to handleOnScreenButtonClick.
		for (int i = 0; i < KEY_IDS.length; i++) {
			if (KEY_IDS[i] == id) {
				if (dialerSession) {
					char key = KEYS.charAt(i);
					inCallScreen.processDTMF(key);
					// Digits build up in the field until startDialerSession clears it again.
					digits.append(String.valueOf(key));
				}
				return;
			}
		}
		inCallScreen.handleOnScreenButtonClick(id);
	}
}

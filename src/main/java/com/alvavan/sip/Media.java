/*
 * Handles call media. It routes audio between speaker and earpiece through AudioManager and passes
 * hold, mute and the audio stream to an IAudioLauncher built by SunnoFactory. startMedia creates
 * and starts the launcher once, and stopMedia releases it; hold and mute do nothing while there is
 * no launcher. The speaker choice is kept in speakerMode, and subclasses change how it is applied
 * by overriding setSpeakerMode.
 */
package com.alvavan.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.alvavan.spice.SunnoFactory;

import org.dratevan.sdp.SessionDescriptor;

public class Media implements IMedia{
	protected Context context;
	private IMediaEvents events;
	private IAudioLauncher audio_app;
	/**
	 * -1 until the speaker is first set; isSpeaker reports false in that state.
	 */
	protected int speakerMode = -1;
	
    public static void setSpeakerphoneOn(Context context, boolean on) {
    	Log.i("mediaring", "setSpeakerphoneOn " + on);
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		// For the one device model named here, the audio mode is left unchanged and only the
		// speakerphone flag is set.
		if (!android.os.Build.MODEL.equals("ckt16_a10y")) {
			int mode = (on) ? AudioManager.MODE_NORMAL
					: AudioManager.MODE_IN_CALL;
			Log.i("mediaring", "setMode " + mode);
			am.setMode(mode);
		}
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5)
			am.setSpeakerphoneOn(on);
    }
    
    public static boolean isSpeakerphoneOn(Context context) {
		boolean ret;
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// From SDK level 5 the speakerphone flag is read directly; older levels infer it from the
		// mode being MODE_NORMAL.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5)
			ret = am.isSpeakerphoneOn();
		else {
			int mode = am.getMode();
			ret = (mode == AudioManager.MODE_NORMAL);
		}
		Log.i("mediaring", "isSpeakerphoneOn " + ret);
		return ret;
    }

	
	public Media(Context context, IMediaEvents events) {
		this.context = context;
		this.events = events;
	}

	//IMedia	
	@Override
	public void setSpeaker(boolean val) {
		setSpeakerMode((val) ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL);
	}

	@Override
	public boolean isSpeaker() {
		return speakerMode == AudioManager.MODE_NORMAL;
	}

	@Override
	public void setMute(boolean val) {
		if (audio_app != null)
			audio_app.setMute(val);
	}

	@Override
	public void setHold(boolean val) {
		if (audio_app != null)
			audio_app.putOnHold(val, 0);
	}
	
	@Override
	public boolean startMedia(int retry, SessionDescriptor remote_sdp) {
		// Does nothing while a launcher exists, so repeated calls keep the first retry and SDP. A
		// launcher that fails to start is stopped and dropped, so the next call tries again.
		if (audio_app == null) {
			Log.i("mediaring", "launchMediaApplication"); 
			audio_app = SunnoFactory.createAudioLauncher(retry, remote_sdp);
			if (!audio_app.startMedia(context, events)) {
				audio_app.stopMedia();
				audio_app = null;
				return false;
			}
		}
		return true;
	}

	@Override
	public void stopMedia() {
		if (audio_app != null) {
			Log.i("mediaring", "closeMediaApplication"); 
			audio_app.stopMedia();
			audio_app = null;
		}
	}
	
	protected int setSpeakerMode(int mode) {
		Log.i("mediaring", "setSpeakerMode " + mode); 
		// The unset value, -1, is treated as earpiece.
		if (mode == -1)
			mode = AudioManager.MODE_IN_CALL;
		speakerMode = mode;
		boolean speakerphone = (mode == AudioManager.MODE_NORMAL);
		setSpeakerphoneOn(context, speakerphone);
		return mode;
	}

	/**
	 * Reverses the speaker mapping: on SDK 5 and up, the speakerphone flag becomes MODE_NORMAL or
	 * MODE_IN_CALL.
	 */
	private int getMode() {
		int mode;
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5)
			mode = (am.isSpeakerphoneOn()) ? AudioManager.MODE_NORMAL
					: AudioManager.MODE_IN_CALL;
		else
			mode = am.getMode();
		return mode;
	}
}

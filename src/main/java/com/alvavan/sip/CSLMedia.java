/*
 * Switches between speaker and earpiece for one Media variant. Unlike the base class, it sets the
 * audio mode on every device, and on SDK level 5 and up it turns the speakerphone on exactly when
 * the mode is MODE_NORMAL.
 */
package com.alvavan.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class CSLMedia extends Media {
	public CSLMedia(Context context, IMediaEvents events) {
		super(context, events);
	}

	@Override
	protected int setSpeakerMode(int mode) {
		Log.i("mediaring", "CSLMedia setSpeakerMode " + mode);
		if (mode == -1) {
			mode = AudioManager.MODE_IN_CALL;
		}
		speakerMode = mode;
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		am.setMode(mode);
		
		// Build.VERSION.SDK is a string, so it is parsed here; below level 5 only the mode
		// changes.
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			boolean enable = (mode == AudioManager.MODE_NORMAL);
			Log.i("mediaring", "Enable speakerphone is " + enable);
			am.setSpeakerphoneOn(enable);
		}
		return mode;
	}

}

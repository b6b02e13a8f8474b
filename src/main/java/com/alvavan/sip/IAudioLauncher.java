/*
 * Audio engine contract that Media uses to start, stop, hold and mute a call's audio.
 */
package com.alvavan.sip;

import android.content.Context;

public interface IAudioLauncher {
	public boolean startMedia(Context context, IMediaEvents events);
	public boolean stopMedia();
	public int putOnHold(boolean local_hold, int localAudioAttribute);
	public void setMute(boolean mute);
}

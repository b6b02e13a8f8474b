/*
 * Call media controls: hold, mute, speaker routing, and starting media against a remote SDP.
 */
package com.alvavan.sip;

import org.dratevan.sdp.SessionDescriptor;

public interface IMedia {
	void setHold(boolean val);
	void setMute(boolean val);
	void setSpeaker(boolean val);
	boolean isSpeaker();
	boolean startMedia(int retry, SessionDescriptor remote_sdp);
	void stopMedia();
}

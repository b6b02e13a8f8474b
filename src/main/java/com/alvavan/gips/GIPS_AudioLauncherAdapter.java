/*
 * Builds an audio launcher from the remote SDP. It takes the audio connection address and port,
 * joins every x-mr attribute value of the audio media into one string, and passes these on with
 * the local port and payload type.
 */
package com.alvavan.gips;

import com.alvavan.sip.IAudioLauncher;
import com.alvavan.sip.ua.SipExtractMessage;

import java.util.Vector;

import org.dratevan.sdp.SessionDescriptor;

public class GIPS_AudioLauncherAdapter {
	
	public static IAudioLauncher create(int audio_port, int avp, SessionDescriptor sdp)
	{
		String remote_media_address = SipExtractMessage.getSdpConnection("audio", sdp);
    	int remote_audio_port = SipExtractMessage.getSdpPort("audio", sdp);
 	   	
    	String x_mr_values = "";
    	Vector<String> attrValues = SipExtractMessage.getSdpAttributes("audio","x-mr",sdp);
    	// Each value is followed by a space, so a non-empty result ends with a space.
    	for(String value : attrValues) { x_mr_values = x_mr_values + value + " "; } 
    	
    	// Direction is always 0 here.
    	int direction = 0;
		return new GIPS_AudioLauncher(audio_port, x_mr_values , remote_media_address, remote_audio_port, direction, avp);
	}
}

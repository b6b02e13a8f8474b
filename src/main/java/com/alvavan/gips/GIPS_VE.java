/*
 * Wraps the native voice engine library, which is loaded and initialized when the class loads. If
 * initialization fails, a RuntimeException is thrown and the class cannot be used. Each instance
 * registers itself in a static one-slot table. This lets the static sendRTP, called with a
 * channel, find the matching engine and pass the packet to its launcher. The Java overloads of
 * SendDTMF and PlayDTMFTone fill in default lengths and attenuation.
 */
package com.alvavan.gips;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public class GIPS_VE {

	private GIPS_AudioLauncher audioLauncher = null;
	/**
	 * Starts at -1; sendRTP compares incoming channels against this value.
	 */
	private int channel = -1;
	
	
	static final int ALL_VE_SIZE = 1;
	/**
	 * The table has one slot. An engine constructed while another is registered only logs an
	 * error, so its packets are never routed.
	 */
	static GIPS_VE[] allVoiceEngines = new GIPS_VE[ALL_VE_SIZE];
	static int allVoiceEnginesLen = 0;
	
	public GIPS_VE(GIPS_AudioLauncher audioLauncher) {
		this.audioLauncher = audioLauncher;
		this.channel = -1;
		
		// This array is the lock for every registry access: here, in unregister and in sendRTP.
		synchronized (allVoiceEngines) {
			if (allVoiceEnginesLen < ALL_VE_SIZE) {
				allVoiceEngines[allVoiceEnginesLen++] = this;
			}
			else {
				Log.e("*GIPS*", "Exceeding max number of AudioLauncher");
			}
		}
	}
	
	public int getChannel() {
		return this.channel;
	}
	
	/**
	 * Shifts later entries left by one, clears the freed last slot and shrinks the length.
	 * Removing A from [A, B, C] gives [B, C, null]. An engine that is not registered leaves the
	 * table unchanged.
	 */
	public void unregister() {
		synchronized (allVoiceEngines) {
			for (int i = 0; i < allVoiceEnginesLen; i++) {
				if (allVoiceEngines[i] == this) {
					for (i++; i < allVoiceEnginesLen; i++) {
						allVoiceEngines[i-1] = allVoiceEngines[i];
					}
					// After the inner loop, i equals the old length, so --i points at the last
					// occupied slot.
					allVoiceEngines[--i] = null;
					allVoiceEnginesLen--;
					break;
				}
			}
		}
	}

	public native int Initialize(Context ctx, int rxport, int txport, int ksf, String lic, boolean dbg);
	public native int Terminate();

	public native int StartCall(int PayloadType, int nImplFlags);
	public native int StopCall();
	public native int PutOnHold(boolean bEnable, int MusicFileId);

	public native int Mute(boolean Yes);
	
	public native int SetSpeakerPhone(boolean listenerMode);
		
	public native int SetDTMFFeedbackStatus(boolean enable, boolean outBand);
	public native int GetDTMFFeedbackStatus();
	
	public native int SetVADStatus(boolean enable, int vadMode);
	public native int GetVADStatus();
	
	public native int SetAGCStatus(boolean enable, int agcMode);
	public native int GetAGCStatus();
	
	public native int SetAGCConfig(GIPS_AGC_config config);
	public native int GetAGCConfig(GIPS_AGC_config configOut);
	
	public native int forwardRTP(byte[] data, int packetLength);

	// DTMF support
	public native int SetSendDTMFPayloadType(int rtpPayloadType);
	public native int PlayDTMFTone(int toneNumber, int toneLengthMs, int attenuationDb);
	public native int SendDTMF(int toneNumber, boolean outband, int toneLengthMs, int attenuationDb);
	
	/**
	 * Attenuation defaults to 10.
	 */
	public int SendDTMF(int toneNumber, boolean outband, int toneLengthMs) {
		return SendDTMF(toneNumber, outband, toneLengthMs, 10);
	}
	
	/**
	 * Tone length defaults to 160 ms.
	 */
	public int SendDTMF(int toneNumber, boolean outband) {
		return SendDTMF(toneNumber, outband, 160, 10);
	}
	
	/**
	 * Out-of-band sending is the default.
	 */
	public int SendDTMF(int toneNumber) {
		return SendDTMF(toneNumber, true, 160, 10);
	}
	
	public int PlayDTMFTone(int toneNumber, int toneLengthMs) {
		return PlayDTMFTone(toneNumber, toneLengthMs, 10);
	}
	
	/**
	 * Local playback defaults to 200 ms.
	 */
	public int PlayDTMFTone(int toneNumber) {
		return PlayDTMFTone(toneNumber, 200, 10);
	}
	
	/**
	 * As a non-static inner class, an instance needs an enclosing GIPS_VE.
	 */
	public class GIPS_AGC_config {
		public GIPS_AGC_config(int targetLeveldBOv, int digitalCompressionGaindB, boolean limiterEnable) {
			this.targetLeveldBOv = targetLeveldBOv;
			this.digitalCompressionGaindB = digitalCompressionGaindB;
			this.limiterEnable = limiterEnable;
		}
		
		public int targetLeveldBOv;
		public int digitalCompressionGaindB; 
		public boolean limiterEnable;
	}
	
	// volume control 
	public native int SetVolume(int level);
	public native int GetVolume();
    
    private static native boolean NativeInit();
    
    static 
    {
        Log.d("*GIPS*", "Loading GIPS_VE...");
        System.loadLibrary("GIPS_VE");

        Log.d("*GIPS*", "Calling native init...");

        // Native initialization runs once, right after the library loads and before any instance
        // can exist.
        if (!GIPS_VE.NativeInit())
        {
            Log.e("*GIPS*", "Native init failed");
            throw new RuntimeException("Native init failed");
        }
        else
            Log.d("*GIPS*", "Native init successful");
    }


	// send RTP packet
	static int sendRTP(int channel, byte[] data) throws IOException {
		// Returns 0 if no registered engine has this channel or data is null; otherwise it returns
		// the launcher's result. The registry lock is held during the send, so unregister waits
		// for any packet in flight.
		int err = 0;

		synchronized (allVoiceEngines) {
			for (int i = 0; i < allVoiceEnginesLen; i++) {
				if (allVoiceEngines[i].channel == channel) {
					if (data != null) {
						err = allVoiceEngines[i].audioLauncher.sendRTP(data);
					}
					break;
				}
			}
		}

		return err;
	}	
}

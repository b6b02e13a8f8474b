/*
 * Connects a native voice engine to a UDP socket for one call. startMedia initializes the engine,
 * starts the call and launches a thread that passes each received datagram to the engine through
 * forwardRTP. Outgoing RTP packets come back from the engine through GIPS_VE.sendRTP into sendRTP.
 * That method sends each packet directly, or packs several consecutive frames behind one RTP
 * header and renumbers the result. stopMedia stops and terminates the engine, removes it from the
 * registry and closes the socket, which ends the receive loop.
 */
package com.alvavan.gips;

import android.content.Context;
import android.util.Log;

import com.alvavan.sip.IAudioLauncher;
import com.alvavan.sip.IMediaEvents;
import com.alvavan.spice.SunnoFactory;
import com.alvavan.util.DatagramSocketWithTunnel;
import com.alvavan.util.FER2Socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

public class GIPS_AudioLauncher implements IAudioLauncher, Runnable {

	private boolean muted = false;
	
	private DatagramSocketWithTunnel socket = null;
	private DatagramPacket data;
	private IMediaEvents events;
	private Context context;
	private GIPS_VE VoiceEngine = null;
	
	static final String LicenseKey = "GIPS_LICENSE_KEY_PLACEHOLDER";
	
	/**
	 * Sequence number written into bundled packets; 0 means it has not yet been seeded from an
	 * outgoing packet.
	 */
	private int rtp_sequence_no;
	/**
	 * Size of one single-frame packet from the engine: the configured payload size plus the
	 * 12-byte header. Only packets of exactly this size are bundled.
	 */
	private int audioSizePerFrame;
	/**
	 * Frames per outgoing packet; 1 turns bundling off.
	 */
	private int numFrames;
	private static int RTP_HEADER = 12;
	private static int SEND_BUFFER_SIZE = 600;
	private static int RTP_SEQUENCE_OFFSET = 2;
	private byte[] sendBuffer;
	/**
	 * sendBufferOffset and sendBufferLen always grow by the same amount and are reset together;
	 * currentFrame counts the frames held.
	 */
	private int sendBufferOffset;
	private int currentFrame;
	private int sendBufferLen;
	private int payloadtype;

    public GIPS_AudioLauncher(int local_port, String x_mr_values,
			String remote_addr, int remote_port, int direction, int payload_type) {		
		Log.i("mediaring", "GIPS_AudioLauncher " + x_mr_values);
		sendBuffer = new byte[SEND_BUFFER_SIZE];
		sendBufferOffset = 0;
		currentFrame = 0;
		sendBufferLen = 0;		
		payloadtype = payload_type;
		// Frame count and payload size come from the user's settings for this payload type.
		numFrames = SunnoFactory.getUser().getAudioFrame(payload_type);
		audioSizePerFrame = SunnoFactory.getUser().getAudioSize(payload_type) + RTP_HEADER;
		// A failure here leaves data null, and startMedia then fails before the call starts.
		try{
			// The FER2Socket variant receives the x-mr values.
			if (SunnoFactory.useEncryption()) 
				socket = new FER2Socket(local_port, x_mr_values);
			else 
				socket = new DatagramSocketWithTunnel(local_port);
			socket.useTunnel(SunnoFactory.getUser().useTunnel());
			// send() replaces this one-byte buffer on every packet, so only the remote address and
			// port are kept here.
			data = new DatagramPacket(new byte[1],1,InetAddress.getByName(remote_addr),remote_port);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns false if Initialize or StartCall returns nonzero or the remote packet was not built;
	 * the receive thread starts only on success.
	 */
	public boolean startMedia(Context ctx, IMediaEvents mEvents){
		context = ctx;
		events = mEvents;
	    boolean GIPDebug = true;
		// Constructing the engine registers it, so that GIPS_VE.sendRTP can route outgoing packets
		// to this launcher.
		VoiceEngine = new GIPS_VE(this);
		if (VoiceEngine.Initialize(SunnoFactory.getContext(),0,0,0,LicenseKey,GIPDebug) != 0)
			return false;
		Log.i("mediaring", "startMedia payload " + payloadtype);
		// Resetting to 0 makes the first bundle reseed from the engine's own sequence number.
		rtp_sequence_no = 0;		
		if(data == null || VoiceEngine.StartCall(payloadtype,1) != 0)
			return false;
		VoiceEngine.Mute(false);
		VoiceEngine.SetAGCStatus(true, 1);
		int stauts = VoiceEngine.GetAGCStatus();
		Log.i("mediaring", "VoiceEngine.GetAGCStatus" + stauts);
		VoiceEngine.SetVADStatus(true, 0);
		stauts = VoiceEngine.GetVADStatus();
		Log.i("mediaring", "VoiceEngine.GetVADStatus " + stauts);
		new Thread(this).start();
		return true;		
	}
	
	public boolean stopMedia() {
		// An engine failure is returned, but the engine is still unregistered and the socket
		// closed, which ends the receive thread.
		boolean result = true;
		if(VoiceEngine.StopCall() != 0)
			result = false;
		if(VoiceEngine.Terminate() != 0)
			result = false;
		VoiceEngine.unregister();
		if(socket != null) {
			socket.close();
			socket = null;
		}
		return result;
	}

	public int putOnHold(boolean hold, int moh_payload) 
	{
		Log.i("mediaring", "putOnHold " + hold);
		return VoiceEngine.PutOnHold(hold, moh_payload);
	}

	
	/**
	 * Returns length on success and -1 on failure. A SocketException is reported to events once,
	 * after which events is cleared.
	 */
	private int send(byte data[], int length){
		
		int err = 0;
		
		// In bundling mode, bytes 2 and 3 (the RTP sequence field) are overwritten with the next
		// counter value. This includes packets sent through unchanged. For example, if the counter
		// is seeded with 100, the first bundle goes out as 101.
		if(numFrames != 1)
			convertIntByte(data, RTP_SEQUENCE_OFFSET, ++rtp_sequence_no);
		
		Log.i("mediaring", "send " + length);
		this.data.setData(data,0,length);
			try {
				socket.send(this.data);
			} catch (SocketException e) {
				if(events != null) {
					events.onSendMediaError(e.toString());
					events = null;
				}
				err = -1;
			} catch (IOException e) {
				err = -1;
			}
		return err == 0? length : err;
	}
	
	/**
	 * Example with numFrames 3: the first frame is copied whole, header included. The next two
	 * frames copy only the payload after the 12-byte header. The third frame sends 12 plus three
	 * payloads in one datagram.
	 */
	public int sendRTP(byte[] rtp) {

		if(rtp == null) return 0;
				
		//if only single packet send now...
		if(numFrames == 1) {
			return send(rtp, rtp.length);
		}
		else {
			
			if(rtp_sequence_no == 0) {
				rtp_sequence_no = convertByte(rtp, RTP_SEQUENCE_OFFSET); 
			}
			
			int offset = 0;
			int len = rtp.length;
			
			//packet of unexpected size: flush pending frames and send it as is
			if(len != audioSizePerFrame) {
				
				if(sendBufferLen != 0) {
					send(sendBuffer, sendBufferLen);
					resetBuffer();
				}
				
				send(rtp, rtp.length);
				return rtp.length;
			}
			else {	
								
				if(currentFrame == 0) offset = 0; //re-use rtp header.
				else {
					offset = RTP_HEADER;
					len = rtp.length - RTP_HEADER;
				}
								
				System.arraycopy(rtp, offset, sendBuffer, sendBufferOffset, len);
				
				sendBufferOffset += len;
				sendBufferLen += len;
				currentFrame += 1;
			
				if(currentFrame == numFrames) {
					send(sendBuffer, sendBufferLen);
					resetBuffer();
				}
				
					// In bundling mode the return is rtp.length whether or not a datagram was
					// sent.
					return rtp.length;
			}
				
		}
	}
	
	private void resetBuffer() {
		currentFrame = 0;
		sendBufferOffset = 0;
		sendBufferLen = 0;
	}

	public void setMute(boolean mute) {
		VoiceEngine.Mute(mute);
	}

	/**
	 * out == 0 turns speakerphone mode on and any other value turns it off; the method always
	 * returns 0.
	 */
	public int speakerMedia(int out) {
		VoiceEngine.SetSpeakerPhone(out == 0?true:false);
        
		return 0;
	}


	/**
	 * The loop ends on any exception, including the one receive throws after stopMedia closes the
	 * socket.
	 */
	public void run() {
		try{
			byte[] buffer = new byte[512];
			DatagramPacket datagram = new DatagramPacket(buffer,buffer.length);
			while(true){
				//restore the full packet length before each receive.
				datagram.setLength(512);
				socket.receive(datagram);
				Log.i("mediaring", "recv " + datagram.getLength());
				// The buffer is reused for every packet, so only the received length is passed on.
				VoiceEngine.forwardRTP(datagram.getData(),
						datagram.getLength());
			}
		} catch (Exception e) { return;	}
	}
	
	/**
	 * Writes the low 16 bits in big-endian (network) order; for example, 0x1234 becomes 0x12,
	 * 0x34, and higher bits are dropped.
	 */
	private void convertIntByte(byte[] container, int offset, int value) {
		
		int mask = 0xFF;

		container[offset] = (byte) (value >> 8 & mask);
		container[offset + 1]  = (byte) (value & mask);		
	}
	
	/**
	 * Reads two bytes as an unsigned big-endian value from 0 to 65535. The masks stop sign
	 * extension, so 0xFF, 0x01 gives 65281.
	 */
	private int convertByte(byte[] container, int offset) {
		int result = 0;
		result = result | (container[offset] & 0xFF);
		result = result << 8;
		result = result | (container[offset+1] & 0xFF);
		return result;
	}
}

/*
 * Wraps an RTP datagram socket with an XOR key, an optional separate destination port and a
 * compact header form, all read from a space-separated parameter string. When there is no FER2
 * port and the format is RTP, outgoing packets are only XORed and sent. Otherwise each send is
 * first preceded by a short command packet, until an acknowledgement arrives or ten tries pass,
 * and the packet then goes out in the chosen form. Incoming packets are XORed back, and five-byte
 * acknowledgements are consumed here to set cmd_ok rather than being returned.
 */
package com.alvavan.util;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

public class FER2Socket extends DatagramSocketWithTunnel
{
	public static boolean Crypto_Enabled = true;
	public static boolean Multiplex_Port_Enabled = true;

	public final static byte RF_Ignore    = 0x00;
	public final static byte RF_RTP       = 0x01;
	public final static byte RF_FER2_A    = 0x02;
	public final static byte RF_FER2_B    = 0x03;
	public final static byte RF_No_Audio  = 0xf;

	/**
	 * Copied into each new socket's send_format and receive_format when it is constructed, so
	 * later changes affect only sockets created afterwards.
	 */
	public static byte  Send_Format = RF_Ignore;
	public static byte  Receive_Format = RF_RTP;

	public final static byte SF_RTP    = 0x00;
	public final static byte SF_FER2_A = 0x01;
	public final static byte SF_FER2_B = 0x02;

	public final static int TimestampIncrement = 80;

	int[] key = null;
	int data_len = 0;
	int FER2_port = 0;

	int send_format = Send_Format;
	int receive_format = Receive_Format;

	boolean cmd_ok = false;
	public static final int MaxRetrials = 10;
	int retrials = 0;
	int count = 0;

	public FER2Socket(int port,String x_mr_values) throws SocketException, UnknownHostException
	{
		super(port);

		String encryptKey = null;

		// Tokens look like len=N, port-start=P and key=HEX; unknown tokens are ignored, and a
		// malformed number makes the constructor throw NumberFormatException.
		String[] values = x_mr_values.split(" ");

		for (String value: values) {
			if (value.startsWith("len=")) 
				data_len = Integer.parseInt(value.substring(4));
			if (value.startsWith("port-start=")) 
				FER2_port = Integer.parseInt(value.substring(11));
			if (value.startsWith("key=")) 
				encryptKey = value.substring(4);
		}

		Log.i("mediaring", "FER2Socket datalen " + data_len + " FER2_port " + FER2_port);

		// Without a length or a key, key stays null and crypto leaves every packet unchanged.
		if (data_len == 0 || encryptKey == null) {
			return;
		}

		// Two hex digits make one key byte, so the length is capped by the key string; for
		// example, len=8 with a 10-digit key gives data_len 5 and five key bytes.
		int encryptKeySize = encryptKey.length() >> 1;

		if ( encryptKeySize < data_len ) 
			data_len = encryptKeySize;

		key = new int [data_len];

		for (int i = 0; i != data_len; i++) { 
			key[i] = Integer.parseInt(encryptKey.substring(i*2, i*2+2), 16);
		}
	}

	private void crypto(DatagramPacket pack) { 
		// An empty key, or one longer than eight bytes, leaves the data untouched.
		if ( key == null || key.length == 0 || key.length > 8 || data_len == 0) {
			return;
		}

		byte[] payload = pack.getData();
		int len;
		// XOR starts at array index 0 of the backing buffer and covers up to data_len bytes;
		// applying it twice restores the bytes, which is why send and receive share it.
		if ( data_len < payload.length ) {
			len = data_len;  
		} else {
			len = payload.length;
		}

		for ( int i = 0; len-- > 0; ) { 
			payload[i] ^= key[i];
			if ( ++i == key.length ) {
				i = 0;
			}
		}
	}

	@Override
	public void receive(DatagramPacket pack) throws IOException
	{
		while (true) { 
			super.receive(pack);
			crypto(pack);
			byte[] payload = pack.getData();

			// An acknowledgement is exactly five bytes starting with 0 and 128, and a fifth byte
			// of 0 means success; such packets are swallowed and the loop reads again, so the
			// caller only sees other packets.
			if ( pack.getLength() == 5 && payload[0] == 0 && FER2Utility.uint8(payload[1]) == 128 ) { 
				Log.i("mediaring","Recv Command 0 ACK");
				if ( payload[4] == 0 ) {
					cmd_ok = true;
				} else {
					Log.d("FER2","Command ACK error = " + payload[4]);
				}
			} else { 
				break;
			}
		}
	}

	@Override
	public void send(DatagramPacket pack) throws IOException
	{
		// The packet's own buffer is XORed in place, so the caller's data is changed; an
		// IOException here is printed, not thrown.
		if ( FER2_port == 0 && send_format == SF_RTP ) {
			crypto(pack);
			try {
				super.send(pack);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else { 
			// While no acknowledgement has arrived, one command precedes each send, up to
			// MaxRetrials in total; after that, sends continue without it.
			if (!cmd_ok && retrials < MaxRetrials) { 
				send_command(pack);
				retrials++;
			}

			if ( send_format == SF_FER2_A ) {
				send_format_A(pack);
			} else if ( send_format == SF_FER2_B ) {
				Log.i("mediaring","send_format_b");
			} else { 
				// Keeps the packet's address but redirects it to FER2_port when one was given.
				if ( FER2_port != 0 ) {
					pack.setPort(FER2_port);
				}
				crypto(pack);
				printInterval("send_rtp", pack.getLength());
				super.send(pack);
			}
		}
	}

	private void send_command(DatagramPacket pack) throws IOException
	{ 
		byte[] RTP_packet = pack.getData();
		int real_port = pack.getPort();

		// prepare command 0
		byte[] payload = new byte[12];
		// Command layout: bytes 0-1 are zero, 2-3 a random serial with the low byte first, 4 the
		// RTP payload type, 5-8 the SSRC taken from RTP bytes 8-11, 9-10 the original port with
		// the high byte first, and 11 the low four bits of the receive format.
		payload[0] = 0;		// command
		payload[1] = 0;
		int SerialNumber = new Random().nextInt();
		payload[2] = (byte)SerialNumber;
		payload[3] = (byte)(SerialNumber >> 8);
		payload[4] = (byte)(RTP_packet[1] & 0x7f); // payload type
		// SSRC
		for (int i=0; i<4; i++)
			payload[i+5] = RTP_packet[i+8];
		payload[9] = (byte)(real_port >> 8);		// real port set
		payload[10] = (byte)real_port;
		payload[11] = (byte)(receive_format & 0x0F);

		// send command
		int dest_port;
		// The command goes to FER2_port if one is set, otherwise to the packet's own port.
		if ( FER2_port == 0 ) {
			dest_port = real_port;
		} else { 
			dest_port = FER2_port;
		}
		DatagramPacket cmd = new DatagramPacket(payload, payload.length, pack.getAddress(), dest_port);
		crypto(cmd);
		super.send(cmd); //could be blocked. 
		Log.i("mediaring","Send Command 0");
	}

	private void send_format_A(DatagramPacket pack) throws IOException { 
		printInterval("send_format_A", pack.getLength());
		// parse RTP header
		byte[] RTP_packet = pack.getData();

		// convert header
		int marker = (RTP_packet[1] & 0x80) != 0 ? 1: 0;
		// Worked case: sequence 1000 gives 1000 & 15 = 8, and timestamp 8000 gives 8000 / 80 =
		// 100; byte 1 is then 100, while byte 0 carries 8 in bits 1-4 and always has bits 6-7 set.
		int seq = FER2Utility.encode(FER2Utility.uint16(RTP_packet,2), 4, 1);
		int ts =  FER2Utility.encode(FER2Utility.uint32(RTP_packet,4), 9, TimestampIncrement); // 4 seq + 9 ts  + 1 marker = 14 bits
		int RTP_header_len = 12;
		// Assumes a fixed 12-byte RTP header; everything after it is copied unchanged behind the
		// 2-byte header.
		int RTP_payload_len = pack.getLength() - RTP_header_len;

		byte[] payload = new byte[2 + RTP_payload_len];

		payload[0] = (byte)(0xc0 | (marker << 5) | (seq << 1) | (ts >> 8));
		payload[1] = (byte)ts;
		System.arraycopy(RTP_packet, RTP_header_len, payload, 2, RTP_payload_len);

		int dest_port;
		if ( FER2_port == 0 ) {
			dest_port = pack.getPort();
		} else { 
			dest_port = FER2_port;
		}
		DatagramPacket formatA = new DatagramPacket(payload, payload.length, pack.getAddress(), dest_port);
		crypto(formatA);
		super.send(formatA);
	}
	
	private void printInterval(String msg, int length) { 
	}
}

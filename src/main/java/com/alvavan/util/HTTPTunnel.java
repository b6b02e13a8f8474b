/*
 * Carries UDP datagrams over a TCP connection opened with an HTTP GET request to a fixed server,
 * and also offers a UDP echo check. Each datagram is framed by a 10-byte header holding a marker,
 * the total frame length, the port and the IPv4 address, with the 16-bit fields big-endian. send
 * connects on demand and writes one frame, and receive reads frames from the same connection. A
 * failed connect, a failed write or the end of the stream closes everything, and the next send
 * connects again. receive never connects, so it yields empty packets until a send has connected.
 */
package com.alvavan.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.dratevan.net.IpAddress;
import org.dratevan.net.TcpSocket;
import org.dratevan.net.UdpPacket;
import org.dratevan.net.UdpTunnelSocketAdapter;

public class HTTPTunnel {
	private static final int MARKER_OFFSET = 0;
	private static final int LEN_OFFSET = 2;
	private static final int PORT_OFFSET = 4;
	private static final int IP_OFFSET = 6;
	// 1 word for Marker,
	// 1 word for length
	// 1 word for port
	// 4 bytes for IP
	private static final int HEADER_LEN = 10;

	/**
	 * Used by every connect; these are static, so changing them affects all tunnels.
	 */
	public static String default_addr = "203.0.113.10";
	public static int default_port = 4000;

	public static String firewallIP = "";

	int server_port = -1;
	TcpSocket getSocket, postSocket;
	BufferedInputStream in;
	OutputStream out;
	boolean connected = false;

	byte[] txheader = new byte [HEADER_LEN];
	byte[] rxheader = new byte [HEADER_LEN];
	byte[] toClearBuf = new byte[200];
	
	private static int MARKER = 7849;

	/**
	 * Sends one bare header over UDP up to five times, waiting one second for each reply, and
	 * returns true on the first reply; an unresolvable name or a socket error returns false.
	 */
	public static boolean testUdp(String ip, int port) { 
		Log.i("mediaring", "testUdp " + ip + " " + port);
		IpAddress ipaddr = new IpAddress(ip);
		byte[] header = new byte[HEADER_LEN];
		int len = header.length;

		convertIntByte(header, MARKER_OFFSET, MARKER);
		convertIntByte(header, LEN_OFFSET, len); 
		convertIntByte(header, PORT_OFFSET, port);

		try {
			byte[] to = InetAddress.getByName(ip).getAddress();
			for (int i=0,len0=to.length; i != len0; i++) { 
				header[IP_OFFSET + i] = to[i];
			}
		} catch (UnknownHostException e) {
			return false;
		}
		
		UdpPacket pack = new UdpPacket(header, header.length);
		pack.setIpAddress(ipaddr);
		pack.setPort(port);

		byte[] recv = new byte[100];
		
		UdpPacket recvp = new UdpPacket(recv, recv.length);

		boolean ret = false;
		UdpTunnelSocketAdapter s = null;
		try { 
			s = new UdpTunnelSocketAdapter();
			s.setSoTimeout(1000);
			for (int i = 0; i < 5; i++) { 
				try { 
					Log.i("mediaring", "send udp echo packet");
					s.send(pack);

					s.receive(recvp);
					Log.i("mediaring", "recv udp echo packet");
					ret = true;
					break;
				} catch (InterruptedIOException e) { 
					Log.i("mediaring", "recv udp echo timeout");
					continue;
				}
			}
		} catch (SocketException e) {
		} catch (IOException e) { 
		} finally {
			if (s != null) {
				 s.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * Synchronized so that concurrent senders open a single connection; returns at once if one is
	 * already open.
	 */
	public synchronized void connect()
	{
		if ( connected ) return;

		Log.i("mediaring", "HTTPTunnel connect " + this);

		try {
			IpAddress ipaddr = new IpAddress(default_addr);

			getSocket = new TcpSocket(ipaddr, default_port);

			Log.i("mediaring", "Tunnel connected to server");
			out = getSocket.getOutputStream();

			StringBuffer gb =  new StringBuffer();

			gb.append("GET /notes/index.bin HTTP/1.1\r\n");
			gb.append("Accept: */*\r\n");
			gb.append("Accept-Language: en-us\r\n");
			gb.append("Host: " + default_addr + "\r\n");
			gb.append("Connection: Keep-Alive\r\n");
			gb.append("Cache-Control: no-cache\r\n");
			gb.append("User-Agent: Mozilla/4.0\r\n"); 
			gb.append("\r\n");
			String getData = gb.toString();

			Log.i("mediaring", "send to http server \n" + getData);
			out.write(getData.getBytes());
			out.flush();

			DataInputStream in_stream = new DataInputStream(getSocket.getInputStream());
			String line = in_stream.readLine();
			Log.i("mediaring", "recv HTTP response " + line);
			// Only a status line containing 200 OK counts as success; headers are then scanned
			// until a Received-From line, whose trimmed value becomes firewallIP, or until the
			// stream ends.
			if (line != null && line.contains("200 OK")) {
				int i;
				while ( (line = in_stream.readLine()) != null ) {
					if ( (i = line.indexOf(":")) < 0 ) continue;
					if ( line.startsWith("Received-From") ) { 
						firewallIP = line.substring(i+1).trim();
						break;
					}
				}
				Log.i("mediaring", "recv HTTP GET, FirewallIP " + firewallIP);
				in = new BufferedInputStream(getSocket.getInputStream());
				connected = true;
			} else {
				close();
			}

		} catch (IOException e) {
			close();
		}
	}


	/**
	 * Each stream and socket is closed and set to null, so a repeated call skips it; an
	 * IOException stops the remaining closes.
	 */
	public void close() { 
		Log.i("mediaring", "HTTPTunnel close " + this);
		connected = false;
		try { 
			if ( in != null ) { 
				in.close(); 
				in = null;
			}
			if ( out != null ) { 
				out.close(); 
				out = null;
			}
			if ( postSocket != null ) {
				postSocket.close(); 
				postSocket = null;
			}
			if ( getSocket != null ) { 
				getSocket.close(); 
				getSocket = null;
			}

		} catch (IOException e) {
		}
	}

	public void receive (DatagramPacket pack) { 
		// Reads one header at a time; a wrong marker or an impossible length discards up to 200
		// further bytes and tries again.
		while (read(rxheader, rxheader.length) ) { 
			int marker = convertByte(rxheader, MARKER_OFFSET);

			if ( marker == MARKER ) { 
				// The length field counts the header itself, so a 30-byte frame carries 20 payload
				// bytes; a payload larger than the room after the packet's offset is rejected.
				int len = convertByte(rxheader, LEN_OFFSET) - rxheader.length;
				if ( len < 0 || len > pack.getData().length - pack.getOffset() ) {
					Log.i("mediaring", "invalid tunnel packet length " + len);
					clearRead();
					continue;
				}
				int port = convertByte(rxheader, PORT_OFFSET);
				pack.setPort(port);

				byte[] addr = new byte[4];
				for ( int i = 0; i != addr.length; i++) {
					addr[i] = rxheader[i+IP_OFFSET];
				} 

				try {
					pack.setAddress(InetAddress.getByAddress(addr));
				} catch (UnknownHostException e) {
				}

				// A short read, whether from end of stream or an error, yields a zero-length
				// packet instead of an exception.
				if ( read(pack.getData(), len) == false ) { 
					pack.setLength(0);
				} else { 
					pack.setLength(len);
				}

				return;
			} else { 
				Log.i("mediaring", "waiting for marker " + this);
				clearRead();
				continue; 
			}
		}
		// Reached when no header can be read, including when no connection is open.
		pack.setLength(0);
	}

	/**
	 * Loops because one stream read may return fewer bytes than asked; end of stream also closes
	 * the tunnel, and both it and an IOException return false.
	 */
	private boolean read (byte[] buf, int len) {
		boolean ret = true; 
		if ( in == null ) return false;
		int offset = 0;
		while(len > 0){ 
			try { 
				int i;
				if ( (i = in.read(buf, offset, len)) < 0 ) {
					Log.i("mediaring", "read returns " + i);
					close();
					ret = false;
					break;
				} 
				offset += i;
				len -= i;
			} catch (IOException e){ 
				ret = false; 
				break;
			}
		}
		return ret;
	}

	/**
	 * A single read of at most 200 bytes, so it discards only what that one call returns.
	 */
	private void clearRead() {
		Log.i("mediaring", "clearRead");
		try {
			if(in != null) {
				in.read(toClearBuf);
			}
		} catch (IOException e) {
		}
	}

	public void send (DatagramPacket pack) { 
		Log.i("mediaring", "HTTPTunnel send ");

		connect(); 

		if ( connected == false ) return;

		if ( out == null ) { 
			return;
		}

		convertIntByte(txheader, MARKER_OFFSET, MARKER);
		// The length counts the header, so a 160-byte packet is sent with length 170.
		int len = pack.getLength() + txheader.length; 
		convertIntByte(txheader, LEN_OFFSET, len); 

		int port = pack.getPort();
		convertIntByte(txheader, PORT_OFFSET, port);

		// Assumes an IPv4 address, whose four bytes fill header bytes 6-9.
		byte[] to = pack.getAddress().getAddress();
		for (int i=0,len0=to.length; i != len0; i++) { 
			txheader[IP_OFFSET + i] = to[i];
		}

		// Header and payload go out as one frame; on failure the tunnel closes and the packet is
		// dropped without an error reaching the caller.
		try {
			out.write(txheader);
			out.write(pack.getData(), 0, pack.getLength());
			out.flush();
		} catch (IOException e) { 
			close();
		}
	}

	/**
	 * Writes the low 16 bits with the high byte first; for example, port 5060 becomes 0x13 then
	 * 0xC4.
	 */
	private static void convertIntByte(byte[] container, int offset, int value) {
		container[offset] = (byte)((value >> 8) & 0xFF);
		container[offset+1] = (byte)( value & 0xFF);
	}

	/**
	 * Reverses convertIntByte, giving an unsigned value from 0 to 65535.
	 */
	private static int convertByte(byte[] container, int offset) {
		int ret = container[offset] & 0xFF;
		ret <<= 8;
		ret |= container[offset+1] & 0xFF;
		return ret;
	}
}

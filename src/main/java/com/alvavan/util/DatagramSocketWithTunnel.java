/*
 * A datagram socket whose send and receive go either to the bound UDP socket or through an
 * HTTPTunnel, chosen by a flag that starts false. Every constructor creates the tunnel after the
 * base socket is set up, and close shuts down both.
 */
package com.alvavan.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;

public class DatagramSocketWithTunnel extends DatagramSocket {

	private HTTPTunnel tunnel = null;
	private boolean useTunnel = false;

	public DatagramSocketWithTunnel() throws SocketException {
		super();
		init();
	}

	public DatagramSocketWithTunnel(int port, InetAddress addr) throws SocketException {
		super(port, addr);
		init();
	}
	
	public DatagramSocketWithTunnel(int port) throws SocketException {
		super(port);
		init();
	}

	public DatagramSocketWithTunnel(DatagramSocketImpl impl) { 
		super(impl); 
		init();
	}

	public DatagramSocketWithTunnel(SocketAddress binaddr) throws SocketException {
		super(binaddr);
		init();
	}

	/**
	 * Switches where later send and receive calls go; the UDP socket stays bound in either mode.
	 */
	public void useTunnel(boolean flag) { 
		useTunnel = flag;
	}

	private void init() { 
		tunnel = new HTTPTunnel();
	}

	public void close() { 
		// The base constructor closes the socket when binding fails, before init has run.
		if (tunnel != null)
			tunnel.close();
		super.close();
	}

	public void receive(DatagramPacket p) throws IOException { 
		if (!useTunnel) {
			super.receive(p);
		} else { 
			// In tunnel mode the bound UDP socket is never read; packets come from the tunnel's
			// TCP stream instead.
			tunnel.receive(p);
		}
	}

	public void send(DatagramPacket p) throws IOException { 
		if (!useTunnel) { 
			super.send(p); 
		} else { 
			tunnel.send(p);
		}
	}

}

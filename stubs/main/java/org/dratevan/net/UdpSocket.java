// Stands in for the missing org.dratevan SIP library (net): a UDP socket that sends and receives UdpPackets.
package org.dratevan.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpSocket {
	protected final DatagramSocket socket;

	protected UdpSocket(DatagramSocket socket) {
		this.socket = socket;
	}

	/** A plain socket has no tunnel; see UdpTunnelSocketAdapter. */
	public void useTunnel(boolean flag) {
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	public void send(UdpPacket pkt) throws IOException {
		socket.send(new DatagramPacket(pkt.getData(), pkt.getLength(),
				pkt.getIpAddress().getInetAddress(), pkt.getPort()));
	}

	/** Fills pkt's buffer; sets its length, address and port. */
	public void receive(UdpPacket pkt) throws IOException {
		DatagramPacket dp = new DatagramPacket(pkt.getData(), pkt.getData().length);
		socket.receive(dp);
		pkt.setLength(dp.getLength());
		pkt.setIpAddress(dp.getAddress() != null ? new IpAddress(dp.getAddress()) : null);
		pkt.setPort(dp.getPort());
	}

	public void close() {
		socket.close();
	}
}

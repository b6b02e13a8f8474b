// Stands in for the missing org.dratevan SIP library (provider): SIP messages over a UdpSocket.
package org.dratevan.sip.provider;

import java.io.IOException;

import org.dratevan.net.IpAddress;
import org.dratevan.net.UdpPacket;
import org.dratevan.net.UdpProvider;
import org.dratevan.net.UdpProviderListener;
import org.dratevan.net.UdpSocket;
import org.dratevan.sip.message.Message;

public class UdpTransport implements Transport, UdpProviderListener {
	protected UdpProvider udp_provider;
	protected TransportListener listener;
	private final UdpSocket socket;

	public UdpTransport(UdpSocket socket, TransportListener listener) {
		this.socket = socket;
		this.listener = listener;
		udp_provider = new UdpProvider(socket, this);
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public void sendMessage(Message msg, IpAddress dest_ipaddr, int dest_port) throws IOException {
		byte[] data = msg.toString().getBytes();
		UdpPacket pkt = new UdpPacket(data, data.length);
		pkt.setIpAddress(dest_ipaddr);
		pkt.setPort(dest_port);
		udp_provider.send(pkt);
	}

	public void onReceivedPacket(UdpProvider udp, UdpPacket pkt) {
		Message msg = new Message(pkt);
		msg.setRemoteAddress(pkt.getIpAddress().toString());
		msg.setRemotePort(pkt.getPort());
		msg.setTransport("udp");
		if (listener != null) listener.onReceivedMessage(this, msg);
	}

	public void halt() {
		udp_provider.halt();
	}
}

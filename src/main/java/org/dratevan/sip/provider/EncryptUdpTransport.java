/*
 * Adds optional payload encryption to UDP SIP transport by overriding the send and receive paths
 * of UdpTransport. Outgoing messages are always encrypted, while incoming packets are decrypted
 * only when detected as encrypted, so plain peers are still accepted.
 */
package org.dratevan.sip.provider;

import com.alvavan.util.RandomEncryption;

import java.io.IOException;

import org.dratevan.net.IpAddress;
import org.dratevan.net.UdpPacket;
import org.dratevan.net.UdpProvider;
import org.dratevan.net.UdpSocket;
import org.dratevan.sip.message.Message;

public class EncryptUdpTransport extends UdpTransport {

	/** Creates a new EncryptUdpTransport */
	public EncryptUdpTransport(UdpSocket udp, TransportListener tlist) throws java.io.IOException {
		super(udp, tlist);
	}

	
	/**
	 * Sends an encrypted message
	 */
	@Override
	public void sendMessage(Message msg, IpAddress dest_ipaddr, int dest_port) throws IOException {
		// With no provider the message is silently dropped.
		if (udp_provider!=null) {
			// The text is turned into bytes with the platform default charset before encryption.
			byte[] message = msg.toString().getBytes();
			message = RandomEncryption.encrypt(message);
			UdpPacket pkt = new UdpPacket(message, message.length);
			pkt.setIpAddress(dest_ipaddr);
			pkt.setPort(dest_port);
			udp_provider.send(pkt);
		}
	}
	
	@Override
	public void onReceivedPacket(UdpProvider udp,UdpPacket pkt) {
		Message msg;
		byte[] data = pkt.getData();
		int packLen = pkt.getLength();
		
		if (RandomEncryption.isEncrypted(data, packLen)) {
			// Decryption works in place on the packet buffer, and the message starts at the
			// returned offset and runs to the end of the packet.
			int offset = RandomEncryption.decrypt(data, packLen);
			msg = new Message(data, offset, packLen-offset);
		}
		else {
			msg = new Message(pkt);
		}
		// Received messages are tagged as udp whichever branch built them.
		msg.setRemoteAddress(pkt.getIpAddress().toString());
		msg.setRemotePort(pkt.getPort());
		msg.setTransport("udp");
		if (listener!=null) listener.onReceivedMessage(this,msg);
	}
	
}

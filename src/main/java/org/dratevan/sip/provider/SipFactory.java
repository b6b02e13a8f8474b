/*
 * Builds the UDP transport for SIP, choosing the encrypting variant and tunnel use from global
 * SunnoFactory settings.
 */
package org.dratevan.sip.provider;

import com.alvavan.spice.SunnoFactory;

import java.io.IOException;

import org.dratevan.net.IpAddress;
import org.dratevan.net.UdpSocket;
import org.dratevan.net.UdpTunnelSocketAdapter;

public class SipFactory {

	public static UdpTransport createUdpTransport(int port, IpAddress ipaddr, TransportListener tlist) {
		UdpTransport transport = null;
		boolean encrypt = SunnoFactory.useEncryption();
		try {
			UdpSocket sock;
			// A null address binds only by port.
			if (ipaddr == null) {
				sock = new UdpTunnelSocketAdapter(port);
			} else {
				sock = new UdpTunnelSocketAdapter(port, ipaddr);
			}
			boolean useTunnel = SunnoFactory.getUser().useTunnel();
			// The tunnel flag comes from the current user's setting and is applied before the
			// transport wraps the socket.
			sock.useTunnel(useTunnel);
			if (encrypt) {
				transport = new EncryptUdpTransport(sock, tlist);
			} else {
				transport = new UdpTransport(sock, tlist);
			}
		} catch (IOException e) {
			// On a socket failure the error is printed and null is returned, so callers must check
			// the result.
			e.printStackTrace();			
		}
		return transport;
	}

}

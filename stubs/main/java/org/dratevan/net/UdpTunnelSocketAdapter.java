// Stands in for the missing org.dratevan SIP library (net): a UdpSocket over the app's DatagramSocketWithTunnel.
package org.dratevan.net;

import com.alvavan.util.DatagramSocketWithTunnel;

import java.io.IOException;
import java.net.SocketException;

public class UdpTunnelSocketAdapter extends UdpSocket {

	public UdpTunnelSocketAdapter() throws SocketException {
		super(new DatagramSocketWithTunnel());
	}

	public UdpTunnelSocketAdapter(int port) throws SocketException {
		super(new DatagramSocketWithTunnel(port));
	}

	public UdpTunnelSocketAdapter(int port, IpAddress ipaddr) throws IOException {
		super(new DatagramSocketWithTunnel(port, ipaddr.getInetAddress()));
	}

	@Override
	public void useTunnel(boolean flag) {
		((DatagramSocketWithTunnel) socket).useTunnel(flag);
	}
}

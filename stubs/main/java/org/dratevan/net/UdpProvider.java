// Stands in for the missing org.dratevan SIP library (net): receives datagrams on its own thread.
package org.dratevan.net;

import java.io.IOException;

public class UdpProvider extends Thread {
	private static final int BUFFER_SIZE = 65535;

	private final UdpSocket socket;
	private final UdpProviderListener listener;
	private volatile boolean stop = false;

	public UdpProvider(UdpSocket socket, UdpProviderListener listener) {
		super("UdpProvider");
		this.socket = socket;
		this.listener = listener;
		setDaemon(true);
		start();
	}

	public void send(UdpPacket pkt) throws IOException {
		if (!stop) socket.send(pkt);
	}

	public void halt() {
		stop = true;
		socket.close();
	}

	@Override
	public void run() {
		while (!stop) {
			UdpPacket pkt = new UdpPacket(new byte[BUFFER_SIZE], BUFFER_SIZE);
			try {
				socket.receive(pkt);
			} catch (IOException e) {
				if (stop) break;
				pkt.setLength(0);
			}
			if (pkt.getLength() <= 0 || pkt.getIpAddress() == null) {
				// nothing came (e.g. the tunnel is not connected): do not spin
				try { Thread.sleep(100); } catch (InterruptedException e) { break; }
				continue;
			}
			try {
				listener.onReceivedPacket(this, pkt);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}

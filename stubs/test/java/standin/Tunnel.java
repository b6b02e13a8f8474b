// Stands in for the provider's HTTP tunnel server (TCP 127.0.0.1:4000, HTTPTunnel's framing) and its
// UDP test echo (127.0.0.1:5070, HTTPTunnel.testUdp).
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class Tunnel {
	/** Frame header: marker, length (header included), port, IPv4 address. */
	static final int MARKER = 7849, HEADER_LEN = 10;

	private final ServerSocket tcp;
	private final DatagramSocket echo;
	private final Thread acceptor, echoer;

	Tunnel() throws IOException {
		tcp = new ServerSocket(ProviderServer.TUNNEL_PORT, 50, ProviderServer.LOOPBACK);
		echo = new DatagramSocket(new InetSocketAddress(ProviderServer.LOOPBACK, ProviderServer.ECHO_PORT));
		acceptor = ProviderServer.daemon(this::acceptLoop, true);
		echoer = ProviderServer.daemon(this::echoLoop, true);
	}

	void close() {
		try {
			tcp.close();
		} catch (IOException e) {
		}
		echo.close();
		ProviderServer.join(acceptor);
		ProviderServer.join(echoer);
	}

	private void echoLoop() {
		byte[] b = new byte[2048];
		DatagramPacket p = new DatagramPacket(b, b.length);
		try {
			while (true) {
				p.setLength(b.length);
				echo.receive(p);
				echo.send(p);
			}
		} catch (IOException e) {
		}
	}

	private void acceptLoop() {
		try {
			while (true) {
				Socket s = tcp.accept();
				ProviderServer.daemon(() -> relay(s), true);
			}
		} catch (IOException e) {
		}
	}

	/**
	 * One tunnel: after the GET request, frames from the client go out as UDP datagrams to the
	 * loopback address in their header, and datagrams coming back are framed to the client.
	 */
	private void relay(Socket s) {
		try (s; DatagramSocket udp = new DatagramSocket(new InetSocketAddress(ProviderServer.LOOPBACK, 0))) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			for (int c, state = 0; state < 4; state = (c == "\r\n\r\n".charAt(state)) ? state + 1 : (c == '\r' ? 1 : 0))
				if ((c = in.read()) < 0)
					return;
			// The client stops reading the reply at Received-From, so the frames follow that line.
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nReceived-From: "
					+ s.getInetAddress().getHostAddress() + "\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			ProviderServer.daemon(() -> {
				byte[] b = new byte[65536];
				DatagramPacket p = new DatagramPacket(b, b.length);
				try {
					while (true) {
						p.setLength(b.length);
						udp.receive(p);
						byte[] h = header(p.getLength() + HEADER_LEN, p.getPort(), p.getAddress());
						synchronized (out) {
							out.write(h);
							out.write(b, 0, p.getLength());
							out.flush();
						}
					}
				} catch (IOException e) {
				}
			}, true);
			DataInputStream din = new DataInputStream(in);
			byte[] h = new byte[HEADER_LEN];
			while (true) {
				din.readFully(h);
				int len = u16(h, 2) - HEADER_LEN;
				if (u16(h, 0) != MARKER || len < 0)
					return;
				byte[] d = new byte[len];
				din.readFully(d);
				InetAddress to = InetAddress.getByAddress(Arrays.copyOfRange(h, 6, 10));
				if (to.isLoopbackAddress())
					udp.send(new DatagramPacket(d, len, to, u16(h, 4)));
			}
		} catch (IOException e) {
		}
	}

	private static int u16(byte[] b, int off) {
		return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
	}

	static byte[] header(int len, int port, InetAddress addr) {
		byte[] h = new byte[HEADER_LEN];
		int[] words = { MARKER, len, port };
		for (int i = 0; i < 3; i++) {
			h[2 * i] = (byte) (words[i] >> 8);
			h[2 * i + 1] = (byte) words[i];
		}
		System.arraycopy(addr.getAddress(), 0, h, 6, 4);
		return h;
	}
}

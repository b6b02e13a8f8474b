// Stands in for the missing org.dratevan SIP library (net): a connected TCP socket.
package org.dratevan.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TcpSocket {
	private final Socket socket;

	public TcpSocket(IpAddress ipaddr, int port) throws IOException {
		socket = new Socket(ipaddr.getInetAddress(), port);
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public void close() throws IOException {
		socket.close();
	}
}

// Stands in for the missing org.dratevan SIP library (net): a datagram with its peer.
package org.dratevan.net;

public class UdpPacket {
	private byte[] data;
	private int length;
	private IpAddress ipaddr;
	private int port;

	public UdpPacket(byte[] data, int length) {
		this.data = data;
		this.length = length;
	}

	public byte[] getData() { return data; }

	public int getLength() { return length; }

	public void setLength(int length) { this.length = length; }

	public IpAddress getIpAddress() { return ipaddr; }

	public void setIpAddress(IpAddress ipaddr) { this.ipaddr = ipaddr; }

	public int getPort() { return port; }

	public void setPort(int port) { this.port = port; }
}

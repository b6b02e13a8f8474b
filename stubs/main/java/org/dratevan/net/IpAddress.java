// Stands in for the missing org.dratevan SIP library (net): an IP address kept as text.
package org.dratevan.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

public class IpAddress {
	/** System property that names this device's address, e.g. 127.0.0.1 */
	private static final String LOCAL_IP_PROPERTY = "dratevan.local_ip";

	/** This device's address, set by setLocalIpAddress() */
	public static String localIpAddress = "127.0.0.1";

	private final String address;
	private InetAddress inet;

	public IpAddress(String address) {
		this.address = address;
	}

	public IpAddress(InetAddress inet) {
		this.inet = inet;
		this.address = (inet != null) ? inet.getHostAddress() : null;
	}

	public InetAddress getInetAddress() throws UnknownHostException {
		if (inet == null) inet = InetAddress.getByName(address);
		return inet;
	}

	@Override
	public String toString() {
		return address;
	}

	/** Sets localIpAddress from the system property, else the first non-loopback IPv4 address. */
	public static void setLocalIpAddress() {
		String ip = System.getProperty(LOCAL_IP_PROPERTY);
		if (ip != null && ip.length() > 0) {
			localIpAddress = ip;
			return;
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
						localIpAddress = a.getHostAddress();
						return;
					}
				}
			}
		} catch (SocketException e) {
		}
	}
}

// Stands in for the missing org.dratevan SIP library (net): receiver of UdpProvider's packets.
package org.dratevan.net;

public interface UdpProviderListener {
	void onReceivedPacket(UdpProvider udp, UdpPacket pkt);
}

// Stands in for the missing org.dratevan SIP library (provider): a SIP transport.
package org.dratevan.sip.provider;

import java.io.IOException;

import org.dratevan.net.IpAddress;
import org.dratevan.sip.message.Message;

public interface Transport {
	void sendMessage(Message msg, IpAddress dest_ipaddr, int dest_port) throws IOException;

	void halt();
}

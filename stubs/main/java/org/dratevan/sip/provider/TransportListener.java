// Stands in for the missing org.dratevan SIP library (provider): receiver of a transport's messages.
package org.dratevan.sip.provider;

import org.dratevan.sip.message.Message;

public interface TransportListener {
	void onReceivedMessage(Transport transport, Message msg);
}

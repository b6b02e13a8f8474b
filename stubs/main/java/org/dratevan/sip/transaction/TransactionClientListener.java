// Stands in for the missing org.dratevan SIP library (transaction): receiver of a client transaction's outcome.
package org.dratevan.sip.transaction;

import org.dratevan.sip.message.Message;

public interface TransactionClientListener {
	/** A provisional response (1xx) */
	void onTransProvisionalResponse(TransactionClient tc, Message resp);

	/** A success response (2xx) */
	void onTransSuccessResponse(TransactionClient tc, Message resp);

	/** A failure response (3xx-6xx) */
	void onTransFailureResponse(TransactionClient tc, Message resp);

	/** No final response within SipStack.transaction_timeout */
	void onTransTimeout(TransactionClient tc);
}

// Stands in for the missing org.dratevan SIP library (provider): the stack's settings.
package org.dratevan.sip.provider;

public class SipStack {
	public static int debug_level = 0;
	/** T1, in ms: first retransmission interval */
	public static long retransmission_timeout = 500;
	/** T2, in ms: longest retransmission interval */
	public static long max_retransmission_timeout = 4000;
	/** Time, in ms, after which a transaction without a final response times out */
	public static long transaction_timeout = 32000;
	/** Registration expiry, in seconds */
	public static int default_expires = 3600;
	/** User-Agent header value; none when null */
	public static String ua_info = null;

	/** No configuration file is read: the fields keep their values. */
	public static void init(String file) {
	}
}

// Stands in for the missing org.dratevan SIP library (tools): receiver of Timer expiry.
package org.dratevan.tools;

public interface TimerListener {
	void onTimeout(Timer t);
}

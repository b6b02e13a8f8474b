/*
 * Callback through which media reports a failure to send audio.
 */
package com.alvavan.sip;

public interface IMediaEvents {
	public void onSendMediaError(String reason);
}

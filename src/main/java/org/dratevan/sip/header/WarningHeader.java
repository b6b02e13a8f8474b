/*
 * Wraps a SIP Warning header, keeping its value unparsed and exposing it as info.
 */
package org.dratevan.sip.header;

public class WarningHeader extends Header {
	
	public WarningHeader(String info) {
		super("Warning", info);
	}

	public WarningHeader(Header hd) {
		super(hd);
	}

	public String getInfo() { return value; }
	
	public void setInfo(String info) { this.value=info; }

}

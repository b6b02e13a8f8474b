/*
 * Parses a SIP Reason header value into a disposition type plus its cause and text parameters, and
 * re-parses whenever the value is replaced through setInfo, so the getters always reflect the
 * current value.
 */
package org.dratevan.sip.header;

public class ReasonHeader extends Header {
	
	private String dispType = "";
	private String cause = "";
	private String text = "";
	
	public ReasonHeader(String info) {
		super("Reason", info);
		fillValues();
	}

	public ReasonHeader(Header hd) {
		super(hd);
		fillValues();
	}
	
	/**
	 * Example: "SIP;cause=200;text=\"Done\"" gives dispType "SIP", cause "200", text "\"Done\""
	 * with the quotes kept; a missing parameter stays "".
	 */
	private void fillValues() {
		// Set dispType
		String[] params = value.split(";");
		// The guard matters because a value of only ";" splits into an empty array.
		if (params.length > 0) {
			dispType = params[0];
		}
		
		// Set parameters
		String[] names = new String[]{ "cause=", "text=" };
		String[] values = new String[]{ "", "" };
		for (int i = 1; i != params.length; i++) {
			for (int j = 0; j != names.length; j++) {
				// Matching ignores case-insensitivity and whitespace trimming, and a repeated
				// parameter keeps its last occurrence.
				if (params[i].startsWith(names[j])) {
					int len = names[j].length();
					values[j] = params[i].substring(len);
				}
			}
		}
		cause = values[0];
		text = values[1];
	}
	
	public String getInfo() { return value; }
	
	public void setInfo(String info) { this.value=info; fillValues(); }
	
	public String getDispType() { return dispType; }
	
	public String getCause() { return cause; }
	
	public String getText() { return text; }

}

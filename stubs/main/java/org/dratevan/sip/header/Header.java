// Stands in for the missing org.dratevan SIP library (header): a SIP header line.
package org.dratevan.sip.header;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Header {
	private static final Pattern AUTH_PARAM = Pattern.compile("([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)");

	protected String name;
	protected String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public Header(Header hd) {
		this(hd.name, hd.value);
	}

	public String getName() { return name; }

	public String getValue() { return value; }

	/** Index of the ';' that starts parameter pname, -1 when absent. */
	private int paramIndex(String pname) {
		String v = value.toLowerCase();
		String p = ";" + pname.toLowerCase();
		for (int i = v.indexOf(p); i >= 0; i = v.indexOf(p, i + 1)) {
			int e = i + p.length();
			if (e == v.length() || "=;, >".indexOf(v.charAt(e)) >= 0) return i;
		}
		return -1;
	}

	/** End of the parameter that starts at index i. */
	private int paramEnd(int i) {
		int end = i + 1;
		while (end < value.length() && ";, >".indexOf(value.charAt(end)) < 0) end++;
		return end;
	}

	/** The value of ";pname=..." ("" when it has no value), null when absent. */
	public String getParameter(String pname) {
		int i = paramIndex(pname);
		if (i < 0) return null;
		int e = i + 1 + pname.length();
		return (e < value.length() && value.charAt(e) == '=') ? value.substring(e + 1, paramEnd(i)).trim() : "";
	}

	/** Sets ";pname=pvalue", replacing any earlier value. */
	protected void setParameter(String pname, String pvalue) {
		int i = paramIndex(pname);
		String p = ";" + pname + "=" + pvalue;
		value = (i < 0) ? value + p : value.substring(0, i) + p + value.substring(paramEnd(i));
	}

	/** An auth-param (name=value or name="value") of a Digest header, null when absent. */
	static String authParam(String value, String pname) {
		Matcher m = AUTH_PARAM.matcher(value);
		while (m.find()) {
			if (m.group(1).equalsIgnoreCase(pname)) return (m.group(3) != null) ? m.group(3) : m.group(2);
		}
		return null;
	}

	/** The header as on the wire: "Name: value" and CRLF. */
	@Override
	public String toString() {
		return name + ": " + value + "\r\n";
	}
}

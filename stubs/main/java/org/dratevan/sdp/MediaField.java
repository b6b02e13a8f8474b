// Stands in for the missing org.dratevan SIP library (sdp): an m= line (RFC 4566).
package org.dratevan.sdp;

import java.util.Vector;

public class MediaField {
	private final String value;

	/** From the text after "m=", e.g. "audio 4000 RTP/AVP 18 0". */
	public MediaField(String value) {
		this.value = value.trim();
	}

	/** formats: the payload types, space separated; numPorts above 1 is written as port/numPorts. */
	public MediaField(String media, int port, int numPorts, String transport, String formats) {
		this(media + " " + port + ((numPorts > 1) ? "/" + numPorts : "") + " " + transport + " " + formats);
	}

	public String getMedia() { return value.split("\\s+")[0]; }

	public int getPort() {
		String p = value.split("\\s+")[1];
		int slash = p.indexOf('/');
		return Integer.parseInt((slash >= 0) ? p.substring(0, slash) : p);
	}

	public Vector<String> getFormatList() {
		Vector<String> v = new Vector<String>();
		String[] p = value.split("\\s+");
		for (int i = 3; i < p.length; i++) v.add(p[i]);
		return v;
	}

	@Override
	public String toString() { return "m=" + value + "\r\n"; }
}

// Stands in for the missing org.dratevan SIP library (sdp): a session description (RFC 4566).
package org.dratevan.sdp;

import java.util.Vector;

public class SessionDescriptor {
	/** Session-level lines ("v=0", "o=...", ...) in order */
	private final Vector<String> lines = new Vector<String>();
	private final Vector<MediaDescriptor> media = new Vector<MediaDescriptor>();

	/** Parses SDP text; lines other than m=, c= and a= inside a media section are not kept. */
	public SessionDescriptor(String sdp) {
		MediaField m = null;
		ConnectionField c = null;
		Vector<AttributeField> attrs = new Vector<AttributeField>();
		for (String line : sdp.split("\r?\n")) {
			line = line.trim();
			if (line.length() < 2 || line.charAt(1) != '=') continue;
			char type = line.charAt(0);
			String value = line.substring(2);
			if (type == 'm') {
				if (m != null) media.add(new MediaDescriptor(m, c, attrs));
				m = new MediaField(value);
				c = null;
				attrs = new Vector<AttributeField>();
			} else if (m == null) {
				lines.add(line);
			} else if (type == 'c') {
				c = new ConnectionField(value);
			} else if (type == 'a') {
				attrs.add(new AttributeField(value));
			}
		}
		if (m != null) media.add(new MediaDescriptor(m, c, attrs));
	}

	/** A new session from owner (a URI; its user part names the o= user) at address, with v, o, s, c and t lines. */
	public SessionDescriptor(String owner, String address) {
		String user = owner;
		if (user.regionMatches(true, 0, "sip:", 0, 4)) user = user.substring(4);
		if (user.indexOf('@') >= 0) user = user.substring(0, user.indexOf('@'));
		if (user.length() == 0) user = "-";
		String id = String.valueOf(System.currentTimeMillis() / 1000);
		lines.add("v=0");
		lines.add("o=" + user + " " + id + " " + id + " IN IP4 " + address);
		lines.add("s=-");
		lines.add("c=IN IP4 " + address);
		lines.add("t=0 0");
	}

	public Vector<MediaDescriptor> getMediaDescriptors() { return media; }

	/** The first media section of that media name, null when none. */
	public MediaDescriptor getMediaDescriptor(String name) {
		for (MediaDescriptor md : media) if (md.getMedia().getMedia().equals(name)) return md;
		return null;
	}

	public void removeMediaDescriptor(String name) {
		MediaDescriptor md;
		while ((md = getMediaDescriptor(name)) != null) media.remove(md);
	}

	public void addMedia(MediaField mf, Vector<AttributeField> attributes) {
		media.add(new MediaDescriptor(mf, null, attributes));
	}

	/** The session-level c= line, null when none. */
	public ConnectionField getConnection() {
		for (String l : lines) if (l.startsWith("c=")) return new ConnectionField(l.substring(2));
		return null;
	}

	/** Sets the session-level c= line. */
	public void setConnection(ConnectionField c) {
		String line = c.toString().trim();
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).startsWith("c=")) {
				lines.set(i, line);
				return;
			}
		}
		int t = lines.size();
		for (int i = 0; i < lines.size(); i++) if (lines.get(i).startsWith("t=")) t = Math.min(t, i);
		lines.add(t, line);
	}

	/** Raises the o= line's session version by one. */
	public void incrementOLine() {
		for (int i = 0; i < lines.size(); i++) {
			String[] p = lines.get(i).split(" ");
			if (p[0].startsWith("o=") && p.length > 2) {
				p[2] = String.valueOf(Long.parseLong(p[2]) + 1);
				lines.set(i, String.join(" ", p));
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String l : lines) sb.append(l).append("\r\n");
		for (MediaDescriptor md : media) sb.append(md);
		return sb.toString();
	}
}

// Stands in for the missing org.dratevan SIP library (sdp): one media section (m=, c=, a= lines).
package org.dratevan.sdp;

import java.util.Vector;

public class MediaDescriptor {
	private final MediaField media;
	private final ConnectionField connection;
	private final Vector<AttributeField> attributes = new Vector<AttributeField>();

	MediaDescriptor(MediaField media, ConnectionField connection, Vector<AttributeField> attributes) {
		this.media = media;
		this.connection = connection;
		if (attributes != null) this.attributes.addAll(attributes);
	}

	public MediaField getMedia() { return media; }

	/** The section's own c= line, null when none. */
	public ConnectionField getConnection() { return connection; }

	/** The attributes with that name, in order. */
	public Vector<AttributeField> getAttributes(String name) {
		Vector<AttributeField> v = new Vector<AttributeField>();
		for (AttributeField a : attributes) if (a.getAttributeName().equals(name)) v.add(a);
		return v;
	}

	public void addAttribute(AttributeField attribute) { attributes.add(attribute); }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(media.toString());
		if (connection != null) sb.append(connection);
		for (AttributeField a : attributes) sb.append(a);
		return sb.toString();
	}
}

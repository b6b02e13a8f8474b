// Stands in for the missing org.dratevan SIP library (sdp): an a= line (RFC 4566).
package org.dratevan.sdp;

public class AttributeField {
	private final String name;
	private final String value;

	/** From "name:value" or "name". */
	public AttributeField(String attribute) {
		int colon = attribute.indexOf(':');
		name = (colon >= 0) ? attribute.substring(0, colon).trim() : attribute.trim();
		value = (colon >= 0) ? attribute.substring(colon + 1).trim() : null;
	}

	public AttributeField(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getAttributeName() { return name; }

	/** The text after ':', null for a flag attribute. */
	public String getAttributeValue() { return value; }

	@Override
	public String toString() { return "a=" + name + ((value != null) ? ":" + value : "") + "\r\n"; }
}

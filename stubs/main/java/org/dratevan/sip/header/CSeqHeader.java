// Stands in for the missing org.dratevan SIP library (header): the CSeq header.
package org.dratevan.sip.header;

public class CSeqHeader extends Header {
	private long seq;
	private String method;

	public CSeqHeader(long seq, String method) {
		super("CSeq", seq + " " + method);
		this.seq = seq;
		this.method = method;
	}

	public CSeqHeader(Header hd) {
		super(hd);
		String[] p = value.trim().split("\\s+");
		seq = Long.parseLong(p[0]);
		method = (p.length > 1) ? p[1] : "";
	}

	public long getSequenceNumber() { return seq; }

	public String getMethod() { return method; }

	/** Raises the number by one and returns this header. */
	public CSeqHeader incSequenceNumber() {
		seq++;
		value = seq + " " + method;
		return this;
	}
}

// Stands in for the missing org.dratevan SIP library (message): a SIP request or response.
package org.dratevan.sip.message;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.dratevan.net.UdpPacket;
import org.dratevan.sip.address.SipURL;
import org.dratevan.sip.header.AuthenticationInfoHeader;
import org.dratevan.sip.header.AuthorizationHeader;
import org.dratevan.sip.header.CSeqHeader;
import org.dratevan.sip.header.ExpiresHeader;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.header.ReasonHeader;
import org.dratevan.sip.header.RequestLine;
import org.dratevan.sip.header.RouteHeader;
import org.dratevan.sip.header.StatusLine;
import org.dratevan.sip.header.ViaHeader;
import org.dratevan.sip.header.WwwAuthenticateHeader;

public class Message {
	private static final String[][] COMPACT = { { "v", "Via" }, { "f", "From" }, { "t", "To" },
			{ "i", "Call-ID" }, { "m", "Contact" }, { "l", "Content-Length" }, { "c", "Content-Type" },
			{ "s", "Subject" }, { "k", "Supported" }, { "e", "Content-Encoding" } };

	private String firstLine = "";
	private final Vector<Header> headers = new Vector<Header>();
	private String body = "";
	private String remoteAddress;
	private int remotePort;
	private String transport;

	Message(String firstLine) {
		this.firstLine = firstLine;
	}

	/** A copy of msg's lines and body. */
	public Message(Message msg) {
		firstLine = msg.firstLine;
		for (Header h : msg.headers) headers.add(new Header(h));
		body = msg.body;
		remoteAddress = msg.remoteAddress;
		remotePort = msg.remotePort;
		transport = msg.transport;
	}

	public Message(UdpPacket pkt) {
		this(pkt.getData(), 0, pkt.getLength());
	}

	/** Parses the wire text; the body is Content-Length bytes (or the rest) after the blank line. */
	public Message(byte[] data, int offset, int len) {
		int end = offset + len;
		while (offset < end && (data[offset] == '\r' || data[offset] == '\n')) offset++;
		int bodyStart = end, headEnd = end;
		for (int i = offset; i < end; i++) {
			if (data[i] == '\n' && i + 1 < end && (data[i + 1] == '\n'
					|| (data[i + 1] == '\r' && i + 2 < end && data[i + 2] == '\n'))) {
				headEnd = i;
				bodyStart = i + ((data[i + 1] == '\n') ? 2 : 3);
				break;
			}
		}
		String[] lines = new String(data, offset, headEnd - offset, StandardCharsets.UTF_8).split("\r?\n");
		firstLine = lines[0].trim();
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			if ((line.startsWith(" ") || line.startsWith("\t")) && !headers.isEmpty()) {
				Header last = headers.remove(headers.size() - 1);
				headers.add(new Header(last.getName(), last.getValue() + " " + line.trim()));
				continue;
			}
			int colon = line.indexOf(':');
			if (colon <= 0) continue;
			String name = line.substring(0, colon).trim();
			for (String[] c : COMPACT) if (c[0].equalsIgnoreCase(name)) name = c[1];
			String value = line.substring(colon + 1).trim();
			if (name.equalsIgnoreCase("Via")) {
				for (String v : value.split(",")) headers.add(new Header("Via", v.trim()));
			} else {
				headers.add(new Header(name, value));
			}
		}
		int n = end - bodyStart;
		Header cl = getHeader("Content-Length");
		if (cl != null) {
			try {
				n = Math.min(n, Integer.parseInt(cl.getValue().trim()));
			} catch (NumberFormatException e) {
			}
			removeHeaders("Content-Length");
		}
		if (n > 0) body = new String(data, bodyStart, n, StandardCharsets.UTF_8);
	}

	public void setRemoteAddress(String addr) { remoteAddress = addr; }

	public String getRemoteAddress() { return remoteAddress; }

	public void setRemotePort(int port) { remotePort = port; }

	public int getRemotePort() { return remotePort; }

	public void setTransport(String proto) { transport = proto; }

	public boolean isResponse() { return firstLine.startsWith("SIP/2.0 "); }

	public boolean isRequest() { return !isResponse() && firstLine.endsWith(" SIP/2.0") && firstLine.indexOf(' ') > 0; }

	public RequestLine getRequestLine() {
		if (!isRequest()) return null;
		String[] p = firstLine.split(" ");
		return new RequestLine(p[0], new SipURL(p[1]));
	}

	public StatusLine getStatusLine() {
		if (!isResponse()) return null;
		String[] p = firstLine.split(" ", 3);
		return new StatusLine(Integer.parseInt(p[1].trim()), (p.length > 2) ? p[2] : "");
	}

	/** The method named in CSeq. */
	public String getTransactionMethod() {
		return getCSeqHeader().getMethod();
	}

	public boolean hasHeader(String name) {
		return getHeader(name) != null;
	}

	/** The first header of that name (ignoring case), null when none. */
	public Header getHeader(String name) {
		for (Header h : headers) if (h.getName().equalsIgnoreCase(name)) return h;
		return null;
	}

	Vector<Header> getHeaders(String name) {
		Vector<Header> v = new Vector<Header>();
		for (Header h : headers) if (h.getName().equalsIgnoreCase(name)) v.add(h);
		return v;
	}

	/** Adds a header at the top of the header lines, or at the bottom. */
	public void addHeader(Header h, boolean top) {
		if (top) headers.add(0, h);
		else headers.add(h);
	}

	/** Replaces the first header of h's name, or adds h at the bottom. */
	public void setHeader(Header h) {
		for (int i = 0; i < headers.size(); i++) {
			if (headers.get(i).getName().equalsIgnoreCase(h.getName())) {
				headers.set(i, h);
				return;
			}
		}
		headers.add(h);
	}

	public void removeHeaders(String name) {
		for (int i = headers.size() - 1; i >= 0; i--)
			if (headers.get(i).getName().equalsIgnoreCase(name)) headers.remove(i);
	}

	public ViaHeader getViaHeader() {
		Header h = getHeader("Via");
		return (h != null) ? new ViaHeader(h) : null;
	}

	/** Adds a Via above the others. */
	public void addViaHeader(ViaHeader via) {
		for (int i = 0; i < headers.size(); i++) {
			if (headers.get(i).getName().equalsIgnoreCase("Via")) {
				headers.add(i, via);
				return;
			}
		}
		headers.add(0, via);
	}

	/** Removes the top Via. */
	public void removeViaHeader() {
		headers.remove(getHeader("Via"));
	}

	public CSeqHeader getCSeqHeader() {
		Header h = getHeader("CSeq");
		return (h != null) ? new CSeqHeader(h) : null;
	}

	public void setCSeqHeader(CSeqHeader h) { setHeader(h); }

	public boolean hasExpiresHeader() { return hasHeader("Expires"); }

	public ExpiresHeader getExpiresHeader() {
		Header h = getHeader("Expires");
		return (h != null) ? new ExpiresHeader(h) : null;
	}

	public void setExpiresHeader(ExpiresHeader h) { setHeader(h); }

	public void setAuthorizationHeader(AuthorizationHeader h) { setHeader(h); }

	public boolean hasWwwAuthenticateHeader() { return hasHeader("WWW-Authenticate"); }

	public WwwAuthenticateHeader getWwwAuthenticateHeader() {
		Header h = getHeader("WWW-Authenticate");
		return (h != null) ? new WwwAuthenticateHeader(h) : null;
	}

	public boolean hasAuthenticationInfoHeader() { return hasHeader("Authentication-Info"); }

	public AuthenticationInfoHeader getAuthenticationInfoHeader() {
		Header h = getHeader("Authentication-Info");
		return (h != null) ? new AuthenticationInfoHeader(h) : null;
	}

	public boolean hasReasonHeader() { return hasHeader("Reason"); }

	public ReasonHeader getReasonHeader() {
		Header h = getHeader("Reason");
		return (h != null) ? new ReasonHeader(h) : null;
	}

	/** Adds a Route below the existing headers. */
	public void addRouteHeader(RouteHeader h) { addHeader(h, false); }

	public void removeAllowHeader() { removeHeaders("Allow"); }

	public String getCallId() {
		Header h = getHeader("Call-ID");
		return (h != null) ? h.getValue() : null;
	}

	public String getFromTag() { return tag("From"); }

	public String getToTag() { return tag("To"); }

	private String tag(String name) {
		Header h = getHeader(name);
		return (h != null) ? h.getParameter("tag") : null;
	}

	/** The body, "" when none. */
	public String getBody() { return body; }

	public void setBody(String contentType, String body) {
		removeHeaders("Content-Type");
		if (body != null && body.length() > 0) {
			headers.add(new Header("Content-Type", contentType));
			this.body = body;
		} else {
			this.body = "";
		}
	}

	/** The wire text, with a Content-Length that matches the body. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(firstLine).append("\r\n");
		for (Header h : headers) sb.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
		sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
		return sb.append(body).toString();
	}
}

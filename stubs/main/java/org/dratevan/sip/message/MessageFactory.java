// Stands in for the missing org.dratevan SIP library (message): builds requests and responses.
package org.dratevan.sip.message;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.address.SipURL;
import org.dratevan.sip.header.CSeqHeader;
import org.dratevan.sip.header.ExpiresHeader;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.header.RequestLine;
import org.dratevan.sip.header.StatusLine;
import org.dratevan.sip.header.ViaHeader;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipStack;

public class MessageFactory {

	/** A request with Via (new branch), Max-Forwards, To, From, Call-ID, CSeq, Contact and User-Agent. */
	public static Message createRequest(SipProvider sp, String method, SipURL ruri, NameAddress to, String to_tag,
			NameAddress from, String from_tag, String call_id, long cseq, NameAddress contact) {
		Message msg = new Message(new RequestLine(method, ruri).toString());
		msg.addHeader(new ViaHeader(sp.getViaAddress(), sp.getPort(), SipProvider.pickBranch()), false);
		msg.addHeader(new Header("Max-Forwards", "70"), false);
		msg.addHeader(new Header("To", to + ((to_tag != null) ? ";tag=" + to_tag : "")), false);
		msg.addHeader(new Header("From", from + ((from_tag != null) ? ";tag=" + from_tag : "")), false);
		msg.addHeader(new Header("Call-ID", call_id), false);
		msg.addHeader(new CSeqHeader(cseq, method), false);
		if (contact != null) msg.addHeader(new Header("Contact", contact.toString()), false);
		if (SipStack.ua_info != null) msg.addHeader(new Header("User-Agent", SipStack.ua_info), false);
		return msg;
	}

	/** A REGISTER to the registrar that serves the To address. */
	public static Message createRegisterRequest(SipProvider sp, NameAddress to, NameAddress from, NameAddress contact) {
		SipURL registrar = new SipURL("sip:" + to.getAddress().getHost() + ":" + to.getAddress().getPort());
		Message msg = createRequest(sp, "REGISTER", registrar, to, null, from, SipProvider.pickTag(),
				sp.pickCallId(), 1, contact);
		msg.addHeader(new ExpiresHeader(String.valueOf(SipStack.default_expires)), false);
		return msg;
	}

	/** A MESSAGE to the To address carrying body of the given type. */
	public static Message createMessageRequest(SipProvider sp, NameAddress to, NameAddress from, NameAddress contact,
			String subject, String type, String body) {
		Message msg = createRequest(sp, "MESSAGE", to.getAddress(), to, null, from, SipProvider.pickTag(),
				sp.pickCallId(), 1, contact);
		if (subject != null) msg.addHeader(new Header("Subject", subject), false);
		msg.setBody(type, body);
		return msg;
	}

	/** A CANCEL, or the ACK of a non-2xx final response, in the transaction of req. */
	public static Message createSameTransactionRequest(Message req, String method, Header to) {
		Message msg = new Message(new RequestLine(method, req.getRequestLine().getAddress()).toString());
		msg.addHeader(req.getViaHeader(), false);
		msg.addHeader(new Header("Max-Forwards", "70"), false);
		msg.addHeader(new Header(to), false);
		msg.addHeader(new Header(req.getHeader("From")), false);
		msg.addHeader(new Header("Call-ID", req.getCallId()), false);
		msg.addHeader(new CSeqHeader(req.getCSeqHeader().getSequenceNumber(), method), false);
		return msg;
	}

	/** A response to req; to_tag is added to To when it has none; it goes back to req's source. */
	public static Message createResponse(Message req, int code, String to_tag, NameAddress contact,
			String type, String body) {
		Message msg = new Message(new StatusLine(code, reasonOf(code)).toString());
		for (String name : new String[] { "Via", "From", "To", "Call-ID", "CSeq" }) {
			for (Header h : req.getHeaders(name)) {
				if (name.equals("To") && to_tag != null && h.getParameter("tag") == null)
					h = new Header("To", h.getValue() + ";tag=" + to_tag);
				msg.addHeader(new Header(h), false);
			}
		}
		if (contact != null) msg.addHeader(new Header("Contact", contact.toString()), false);
		msg.setBody(type, body);
		msg.setRemoteAddress(req.getRemoteAddress());
		msg.setRemotePort(req.getRemotePort());
		return msg;
	}

	public static String reasonOf(int code) {
		switch (code) {
		case 100: return "Trying";
		case 180: return "Ringing";
		case 183: return "Session Progress";
		case 200: return "OK";
		case 481: return "Call/Transaction Does Not Exist";
		case 486: return "Busy Here";
		case 487: return "Request Terminated";
		case 488: return "Not Acceptable Here";
		case 603: return "Decline";
		default: return (code < 300) ? "OK" : "Error";
		}
	}
}

/*
 * Static helpers that change SIP requests and SDP bodies in place. The agents' retry path calls
 * two of them in order: updateForNextTransaction turns an already-sent request into a new
 * transaction, then generateRequestWithWwwAuthorizationheader adds digest credentials answering a
 * 401 challenge. setExpiresHeader sets the REGISTER lifetime, and addMediaDescriptor appends an
 * RTP/AVP media section built from payload numbers and attribute strings.
 */
package com.alvavan.sip.ua;

import java.util.Vector;

import org.dratevan.sdp.AttributeField;
import org.dratevan.sdp.MediaField;
import org.dratevan.sdp.SessionDescriptor;
import org.dratevan.sip.authentication.DigestAuthentication;
import org.dratevan.sip.header.AuthorizationHeader;
import org.dratevan.sip.header.ExpiresHeader;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.header.ViaHeader;
import org.dratevan.sip.header.WwwAuthenticateHeader;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.provider.SipProvider;

/**
 * This class is use for construction different forms of SIP message
 *
 */
public class SipFormMessage {
	public static boolean generateRequestWithWwwAuthorizationheader(Message resp, Message req, String username, String passwd) {
		boolean result = false;
		
		if (resp.hasWwwAuthenticateHeader()) {
			// Credentials are added only when the challenge has a non-empty realm; otherwise req
			// is left unchanged and false is returned.
			if (resp.getWwwAuthenticateHeader().getRealmParam().length() > 0) {
				WwwAuthenticateHeader wwwAh = resp.getWwwAuthenticateHeader();
				String qop_options = wwwAh.getQopOptionsParam();
				// Any qop offered by the server is answered with auth whatever options were
				// listed; with no qop offered the digest is computed without one.
				String qop_value = (qop_options!=null)? "auth" : null;
				// The digest covers the method and request URI of req, so the request line must be
				// final before this call.
				AuthorizationHeader ah = new DigestAuthentication(req.getTransactionMethod(), 
						req.getRequestLine().getAddress().toString(), wwwAh, qop_value, null, 
						username, passwd)
								.getAuthorizationHeader();
				
				req.setAuthorizationHeader(ah);
				result = true;
			}
		}
		
		return result;
	}
		
	public static void updateForNextTransaction(Message req) {
		// The CSeq number goes up by one on each reuse so the server can tell the new request from
		// the earlier one.
		req.setCSeqHeader(req.getCSeqHeader().incSequenceNumber());
		// add a new via branch to start a new transaction
		ViaHeader viaHeader = req.getViaHeader();
		String newbranch = SipProvider.pickBranch();
		viaHeader.setBranch(newbranch);
		// The header is removed and added again so the message holds the Via with the new branch.
		req.removeViaHeader();
		req.addViaHeader(viaHeader);
	}
	
	public static void setExpiresHeader(Message req, int expire) {
		// An expire of 0 is what RegisterAgent sends when unregistering, asking the registrar to
		// drop the binding.
		req.setExpiresHeader(new ExpiresHeader(String.valueOf(expire)));
	}
	
	public static void addMediaDescriptor(SessionDescriptor sdp, String media, int port, int[] codecs, Vector<String> param_attrs) {
		// Every entry is written as-is and joined with single spaces, e.g. {0, 8, 101} gives "0 8
		// 101".
		String str_codecs = "";
		for (int codec : codecs) {
			str_codecs += codec;
			str_codecs += " ";
		}
		str_codecs = str_codecs.trim();

		MediaField mediaField = new MediaField(media, port, 0, "RTP/AVP", str_codecs);
		Vector<AttributeField> attributes = new Vector<AttributeField>(param_attrs.size());
		for (String attr : param_attrs) {
			// Null attribute strings are skipped.
			if (attr != null) {
				attributes.add(new AttributeField(attr));
			}
		}
		
		sdp.addMedia(mediaField, attributes);
	}
	
	public static void addProprietary(Message msg,String name, String value) {
		boolean bottom = false;
		Header header = new Header(name, value);
		msg.addHeader(header, bottom);
	}
}

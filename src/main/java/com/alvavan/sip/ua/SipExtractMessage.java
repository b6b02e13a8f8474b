/*
 * Static helpers that read values out of SIP responses and SDP bodies without changing them.
 * Response helpers return a marker when the field is absent: null for realm, next nonce and reason
 * text, -1 for status code, 0 for reason cause. The SDP helpers go through getMediaDescriptor,
 * which finds the first media section of the named type; the codec, port, attribute and connection
 * lookups then fall back to -1 entries, 0, an empty vector or the session-level connection when
 * that section is missing.
 */
package com.alvavan.sip.ua;

import android.util.Log;

import java.util.Vector;

import org.dratevan.sdp.AttributeField;
import org.dratevan.sdp.ConnectionField;
import org.dratevan.sdp.MediaDescriptor;
import org.dratevan.sdp.MediaField;
import org.dratevan.sdp.SessionDescriptor;
import org.dratevan.sip.header.StatusLine;
import org.dratevan.sip.message.Message;

/**
 * Class is use for extracting the parameters straight from a SIP message.
 *
 */
public class SipExtractMessage {
	public static String getRealm(Message msg)
	{
		String ret = null;
		// An empty realm counts as absent, matching the check SipFormMessage makes before building
		// credentials.
		if (msg.hasWwwAuthenticateHeader() && msg.getWwwAuthenticateHeader().getRealmParam().length() > 0)
		{
			ret = msg.getWwwAuthenticateHeader().getRealmParam();
		}
		return ret;
	}
	
	public static String getNonce(Message resp) {
		String next_nonce = null;
		// Reads nextnonce from the Authentication-Info header, not the nonce of a WWW-Authenticate
		// challenge.
		if (resp.hasAuthenticationInfoHeader()) {
			next_nonce = resp.getAuthenticationInfoHeader().getNextnonceParam();
		}
		return next_nonce;
	}
	
	public static int getStatusCode(Message resp)
	{
		int code = -1;
		StatusLine status = resp.getStatusLine();
		if (status != null) {
			code = status.getCode();
		}
		return code;
	}
	
	/**
	 * @param resp - sip message
	 * @return the "cause=" value of the Reason header, 0 if there is none
	 */
	public static int getReasonCause(Message resp)
	{
		int cause = 0;
		if (resp.hasReasonHeader())
		{
			final String reason = resp.getReasonHeader().getValue();
			if (reason != null)
			{
				int start_index = reason.indexOf("cause=");
				// Example: "SIP;cause=486;text=Busy" finds cause= at 4, reads from 10 up to the ;
				// at 13, and returns 486; a value starting with cause= at index 0 is not read and
				// gives 0.
				if (start_index > 0)
				{
					start_index = start_index + 6;
					int end_index = reason.indexOf(";", start_index);
					// Without a following ;, the value runs to the end of the string.
					end_index = end_index < 0 ? reason.length() : end_index;
					String tmp = reason.substring(start_index, end_index);
					if (tmp != null)
					{
						try {
							cause = Integer.parseInt(tmp.trim());
						} catch (NumberFormatException e) {
							// A non-numeric value such as cause=abc gives 0, the same as no cause.
							cause = 0;
						}
					}
				}
			}
		}
		return cause;
	}
	
	/**
	 * @return the text following "text" in the Reason header, null if there is no Reason header
	 */
	public static String getReasonText(Message resp)
	{
		String text = null;
		if (resp.hasReasonHeader())
		{
			String reason = resp.getReasonHeader().getValue();
			if (reason != null)
			{
				// If "text" is missing, indexOf gives -1 and start_index becomes 4, and null is
				// returned.
				int start_index = reason.indexOf("text") + 5;
				// Example: in SIP;cause=486;text="Busy" the word text is at 14, so the substring
				// starts at 19 and returns "Busy" with its quotes, plus anything after it to the
				// end of the string.
				if (start_index > 4 && start_index <= reason.length())
				{
					text = reason.substring(start_index);
				}
			}
		}
		return text;
	}	
	
	public static String getSdpConnection(String media, SessionDescriptor sdp) {
		String address = null;
		ConnectionField c = null;
		MediaDescriptor mediadesc = getMediaDescriptor(media, sdp);

		if (mediadesc != null) {
			c = mediadesc.getConnection();
		}
		
    	// When the media section is missing or has no connection line, the session-level
    	// connection is used instead.
    	if (c == null) {
    		c = sdp.getConnection();
    	}
    	
    	if (c != null) {
    		address = c.getAddress();
    	}
    	
    	return address;
	}
	
	public static Vector<String> getSdpAttributes(String media, String key, SessionDescriptor sdp) {
		Vector<String> ret = new Vector<String>();
		MediaDescriptor mediadesc = getMediaDescriptor(media, sdp);
    	if (mediadesc != null) {
    		Vector<AttributeField> attrs = mediadesc.getAttributes(key);
    		for (AttributeField attr : attrs) {
    			ret.add(attr.getAttributeValue());
    		}
    	}

    	return ret;
	}
	
	public static Vector<String> getPayloadAttributes(int payload, SessionDescriptor sdp) {
		Vector<String> ret = new Vector<String>(2);
		
		// Only the audio section is searched, and only the first rtpmap and first fmtp line for
		// the payload are kept, so the result has zero to two entries; e.g. payload 0 with "0
		// PCMU/8000" gives "rtpmap:0 PCMU/8000".
		Vector<String> rtpmaps = getSdpAttributes("audio", "rtpmap", sdp);
		for (String attr : rtpmaps) {
			// The space after the number keeps payload 9 from matching an attribute for 96.
			if (attr.startsWith(payload+" ")) {
				Log.i("sipua", "getPayloadAttributes " + attr);
				// The attribute name is put back in front so the entry is in name:value form
				// again.
				ret.add("rtpmap:"+attr);
				break;
			}
		}
		
		Vector<String> fmtps = getSdpAttributes("audio", "fmtp", sdp);
		for (String attr : fmtps) {
			if (attr.startsWith(payload+" ")) {
				Log.i("sipua", "getPayloadAttributes " + attr);
				ret.add("fmtp:"+attr);
				break;
			}
		}
		
    	return ret;
	}
	
	public static int getSdpPort(String media, SessionDescriptor sdp) {
		int port = 0;
		MediaDescriptor mediadesc = getMediaDescriptor(media, sdp);

		if (mediadesc != null) {
			port = mediadesc.getMedia().getPort();
		}
		
    	return port;
	}	
	
	public static int getSdpCodec(String media, SessionDescriptor sdp) {
		int[] codecs = getSdpCodecs(media, sdp);
		
		// Gives the first payload type listed, or -1 when the media section is missing or has no
		// numeric format.
		return codecs[0];
	}
	
	public static int[] getSdpCodecs(String media, SessionDescriptor sdp) {
		int[] avp = { -1, -1, -1, -1, -1 }; // up to five payload types, -1 where unused
		MediaDescriptor mediadesc = getMediaDescriptor(media, sdp);

		if (mediadesc != null) {
			Vector<String> codecs = mediadesc.getMedia().getFormatList();
			int i = 0;
			for (String codec : codecs) {
				try {
					// Non-numeric formats are skipped without taking a slot, and after five
					// numbers the rest are dropped; e.g. formats "0 8 abc 101" give {0, 8, 101,
					// -1, -1}.
					avp[i] = Integer.valueOf(codec.trim());
				} catch (NumberFormatException e) {
					continue;
				}
				i++;
				if (i >= avp.length) {
					break;
				}
			}
		}
		
    	return avp;
	}
	
	private static MediaDescriptor getMediaDescriptor(String media, SessionDescriptor sdp) {
		MediaDescriptor mediadesc = null;
		Vector<MediaDescriptor> mediaDescriptors = sdp.getMediaDescriptors();
    	for (MediaDescriptor desc : mediaDescriptors) {
	        MediaField field = desc.getMedia();
	        String candidate  = field.getMedia();
	        // The media name must match exactly, case included, and the first matching section
	        // wins, so a second audio section is never read.
	        if (candidate.equals(media)) {
	        	mediadesc = desc;
	        	break;
	        }
    	}
    	
    	return mediadesc;
	}
}

/*
 * Checks the SIP library and the helper classes SipExtractMessage and SipFormMessage on fixed
 * text. One test answers a known digest challenge. Another parses a response from inside a larger
 * buffer and writes it back out. A third parses an SDP offer and builds an answer. Each test
 * builds its input from literals and compares it with exact strings or patterns, so no network or
 * shared state is involved.
 */
package org.dratevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvavan.sip.ua.SipExtractMessage;
import com.alvavan.sip.ua.SipFormMessage;

import java.util.Arrays;
import java.util.Vector;

import org.dratevan.sdp.SessionDescriptor;
import org.dratevan.sip.authentication.DigestAuthentication;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.header.WwwAuthenticateHeader;
import org.dratevan.sip.message.Message;
import org.junit.Test;

/** The SIP library's message, SDP and digest rules. */
public class SipMessageTest {

	@Test
	public void digestAnswersKnownChallenge() {
		// RFC 2617 section 3.5 example
		WwwAuthenticateHeader wah = new WwwAuthenticateHeader(new Header("WWW-Authenticate",
				"Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", "
						+ "opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""));
		assertEquals("testrealm@host.com", wah.getRealmParam());
		assertEquals("auth,auth-int", wah.getQopOptionsParam());
		// The fixed cnonce and qop auth make the digest deterministic, so the response can be
		// compared with a literal.
		String v = new DigestAuthentication("GET", "/dir/index.html", wah, "auth", "0a4f113b", "Mufasa", "Circle Of Life")
				.getAuthorizationHeader().getValue();
		assertTrue(v, v.contains("response=\"6629fae49393a05397450978507c4ef1\""));
		assertTrue(v, v.contains("qop=auth, nc=00000001, cnonce=\"0a4f113b\""));
		assertTrue(v, v.contains("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""));
	}

	@Test
	public void messageRoundTripKeepsContentLength() {
		// The header names v, f, i and l are compact forms, and one Via carries two
		// comma-separated values; Content-Length 5 limits the body, so TRAILING is not part of it.
		String wire = "SIP/2.0 200 OK\r\nv: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK1, SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bK2\r\n"
				+ "f: <sip:1001@127.0.0.1>;tag=a\r\nTo: <sip:1001@127.0.0.1>;tag=b\r\ni: c1@127.0.0.1\r\nCSeq: 2 MESSAGE\r\n"
				+ "Time-Left: 150\r\nReason: Q.850;cause=8304;text=No balance\r\nl: 5\r\n\r\nhelloTRAILING";
		byte[] data = ("XX" + wire).getBytes();
		// Two extra leading bytes are skipped through the offset and length arguments, which
		// checks that parsing starts at the offset.
		Message m = new Message(data, 2, data.length - 2);
		assertEquals(200, SipExtractMessage.getStatusCode(m));
		assertEquals("MESSAGE", m.getTransactionMethod());
		assertEquals("z9hG4bK1", m.getViaHeader().getBranch());
		// The header is looked up by a lowercase name yet found as Time-Left, so the lookup
		// matches names regardless of case.
		assertEquals("Time-Left: 150\r\n", m.getHeader("time-left").toString());
		assertEquals(8304, SipExtractMessage.getReasonCause(m));
		assertEquals("No balance", SipExtractMessage.getReasonText(m));
		assertEquals("hello", m.getBody());
		String out = m.toString();
		// Output writes compact names in full and splits the combined Via into one header per
		// value.
		assertTrue(out, out.startsWith("SIP/2.0 200 OK\r\nVia: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK1\r\nVia: "));
		// Content-Length is written last and matches the 5-byte body.
		assertTrue(out, out.endsWith("\r\nContent-Length: 5\r\n\r\nhello"));
		byte[] again = out.getBytes();
		// Parsing the output again must give the same text, so writing a message out is stable.
		assertEquals(out, new Message(again, 0, again.length).toString());
	}

	@Test
	public void sdpOfferWithTwoCodecsAndXmr() {
		String offer = "v=0\r\no=1002 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
				+ "m=audio 4000 RTP/AVP 18 0\r\na=rtpmap:18 G729/8000\r\na=rtpmap:0 PCMU/8000\r\n"
				+ "a=x-mr:audio-crypto key=0123456789abcdef len=4\r\na=x-mr:fer2.0\r\na=sendrecv\r\n";
		SessionDescriptor sdp = new SessionDescriptor(offer);
		// The two offered codecs fill the first slots, and the remaining three of the five slots
		// hold -1.
		assertArrayEquals(new int[] { 18, 0, -1, -1, -1 }, SipExtractMessage.getSdpCodecs("audio", sdp));
		assertEquals(4000, SipExtractMessage.getSdpPort("audio", sdp));
		assertEquals("127.0.0.1", SipExtractMessage.getSdpConnection("audio", sdp));
		// Both a=x-mr values come back in order, with everything after the first colon kept,
		// spaces and '=' included.
		assertEquals(Arrays.asList("audio-crypto key=0123456789abcdef len=4", "fer2.0"),
				SipExtractMessage.getSdpAttributes("audio", "x-mr", sdp));
		// The parsed offer prints back unchanged, so line order and CRLF endings are preserved.
		assertEquals(offer, sdp.toString());

		SessionDescriptor answer = new SessionDescriptor("sip:1001@127.0.0.1", "127.0.0.1");
		SipFormMessage.addMediaDescriptor(answer, "audio", 4002, new int[] { 18 }, new Vector<String>(Arrays.asList("rtpmap:18 G729/8000")));
		answer.incrementOLine();
		String text = answer.toString();
		// The o= id and version come from the clock, so the pattern accepts any digits; the raise
		// from incrementOLine is not pinned here.
		assertTrue(text, text.matches("(?s)v=0\r\no=1001 (\\d+) (\\d+) IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
				+ "m=audio 4002 RTP/AVP 18\r\na=rtpmap:18 G729/8000\r\n"));
		// Parsing the answer again yields G729's payload type 18 as its codec.
		assertEquals(18, SipExtractMessage.getSdpCodec("audio", new SessionDescriptor(text)));
	}
}

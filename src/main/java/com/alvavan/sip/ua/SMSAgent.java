/*
 * Sends text messages as SIP MESSAGE requests and reports their outcome to an ISMSAgentListener.
 * sendSMS builds a key:value body from the recipient, the URL-encoded text and a reply value,
 * addresses it to the recipient at the profile's server, adds a Route header naming the SMS server
 * and starts a client transaction with this object as listener. A 401 answer re-sends the same
 * message with digest credentials, up to three times per send; other failures, timeouts and
 * successes go to the listener with the recipient of the last send. Only one message is tracked at
 * a time: sipMsg, target and attempts are overwritten by each sendSMS.
 */
package com.alvavan.sip.ua;

import android.util.Log;

import com.alvavan.sip.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.header.RouteHeader;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.message.MessageFactory;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.transaction.TransactionClient;
import org.dratevan.sip.transaction.TransactionClientListener;
import org.dratevan.tools.Random;

public class SMSAgent implements TransactionClientListener {
	/**
	 * Cap on digest resends for one sendSMS call; attempts is reset to 0 there.
	 */
	final static int MAX_ATTEMPTS = 3;
	private Message sipMsg;
	private String target;
	private SipProvider sip_provider;
	private User user_profile;
	private int attempts;
	private ISMSAgentListener listener;
	/**
	 * Handphone number from the profile; when not null it replaces appName as the Reply value in
	 * the body.
	 */
	private String hp_no;
	private String username;
	private String passwd;

	
	public SMSAgent(SipProvider sip_provider, User user_profile, ISMSAgentListener listener) {
		this.sip_provider = sip_provider;
		this.user_profile = user_profile;
		this.listener = listener;
		// Credentials are read once here, so resends use the values the profile had when this
		// agent was built.
		this.username = user_profile.getUsername();
		this.passwd = user_profile.getPassword();
		this.hp_no = user_profile.getHandphone();
		this.attempts = 0;
	}
	
	public boolean sendSMS(String appName , String target, String subject, String a_body) {
		Log.i("sipua", "sendSMS " + target);
		this.target = target;
		attempts = 0;
		// The recipient is addressed as target@server, e.g. 12345 with server host h gives
		// 12345@h.
		String targetAddress = target +"@";
		targetAddress += user_profile.getServerIP();
		String body = "";
		try {
			// URL encoding turns spaces into + and escapes non-ASCII bytes, e.g. "hi there"
			// becomes "hi+there"; if UTF-8 were unsupported the body would stay empty.
			body = URLEncoder.encode(a_body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (this.hp_no != null)
		{
			appName = this.hp_no;
		}
		// The encoded text is wrapped in the key:value form, so the SIP body is that form rather
		// than the raw text.
		body = this.getFormattedSMS(target, body, appName);		
		NameAddress targetNameAddress = sip_provider.completeNameAddress(targetAddress);  
		sipMsg = MessageFactory.createMessageRequest(sip_provider, targetNameAddress, user_profile.fromNameAddress, user_profile.contactNameAddress, subject, "text/plain",body);  
		sipMsg.addRouteHeader( new RouteHeader( new NameAddress(user_profile.getSMSServerIP())));
		sipMsg.removeAllowHeader();
		TransactionClient transaction = new TransactionClient(sip_provider, sipMsg, this);

		transaction.request();

		// Returns true whenever no exception is thrown; the real outcome arrives later through the
		// listener.
		return true;
	}

	/**
	 * Only a 401 on MESSAGE is retried, and at most MAX_ATTEMPTS times for each message sent.
	 */
	@Override
	public void onTransFailureResponse(TransactionClient transaction,
			Message message) {
		String method = transaction.getTransactionMethod();
		if (method.equals("MESSAGE")) {
			boolean success = false;
			// getStatusCode gives -1 when there is no status line, which never matches 401, so no
			// resend happens.
			int code = SipExtractMessage.getStatusCode(message);
			if (code == 401) {
				success = resendWithAuthentication(message);
			}
			if (!success) 
			{
				if (listener != null)
					listener.onSMSFailure(this.target, code, message);
			}
		}				
	}

	@Override
	public void onTransProvisionalResponse(TransactionClient transaction,
			Message message) {
		
	}

	@Override
	public void onTransSuccessResponse(TransactionClient transaction,
			Message message) {
		// Any 2XX answer is reported as success without checking the method, unlike the failure
		// path.
		if (listener != null) {
			listener.onSMSSuccess(this.target, message);
		}
	}

	@Override
	public void onTransTimeout(TransactionClient transaction) {
		int code = 408;
		if (listener != null) {
			listener.onSMSFailure(this.target, code, null);
		}		
	}
	
	private String getFormattedSMS (String target, String msg, String from) {
        String msgID = Random.nextHexString(15);
        // Pages assume 160 characters each and count the encoded length: 0 to 159 characters give
        // 1, 160 gives 2, 320 gives 3.
        int page = msg.length()/160 + 1;

        String text 
            	= String.format("MsgType:4\nSmsType:1\nReceiver:%s\nSmsText:%s\nNumOfPages:%d\nMsgId:%s\nReply:%s\n",
                    target, msg, page, msgID, from);

        return text;
	}
	
	private boolean resendWithAuthentication(Message resp) {
		boolean result = false;

		if (attempts < MAX_ATTEMPTS) {
			attempts++;
			// A new CSeq and Via branch make the resend a new transaction rather than a repeat of
			// the challenged one.
			SipFormMessage.updateForNextTransaction(sipMsg);
			// Its return value is ignored, so a 401 without a usable challenge still resends the
			// message and uses up an attempt.
			SipFormMessage.generateRequestWithWwwAuthorizationheader(resp,sipMsg, this.username, this.passwd);
			TransactionClient t = new TransactionClient(sip_provider,sipMsg, this);
			t.request();
			result = true;
		}

		return result;
	}
	
}

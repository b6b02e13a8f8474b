package com.alvavan.sip;

/**
 * Builds the service links used by the app; each method returns one link, except dssConfiguration.
 */
public interface IUrlInfo {
	String help();
	String autoSignin(String msisdn, String pin);
	String upgrade();
	String signup();
	void dssConfiguration();
	String transactionHistory();
	String callback();
	String recharge();
	String forwardRandom();
	String inviteFriend();
	String accountBalance();
	String adv();
	String dss();
	String dss(String hash);
	String random(String hash);
	String callforward(String msisdn, String callforward, int ndc, int ac);
	String airtimeTransferUrl();
	String fundTransfer();
	String yuuzoo();
	String home();
}

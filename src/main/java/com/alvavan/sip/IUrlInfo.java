/*
 * Supplies URL strings for account, sign-in, payment, call-forwarding and other web pages. Some
 * take parameters such as a nonce, number, type or server URL; dssConfiguration returns nothing.
 */
package com.alvavan.sip;

public interface IUrlInfo {
	String help();
	String autoSignin(String nonce, String type);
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
	String dss(String serverUrl);
	String random(String type);
	String callforward(String nonce, String number, int flag, int timeout);
	String airtimeTransferUrl();
	String fundTransfer();
	String yuuzoo();
	String home();
}

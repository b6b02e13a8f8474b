/*
 * Receives profile change notices and online status with a total count.
 */
package com.alvavan.sip.ua;

public interface IUserListener {
	public void onProfileChange();
	public void onOnline(boolean isOnline, int total);
}

package com.alvavan.util;

import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Contacts through ContactsContract, listing only contacts that have a phone number; the numbers
 * are read when a contact is picked. Rows are { id, name }.
 */
public class PhoneContact3 {

	public static ArrayList<String[]> getContacts(Context context, String search) {
		// Size 2 gives rows of just the id and the name, so callers read the numbers through
		// getPhoneNumbers.
		return PhoneContact2.contacts(context, search, ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1", 2);
	}

	public static ArrayList<String> getAllNames(ArrayList<String[]> contacts) {
		return PhoneContact2.getAllNames(contacts);
	}

	public static Vector<String> getPhoneNumbers(Context context, String[] contact) {
		// contact[0] is the id. The result may be empty, for example if the number was removed
		// after the list was read.
		return PhoneContact2.values(context, Phone.CONTENT_URI, Phone.NUMBER, Phone.CONTACT_ID, contact[0]);
	}
}

/*
 * Lists people through the old Contacts provider, sorted by name and optionally filtered by part
 * of the name. Each row's phone slots are filled by a second query per person through
 * PhoneContact2.values, and the name list and e-mail lookup reuse PhoneContact2 too.
 */
package com.alvavan.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts through the old Contacts API (SDK 7 and below). Rows are { id, name, unused, phone 1..4 }.
 */
@SuppressWarnings("deprecation")
public class PhoneContact {

	public static ArrayList<String[]> getContacts(Context context, String search) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		// The search is wrapped in % so it matches anywhere in the name; a null search lists
		// everyone.
		String selection = (search != null) ? People.NAME + " LIKE ?" : null;
		String[] args = (search != null) ? new String[] { "%" + search + "%" } : null;
		Cursor c = context.getContentResolver().query(People.CONTENT_URI,
				new String[] { People._ID, People.NAME }, selection, args, People.NAME + " ASC");
		// A null cursor gives an empty list rather than failing.
		if (c == null)
			return rows;
		while (c.moveToNext()) {
			String[] row = new String[7];
			row[0] = c.getString(0);
			row[1] = c.getString(1);
			List<String> phones = PhoneContact2.values(context, Phones.CONTENT_URI, Phones.NUMBER, Phones.PERSON_ID, row[0]);
			// Only the first four numbers fit, in slots 3 to 6; slot 2, and any slot after the
			// last number, stay null.
			for (int i = 0; i < phones.size() && i < 4; i++)
				row[3 + i] = phones.get(i);
			rows.add(row);
		}
		c.close();
		return rows;
	}

	public static ArrayList<String> getAllNames(ArrayList<String[]> contacts) {
		return PhoneContact2.getAllNames(contacts);
	}

	public static List<String> getEmail(Context context, String id) {
		return PhoneContact2.values(context, ContactMethods.CONTENT_EMAIL_URI, ContactMethods.DATA, ContactMethods.PERSON_ID, id);
	}
}

package com.alvavan.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Contacts through ContactsContract (SDK 8 and above). Rows are { id, name, unused, phone 1..4 }.
 */
public class PhoneContact2 {

	public static ArrayList<String[]> getContacts(Context context, String search) {
		// Size 7 leaves slots 2..6 null until the loop fills 3..6 with up to four numbers.
		ArrayList<String[]> rows = contacts(context, search, null, 7);
		for (String[] row : rows) {
			Vector<String> phones = values(context, Phone.CONTENT_URI, Phone.NUMBER, Phone.CONTACT_ID, row[0]);
			for (int i = 0; i < phones.size() && i < 4; i++)
				row[3 + i] = phones.get(i);
		}
		return rows;
	}

	public static ArrayList<String> getAllNames(ArrayList<String[]> contacts) {
		// Names keep the order of the rows, so an index into names is also an index into contacts.
		ArrayList<String> names = new ArrayList<String>(contacts.size());
		for (String[] row : contacts)
			names.add(row[1]);
		return names;
	}

	public static List<String> getEmail(Context context, String id) {
		return values(context, Email.CONTENT_URI, Email.DATA, Email.CONTACT_ID, id);
	}

	/**
	 * Rows of size fields holding the contact id and name, sorted by name; search, when given,
	 * keeps names that contain it, and where adds a condition.
	 */
	static ArrayList<String[]> contacts(Context context, String search, String where, int size) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		String name = ContactsContract.Contacts.DISPLAY_NAME;
		String selection = (search != null) ? name + " LIKE ?" : null;
		if (where != null)
			selection = (selection != null) ? selection + " AND " + where : where;
		// The only argument is the search term, so where must carry no '?' placeholder.
		String[] args = (search != null) ? new String[] { "%" + search + "%" } : null;
		Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID, name }, selection, args, name + " ASC");
		if (c == null)
			return rows;
		while (c.moveToNext()) {
			// size must be at least 2 to hold the id and the name.
			String[] row = new String[size];
			row[0] = c.getString(0);
			row[1] = c.getString(1);
			rows.add(row);
		}
		c.close();
		return rows;
	}

	/** The column's values of the rows at uri whose idColumn is id. */
	static Vector<String> values(Context context, Uri uri, String column, String idColumn, String id) {
		Vector<String> result = new Vector<String>();
		// Values come in provider order. An unknown id gives an empty Vector.
		Cursor c = context.getContentResolver().query(uri, new String[] { column }, idColumn + " = ?", new String[] { id }, null);
		if (c == null)
			return result;
		while (c.moveToNext())
			result.add(c.getString(0));
		c.close();
		return result;
	}
}

/*
 * Records call events in a local SQLite table and reads or deletes them by kind. Each row holds a
 * kind code, a phone number and a time. outgoingCall and incomingCall insert rows, while
 * missedCall rewrites the kind of rows that already carry the given time. Query methods return
 * cursors sorted newest first and leave their readable handle open in the db field; writing
 * methods open and close a handle of their own. The kind code is the enum ordinal, so reordering
 * the enum changes the meaning of rows already stored.
 */
package com.alvavan.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallLog extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "call.db";
	private static final String TABLE_NAME = "events";
	/**
	 * Set by the query methods and not closed there, because the cursor they return reads through
	 * it.
	 */
	SQLiteDatabase db;

	public static final String TYPE = "type";
	public static final String PHONE = "phone";
	public static final String TIME = "time";
	// stored in the type column by ordinal
	private enum STATE { OUTGOING, INCOMING, MISSED };
			
	public CallLog(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each event gets its own autoincremented _id, and phone is NOT NULL, so an insert with a
		// null phone number is rejected by SQLite.
		db.execSQL("CREATE TABLE " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, phone TEXT NOT NULL, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every stored event and recreates an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public void outgoingCall(String phone, long time) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues(3); 
		values.put(TYPE, STATE.OUTGOING.ordinal());
		values.put(PHONE, phone);
		values.put(TIME, time);

		db.insert(TABLE_NAME, null, values);
		db.close();
	}
	
	public void incomingCall(String phone, long time) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues(3); 
		values.put(TYPE, STATE.INCOMING.ordinal());
		values.put(PHONE, phone);
		values.put(TIME, time);

		db.insert(TABLE_NAME, null, values);
		db.close();
	}

	/**
	 * Changes the kind to MISSED on each row whose time equals the given value exactly; if no row
	 * matches, nothing changes and no row is added.
	 */
	public void missedCall(long time) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues(1); 
		values.put(TYPE, STATE.MISSED.ordinal());

		String whereClause = TIME + "=?";
		String[] whereArgs = {String.valueOf(time)};
		
		db.update(TABLE_NAME, values, whereClause, whereArgs);
		db.close();
	}
	
	public Cursor getAllEvents(String [] from) {
		db = getReadableDatabase();
		// Newest first; from selects the columns, and null returns all of them.
		String ORDER_BY = "time DESC";		
		Cursor cursor = db.query(TABLE_NAME, from, null, null, null, null, ORDER_BY);
					
		return cursor;
	}

	public Cursor getOutgoingEvents(String [] from) {
		return getEvents(from, STATE.OUTGOING);
	}

	public Cursor getMissedEvents(String [] from) {
		return getEvents(from, STATE.MISSED);
	}

	/**
	 * Deletes the rows of every kind while keeping the table.
	 */
	public void clearAllEvents() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
		db.close();
	}

	public void clearOutgoingEvents() {
		clearEvents(STATE.OUTGOING);
	}

	public void clearMissedEvents() {
		clearEvents(STATE.MISSED);
	}

	/**
	 * Shared by the per-kind getters, which filter on the ordinal; for example, MISSED is ordinal
	 * 2, so only rows with type 2 are returned.
	 */
	private Cursor getEvents(String [] from, STATE type) {
		db = getReadableDatabase();
		String ORDER_BY = "time DESC";
		String whereClause = TYPE + "=?";
		String []parms = {String.valueOf(type.ordinal())};
		Cursor cursor = db.query(TABLE_NAME, from, whereClause, parms, null, null, ORDER_BY);

		return cursor;
	}

	private void clearEvents(STATE type) {
		SQLiteDatabase db = getWritableDatabase();
		String []parms = {String.valueOf(type.ordinal())};
		String whereClause = TYPE + "=?";
		db.delete(TABLE_NAME, whereClause, parms);
		db.close();
	}
}

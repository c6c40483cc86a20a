// Stand-in: the phone's call log (content://call_log/calls) and calendar
// (content://com.android.calendar/calendars, /events) providers, over one SQLite database.
package com.albelix.phonecalldelete;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class PhoneProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table calls(_id integer primary key, number, date integer, duration integer, type integer)");
		db.execSQL("create table calendars(_id integer primary key, calendar_displayName)");
		db.execSQL("create table events(_id integer primary key, calendar_id, title, dtstart, dtend, eventTimezone)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
		return db.query(uri.getLastPathSegment(), columns, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(uri.getLastPathSegment(), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int rows = db.delete(uri.getLastPathSegment(), selection, args);
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(uri.getLastPathSegment(), values, selection, args);
	}

	@Override
	public String getType(Uri uri) {
		// This gives null for every URI, whereas the phone's call log and calendar providers
		// return a MIME type for their tables.
		return null;
	}
}

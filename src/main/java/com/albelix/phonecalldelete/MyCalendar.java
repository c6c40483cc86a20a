/*
 * Turns the call log into calendar events. calendarId reads the chosen calendar's id from the
 * default preferences, and IsCalendarExist looks that id up in the calendar provider.
 * SaveLogToCalendar then walks MyCallLog.query's cursor and inserts one event per row.
 * SaveLogToCalendar itself never checks that the calendar exists; IsCalendarExist is the separate
 * check.
 */
package com.albelix.phonecalldelete;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import java.util.TimeZone;

/** Copies each call of the log as an event into the calendar picked in the settings. */
public class MyCalendar {
	static String calendarId(Context context) {
		// The id stays a string all the way to the query and the insert; with nothing chosen yet
		// it is "1".
		return PreferenceManager.getDefaultSharedPreferences(context).getString("list_Calendar", "1");
	}

	public static boolean IsCalendarExist(Context context) {
		Cursor c = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
				new String[] { CalendarContract.Calendars._ID },
				CalendarContract.Calendars._ID + "=?", new String[] { calendarId(context) }, null);
		// A null cursor counts as no calendar, and the cursor is closed on both paths before the
		// answer is returned.
		boolean exist = c != null && c.getCount() > 0;
		if (c != null)
			c.close();
		return exist;
	}

	public static void SaveLogToCalendar(Context context) {
		String calendar = calendarId(context);
		Cursor c = MyCallLog.query(context, 0);
		while (c.moveToNext()) {
			ContentValues event = new ContentValues();
			event.put(CalendarContract.Events.CALENDAR_ID, calendar);
			// Indexes follow MyCallLog.query's projection: 1 number, 2 date, 3 duration in
			// seconds, 4 type. A missed call from 5551 gets the title "Missed 5551".
			event.put(CalendarContract.Events.TITLE, MyCallLog.typeName(c.getInt(4)) + " " + c.getString(1));
			event.put(CalendarContract.Events.DTSTART, c.getLong(2));
			// The event spans the call: duration is in seconds, so a 30 s call ends 30 * 1000 =
			// 30000 ms after DTSTART.
			event.put(CalendarContract.Events.DTEND, c.getLong(2) + c.getLong(3) * 1000);
			// The calendar provider requires a time zone on each inserted event, so the device's
			// default zone is used.
			event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
		}
		c.close();
	}
}

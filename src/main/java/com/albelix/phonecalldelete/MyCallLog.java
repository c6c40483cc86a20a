/*
 * Wraps the phone's call log provider for the widget. query is the one read path, and count,
 * MyCalendar and MyFileLog build on it, reading its columns by position. saveCallLog adds the
 * current per-type row counts into running totals kept in SharedPreferences. setNotiType reads
 * those totals back into the notification's link. Because the totals are added from the live log,
 * saveCallLog has to run before delCallLog empties it, or nothing is added.
 */
package com.albelix.phonecalldelete;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

/**
 * The call log as the widget provider sees it: counts, the stored per-type totals, clearing and
 * the notification. The totals live in the same SharedPreferences file and keys as MyService's.
 */
public class MyCallLog {
	static final Uri CALLS = Uri.parse("content://call_log/calls");
	static final String SETTING = "COM_ALBELIX_PCALLDEL";
	/**
	 * VARS and TYPES are parallel: VARS[i] stores the total for TYPES[i]. This order also decides
	 * which total becomes a1, a2 and a3 in setNotiType.
	 */
	static final String[] VARS = { "COM_ALBELIX_PCALLDEL_INCOMING",
			"COM_ALBELIX_PCALLDEL_OUTGOING", "COM_ALBELIX_PCALLDEL_MISSING" };
	static final int[] TYPES = { CallLog.Calls.INCOMING_TYPE,
			CallLog.Calls.OUTGOING_TYPE, CallLog.Calls.MISSED_TYPE };

	/** Every call, or the calls of one type when type is not 0, newest first. */
	static Cursor query(Context context, int type) {
		// Positions matter: callers read 1 number, 2 date, 3 duration and 4 type by index, so
		// reordering this array breaks MyCalendar and MyFileLog.
		String[] columns = new String[] { CallLog.Calls._ID,
				CallLog.Calls.NUMBER, CallLog.Calls.DATE,
				CallLog.Calls.DURATION, CallLog.Calls.TYPE, };
		// Type 0 passes no selection, so every row comes back. Descending _ID puts the most
		// recently inserted call first.
		return context.getContentResolver().query(CALLS, columns,
				type == 0 ? null : "Calls.TYPE=?",
				type == 0 ? null : new String[] { String.valueOf(type) }, "Calls._ID DESC");
	}

	static int count(Context context, int type) {
		Cursor c = query(context, type);
		// The cursor is opened and closed here, so each count is a fresh query against the current
		// log.
		int mCnt = c.getCount();
		c.close();
		return mCnt;
	}

	static String typeName(int type) {
		switch (type) {
		case CallLog.Calls.INCOMING_TYPE: return "Incoming";
		case CallLog.Calls.OUTGOING_TYPE: return "Outgoing";
		case CallLog.Calls.MISSED_TYPE: return "Missed";
		// Any type outside the three handled ones, such as a rejected or voicemail type, is
		// labelled "Other".
		default: return "Other";
		}
	}

	public static int getLogCount(Context context) {
		return count(context, 0);
	}

	public static int getMissedLogCount(Context context) {
		return count(context, CallLog.Calls.MISSED_TYPE);
	}

	/** Adds the incoming, outgoing and missed row counts to the stored totals. */
	public static void saveCallLog(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		for (int i = 0; i < VARS.length; i++) {
			// Each total grows by the current rows of its type. For example, stored incoming 3
			// plus 2 incoming rows gives 5. Rows of other types add to no total.
			editor.putInt(VARS[i], settings.getInt(VARS[i], 0) + count(context, TYPES[i]));
		}
		// commit writes synchronously, so the totals are stored before a following delCallLog
		// runs.
		editor.commit();
	}

	public static void delCallLog(Context context) {
		// A null selection deletes every row of the call log, of every type.
		context.getContentResolver().delete(CALLS, null, null);
	}

	/** Notifies with a link to the call history that carries the three stored totals. */
	public static void setNotiType(Context context, int iconId, String message) {
		SharedPreferences settings = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
		// Unset totals read as 0, so a fresh install sends a1=0, a2=0 and a3=0.
		String url = "http://calllog.example/callLog.asp?a1=" + settings.getInt(VARS[0], 0)
				+ "&a2=" + settings.getInt(VARS[1], 0) + "&a3=" + settings.getInt(VARS[2], 0);
		Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The intent is launched from a notification rather than from an activity, so it needs a
		// new task.
		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification myNoti = new Notification.Builder(context)
				.setSmallIcon(iconId).setTicker(message)
				.setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true)
				.setContentTitle("PHONE CALL LOG").setContentText(message)
				.setContentIntent(PendingIntent.getActivity(context, 0, appIntent, 0)).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, myNoti);
	}
}

/*
 * Appends the call log to a file in the external storage root. SaveLogToTxt and SaveLogToCSV only
 * choose a file name and line format, and SaveLog does the writing. updateExternalStorageState
 * refreshes the two static flags from the current storage state; SaveLog does not read them.
 */
package com.albelix.phonecalldelete;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Copies the call log to a text or CSV file on external storage, appended to earlier copies. */
public class MyFileLog {
	static boolean mExternalStorageAvailable = false;
	static boolean mExternalStorageWriteable = false;

	static void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
		// Read-only media counts as available but not as writeable.
		mExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		mExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals(state);
	}

	public static void SaveLogToTxt(Context context) {
		// %-8s pads the type to eight characters, so "Missed" becomes "Missed  " and the numbers
		// line up.
		SaveLog(context, "PhoneCallLog.txt", "%s  %-8s  %s  %ss");
	}

	public static void SaveLogToCSV(Context context) {
		SaveLog(context, "PhoneCallLog.csv", "%s,%s,\"%s\",%s");
	}

	/** Writes one line a call: date, type, number and duration in seconds. */
	static void SaveLog(Context context, String name, String format) {
		Cursor c = MyCallLog.query(context, 0);
		// The second argument true appends, so each copy adds after the previous ones.
		// try-with-resources closes the writer even if a write fails.
		try (FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), name), true)) {
			while (c.moveToNext()) {
				out.write(String.format(format + "\n",
						DateFormat.format("yyyy-MM-dd kk:mm:ss", c.getLong(2)),
						MyCallLog.typeName(c.getInt(4)), c.getString(1), c.getLong(3)));
			}
		} catch (IOException e) {
			// A write failure is only logged; the lines written before it stay in the file.
			Log.e("pcdel", "file log", e);
		}
		c.close();
	}
}

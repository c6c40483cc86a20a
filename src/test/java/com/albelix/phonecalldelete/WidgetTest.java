/*
 * Exercises the widget end to end through HomeScreen. Each test records calls, places the widget,
 * changes preferences or taps the icon. It then checks the string built by widget(), or the
 * notification, calendar events, files or toast that result. widget() joins the icon drawable's
 * name, the total text and the missed text with "|". By default a tap opens the dialer; with
 * list_IconClickAction set to "1" the tests expect it to copy, clear and notify.
 */
package com.albelix.phonecalldelete;

import static android.provider.CallLog.Calls.INCOMING_TYPE;
import static android.provider.CallLog.Calls.MISSED_TYPE;
import static android.provider.CallLog.Calls.OUTGOING_TYPE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.CalendarContract.Events;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	final HomeScreen home = new HomeScreen();

	void calls(int n, int type) {
		// Numbers are "555" plus the index, and each call lasts 30 s.
		for (int i = 0; i < n; i++)
			home.call("555" + i, type, 30);
	}

	String widget() {
		return home.icon() + "|" + home.text(R.id.textView1) + "|" + home.text(R.id.textView2);
	}

	String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), name).toPath()));
	}

	@Test
	public void placedWidgetShowsTotalAndMissed() {
		calls(2, INCOMING_TYPE);
		calls(5, MISSED_TYPE);
		home.place();
		// Two incoming plus five missed make a total of 7, which is expected to show as " 07",
		// with the missed count as "5 ".
		assertEquals("pcall6| 07|5 ", widget());
	}

	@Test
	public void countsKeepTheirWidth() {
		calls(208, INCOMING_TYPE);
		calls(42, MISSED_TYPE);
		home.place();
		assertEquals("pcall6|250|42", widget());
		calls(692, INCOMING_TYPE);
		calls(58, MISSED_TYPE);
		// After 692 + 208 incoming and 58 + 42 missed, the total is 1000 and missed is 100. These
		// are expected to fit the same width as " 1K" and "1H".
		assertEquals("pcall6| 1K|1H", widget());
	}

	@Test
	public void recordedCallRedrawsCounts() {
		home.place();
		home.place();
		// Placing twice must leave a single observer on the call log, so one new call redraws the
		// widget only once.
		assertEquals(1, shadowOf(home.app.getContentResolver()).getContentObservers(CallLog.Calls.CONTENT_URI).size());
		home.call("5550", MISSED_TYPE, 0);
		assertEquals("pcall6| 01|1 ", widget());
	}

	@Test
	public void serviceStartedByUpdatePutsTapHandlerBack() {
		home.call("5550", MISSED_TYPE, 0);
		home.place();
		Intent started = shadowOf(home.app).getNextStartedService();
		assertNull(started.getAction());
		home.view().findViewById(R.id.imageView1).setOnClickListener(null);
		// The service is run from the intent the update started, which has no action. This checks
		// that it restores the tap handler as well as the counts.
		Robolectric.buildService(PhoneCallDeleteWidgetProvider.MyService.class, started).create().startCommand(0, 1);
		assertTrue(home.view().findViewById(R.id.imageView1).hasOnClickListeners());
		assertEquals("pcall6| 01|1 ", widget());
	}

	@Test
	public void tapOpensDialer() {
		home.place();
		home.tap();
		Intent dial = shadowOf(home.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:", dial.getDataString());
	}

	@Test
	public void tapCopiesClearsAndNotifiesTotals() {
		home.app.getSharedPreferences("COM_ALBELIX_PCALLDEL", Context.MODE_PRIVATE).edit().putInt("COM_ALBELIX_PCALLDEL_INCOMING", 3).commit();
		calls(2, INCOMING_TYPE);
		calls(1, OUTGOING_TYPE);
		calls(4, MISSED_TYPE);
		home.place();
		home.set("list_IconClickAction", "1");
		home.tap();
		assertEquals("pcall6| 00|0 ", widget());
		Notification shown = shadowOf(home.notifications).getAllNotifications().get(0);
		assertEquals("View your phone call history", shown.tickerText);
		// Stored incoming 3 plus 2 new gives a1=5; outgoing 1 and missed 4 give a2 and a3.
		assertEquals("http://calllog.example/callLog.asp?a1=5&a2=1&a3=4",
				shadowOf(shown.contentIntent).getSavedIntent().getDataString());
		home.notifications.cancelAll();
		home.tap();
		// The log is empty after the first tap, and the test expects no notification from a tap on
		// an empty log.
		assertEquals(0, shadowOf(home.notifications).size());
	}

	@Test
	public void calendarCopyGoesOnlyIntoPickedCalendar() {
		home.call("5551", MISSED_TYPE, 0);
		home.place();
		home.set("list_IconClickAction", "1");
		home.set("checkbox_Calendar", "true");
		home.set("list_Calendar", "2");
		// HomeScreen creates only calendar 1, so this tap aims at a calendar that does not exist.
		home.tap();
		home.call("5552", INCOMING_TYPE, 30);
		home.set("list_Calendar", "1");
		home.tap();
		Cursor event = home.app.getContentResolver().query(Events.CONTENT_URI,
				new String[] { Events.CALENDAR_ID, Events.TITLE, Events.DTEND + "-" + Events.DTSTART }, null, null, null);
		// Two events in calendar 1 mean 5551 was still in the log at the second tap. The copy
		// walks the log by descending _ID, so 5552 is inserted first.
		assertEquals(2, event.getCount());
		event.moveToFirst();
		// DTEND minus DTSTART is 30 s * 1000 = 30000.
		assertEquals("1|Incoming 5552|30000", event.getString(0) + "|" + event.getString(1) + "|" + event.getString(2));
		event.close();
	}

	@Test
	public void fileCopyWritesTextOrCsvOnMountedStorage() throws Exception {
		home.call("5551", MISSED_TYPE, 0);
		home.place();
		home.set("list_IconClickAction", "1");
		home.set("checkbox_File", "true");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		home.tap();
		assertEquals("External storage is not available now.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "PhoneCallLog.txt").exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		home.call("5552", INCOMING_TYPE, 30);
		home.tap();
		// Both calls are present, newest first, so the failed tap on removed storage left the log
		// in place. "Missed" is padded to eight characters.
		assertTrue(file("PhoneCallLog.txt").matches("\\S+ \\S+  Incoming  5552  30s\n\\S+ \\S+  Missed    5551  0s\n"));
		home.call("5553", OUTGOING_TYPE, 5);
		home.set("file_type", "1");
		home.tap();
		// Only 5553 appears because the previous tap cleared the log after writing the text file.
		assertTrue(file("PhoneCallLog.csv").matches("\\S+ \\S+,Outgoing,\"5553\",5\n"));
	}

	@Test
	public void leavingSettingsRedrawsWidget() {
		home.call("5551", MISSED_TYPE, 0);
		home.place();
		home.set("checkbox_ShowMissedCall", "false");
		// With missed calls hidden, the icon is expected to lose its "6" and the missed text to be
		// empty.
		assertEquals("pcall| 01|", widget());
	}
}

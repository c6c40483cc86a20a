// Stand-in: the phone's home screen that hosts the widget, and the phone around it (call log,
// calendar holding calendar 1, external storage). The tests drive the widget through it; as the
// start, `mvn -q test -Dtest=HomeScreen -Dscript=FILE` plays a script of what the user does.
package com.albelix.phonecalldelete;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
	final Application app = RuntimeEnvironment.getApplication();
	final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	int widget;

	public HomeScreen() {
		// A single PhoneProvider instance answers both the call_log and com.android.calendar
		// authorities, so calls, calendars and events share one database, whereas a phone serves
		// them from separate providers.
		ShadowContentResolver.registerProviderInternal("com.android.calendar",
				Robolectric.setupContentProvider(PhoneProvider.class, "call_log"));
		ContentValues calendar = new ContentValues();
		calendar.put(CalendarContract.Calendars._ID, 1);
		app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	public void place() {
		shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
		widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PhoneCallDeleteWidgetProvider.class, R.layout.layout_sample);
	}

	/** The phone records a call: type 1 incoming, 2 outgoing, 3 missed. */
	public void call(String number, int type, int seconds) {
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, number);
		call.put(CallLog.Calls.TYPE, type);
		call.put(CallLog.Calls.DURATION, seconds);
		call.put(CallLog.Calls.DATE, System.currentTimeMillis());
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
	}

	public void tap() {
		view().findViewById(R.id.imageView1).performClick();
		run();
	}

	/** The user opens the settings screen, sets one preference and leaves. */
	public void set(String key, String value) {
		ActivityController<Setting> screen = Robolectric.buildActivity(Setting.class).setup();
		Preference preference = screen.get().findPreference(key);
		if (preference instanceof CheckBoxPreference)
			((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(value));
		else
			((ListPreference) preference).setValue(value);
		screen.pause().stop().destroy();
		run();
	}

	/** Runs what the app started: the main looper's work and each service started. */
	public void run() {
		for (Intent service = new Intent(); service != null; service = shadowOf(app).getNextStartedService()) {
			if (service.getComponent() != null)
				Robolectric.buildService(PhoneCallDeleteWidgetProvider.MyService.class, service).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public View view() {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
	}

	/** The name of the drawable the widget's icon shows. */
	public String icon() {
		ImageView image = view().findViewById(R.id.imageView1);
		return app.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	public String text(int id) {
		return ((TextView) view().findViewById(id)).getText().toString();
	}

	@Test
	public void start() throws Exception {
		place();
		run();
		show("place");
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			String[] word = line.trim().split("\\s+");
			switch (word[0]) {
			case "call": call(word[1], Integer.parseInt(word[2]), Integer.parseInt(word[3])); break;
			case "tap": tap(); break;
			case "set": set(word[1], word[2]); break;
			case "storage": ShadowEnvironment.setExternalStorageState(
					word[1].equals("mounted") ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED); break;
			default: continue;
			}
			show(line);
		}
		for (File file : Environment.getExternalStorageDirectory().listFiles())
			System.out.println(file.getName() + ":\n" + new String(Files.readAllBytes(file.toPath())));
		Cursor event = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
		while (event.moveToNext())
			System.out.println("calendar " + event.getString(1) + " event: " + event.getString(2)
					+ ", " + event.getString(3) + " to " + event.getString(4) + " " + event.getString(5));
		event.close();
	}

	void show(String step) {
		System.out.printf("%-28s widget: %s \"%s\" \"%s\"%n", step, icon(), text(R.id.textView1), text(R.id.textView2));
		Intent activity = shadowOf(app).getNextStartedActivity();
		if (activity != null)
			System.out.println("  started " + activity);
		for (Notification n : shadowOf(notifications).getAllNotifications())
			System.out.println("  notification \"" + n.tickerText + "\" -> " + shadowOf(n.contentIntent).getSavedIntent().getData());
		notifications.cancelAll();
		if (ShadowToast.getLatestToast() != null)
			System.out.println("  toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		ShadowToast.reset();
	}
}

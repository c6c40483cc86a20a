/*
 * The settings screen built from R.xml.setting. Whenever it is paused it sends an explicit
 * broadcast to PhoneCallDeleteWidgetProvider so the widget can pick up changed preferences.
 */
package com.albelix.phonecalldelete;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen over R.xml.setting; leaving it has the widget redrawn. */
public class Setting extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This runs on every pause, not only after a change. setClass makes the broadcast
		// explicit, so only the widget provider receives it.
		Intent intent = new Intent("com.albelix.phonecalldelete.ACTION_MY_SETTING_CHANGE");
		intent.setClass(this, PhoneCallDeleteWidgetProvider.class);
		sendBroadcast(intent);
	}
}

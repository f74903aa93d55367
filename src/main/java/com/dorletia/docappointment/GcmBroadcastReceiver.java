package com.dorletia.docappointment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receives push messages. Their title and text are kept for MainMenuActivity, which shows them
 * once.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	public static final String PREFS_NAME = "MyPrefsFile";

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("gcm_title", intent.getStringExtra("title"));
		editor.putString("gcm_message", intent.getStringExtra("message"));
		editor.commit();
	}
}

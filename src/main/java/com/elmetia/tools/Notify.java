package com.elmetia.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;

import com.kryptanium.util.PrefsUtil;
import com.elmetia.core.AppContext;

/**
 * Alerts the user to an event with the notification sound, as the account settings allow
 * ("kt_receive_new_status" and "kt_sound").
 */
public class Notify {
	/** type tells what happened (2: a chat message arrived); every type sounds the same. */
	public static void alert(int type) {
		Context context = AppContext.getContext();
		SharedPreferences prefs = PrefsUtil.getPreferences(context);
		// Both switches default to on. Turning off either one silences every alert.
		if (!prefs.getBoolean("kt_receive_new_status", true) || !prefs.getBoolean("kt_sound", true)) {
			return;
		}
		Ringtone ringtone = RingtoneManager.getRingtone(context,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		// getRingtone gives null when no ringtone can be made for the default notification sound.
		// Nothing plays then.
		if (ringtone != null) {
			ringtone.play();
		}
	}
}

package com.elmetia.tools;

import com.kryptanium.util.PrefsUtil;
import com.elmetia.core.AppContext;

/**
 * The user's switch for the SDK's sounds, kept in the preferences as "kt_sound" (on by default).
 */
public class SoundUtil {

	public static void setEnabled(boolean enabled) {
		// Notify.alert reads this together with "kt_receive_new_status".
		PrefsUtil.setBoolean(AppContext.getContext(), "kt_sound", enabled);
	}
}

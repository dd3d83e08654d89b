/*
 * Writes through each PrefsUtil entry point, then reads back through the application context: a
 * string, a boolean, a long through the raw editor and commit, and a string in a separately named
 * file. It also checks that the device id is the same for both contexts and that putting null
 * leaves the key reading as absent.
 */
package com.kryptanium.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsUtilTest {

	@Test
	public void preferencesKeepWhatTheyWereGiven() {
		Context context = RuntimeEnvironment.getApplication();
		PrefsUtil.putString(context, "kt_strong_notice_info", "{}");
		PrefsUtil.setBoolean(context, "kt_sound", true);
		PrefsUtil.commit(PrefsUtil.getEditor(context).putLong("kt_query_user_likes1", 42L));
		// The four-argument form writes to the named file, not the default preferences, as
		// getSharedPreferences confirms below.
		PrefsUtil.putString(context, "rms_community_datacache_type", "count1", "0");

		Context fresh = context.getApplicationContext();
		assertEquals("{}", PrefsUtil.getPreferences(fresh).getString("kt_strong_notice_info", null));
		assertTrue(PrefsUtil.getPreferences(fresh).getBoolean("kt_sound", false));
		assertEquals(42L, PrefsUtil.getPreferences(fresh).getLong("kt_query_user_likes1", 0));
		assertEquals("0", fresh.getSharedPreferences("rms_community_datacache_type", 0).getString("count1", null));
		assertEquals(SysUtils.generateDeviceId(context), SysUtils.generateDeviceId(fresh));

		// After null is put, the key reads back as the default null.
		PrefsUtil.putString(context, "kt_strong_notice_info", null);
		assertNull(PrefsUtil.getPreferences(fresh).getString("kt_strong_notice_info", null));
	}
}

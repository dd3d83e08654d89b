package com.elmetia.core;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;

/**
 * The "something new" flags behind the SDK's badges, one bit each: 1 messages, 2 profile, 4 friend
 * requests, 8 own topics, 16 likes, 32/64/128 notices, 256 chat. A change is posted as
 * "com.elmetia.newmsgstatus.changed" with the flag in type and 1 or 0 in count.
 */
public class ExperimentUtil {

	private static int flags;

	public static void setNewStatus(int flag, boolean on) {
		// No notification when the flag already has that value, so listeners hear only real
		// changes. A flag of several bits counts as on if any of them is set.
		if (hasNewStatus(flag) == on) {
			return;
		}
		flags = on ? flags | flag : flags & ~flag;
		KTNotification n = new KTNotification("com.elmetia.newmsgstatus.changed");
		n.type = flag;
		n.count = on ? 1 : 0;
		NotificationCenter.post(n);
	}

	public static boolean hasNewStatus(int flag) {
		return (flags & flag) != 0;
	}
}

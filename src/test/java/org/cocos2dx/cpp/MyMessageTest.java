/*
 * Tests the game activity's start and the MyMessage reminder service by setting SystemClock to
 * chosen service days and hours. Private serviceRun is called by reflection, and the result is
 * read from notification id 100 and from the service's save file. Each reminder test creates the
 * service at one time, which fixes its first day, then moves the clock to just before and just
 * after a rule should fire. The rules covered are the day after the first start past eleven, a
 * pause longer than the saved interval, and the weekday slots.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import com.elmetia.SdkTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The game's start and its reminder service, with the clock under the test's control. */
@Config(instrumentedPackages = "org.cocos2dx.cpp")
public class MyMessageTest extends SdkTestCase {

	/**
	 * 20801 − 4 = 20797 = 7 × 2971, so the comment's rule holds for this day.
	 */
	private static final int MONDAY = 20801; // (day - 4) % 7 == 0
	/**
	 * A pause reminder may be either of these two texts, so tests check membership, not one text.
	 */
	private static final List<String> PAUSE_TEXTS = Arrays.asList(
			"\u593a\u5b9d\u6a21\u5f0f\u9707\u64bc\u5f00\u542f\uff0c\u4e00\u5927\u6ce2\u94bb\u77f3\u7b49\u4f60\u6765\u9886\uff01",
			"\u98de\u5929\u9041\u5730\u3001\u795e\u517d\u53ec\u5524\u3001\u4f53\u9a8c\u8d85S\u7ea7\u5fcd\u672f\u6781\u81f4\uff01");
	private static final String SECOND_DAY_TEXT =
			"\u798f\u5229\u793c\u5305\u9650\u65f6\u5927\u653e\u9001\uff0c\u70b9\u6211\u5feb\u901f\u9886\u53d6\uff01";
	private static final String MONDAY_TEXT =
			"\u4e16\u754c\u6392\u884c\u5df2\u66f4\u65b0\uff0c\u4e00\u5927\u6ce2\u9ad8\u624b\u7b49\u4f60\u6765\u6218\uff01";

	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Sets the clock to the service's own day and hour (its days start at shifted midnight). */
	private static void at(int day, int hour, int minute) {
		// Hours are counted from epoch minus 8, so hour 0 of a day falls at 16:00 UTC of the
		// previous epoch day. at(MONDAY, 9, 30) gives ((20801×24 + 1)×60 + 30)×60000 =
		// 1797211800000 ms.
		SystemClock.setCurrentTimeMillis(((day * 24L + hour - 8) * 60 + minute) * 60 * 1000);
	}

	private static void run(MyMessage service) throws Exception {
		Method serviceRun = MyMessage.class.getDeclaredMethod("serviceRun", int.class);
		serviceRun.setAccessible(true);
		serviceRun.invoke(service, 0);
	}

	private String shownText() {
		// Null when no notification with id 100 is shown or it was cancelled.
		Notification n = shadowOf(notifications).getNotification(100);
		return n == null ? null : shadowOf(n).getContentText().toString();
	}

	/** The saved state: firstDay, isGameStart, day, isShow, show_flag, pauseTime, showInterval. */
	private Object[] saved() throws Exception {
		// DataInputStream has no field names, so these reads must match the file's field order and
		// types exactly.
		try (DataInputStream in = new DataInputStream(app.openFileInput("save_data_server"))) {
			return new Object[] {in.readInt(), in.readBoolean(), in.readInt(), in.readBoolean(),
					in.readInt(), in.readLong(), in.readInt()};
		}
	}

	@Test
	public void theStartShowsTheGameAndStartsTheReminderService() {
		// The activity from SdkTestCase is on screen, and its start queued an intent for
		// MyMessage.
		assertTrue(activity.getWindow().getDecorView().isShown());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyMessage.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void hearsPauseAndStartAndKeepsItsStateAcrossARestart() throws Exception {
		at(MONDAY, 9, 0);
		ServiceController<MyMessage> service = Robolectric.buildService(MyMessage.class).create();
		// Creating the service puts it in the foreground with a nonzero notification id.
		assertNotEquals(0, shadowOf(service.get()).getLastForegroundNotificationId());
		ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
		assertEquals(true, saved()[1]); // the start broadcast
		at(MONDAY, 9, 30);
		game.pause();
		shadowOf(Looper.getMainLooper()).idle();
		// pauseTime is the clock at the pause, 1797211800000 ms, written once the main looper
		// handles the pause broadcast.
		assertEquals(((MONDAY * 24L + 9 - 8) * 60 + 30) * 60 * 1000, (long) (Long) saved()[5]);
		service.destroy();

		// A new service created after destroy must load the file and leave every field as it was,
		// firstDay still MONDAY.
		Object[] before = saved();
		Robolectric.buildService(MyMessage.class).create();
		assertEquals(Arrays.asList(before), Arrays.asList(saved()));
		assertEquals(MONDAY, saved()[0]);
	}

	@Test
	public void remindsTheDayAfterTheFirstStartPastElevenOnlyOnce() throws Exception {
		// Creating the service here makes MONDAY+1 its first day, so the reminder belongs to
		// MONDAY+2: 11:00 is too early, and 12:00 shows it.
		at(MONDAY + 1, 8, 0);
		MyMessage service = Robolectric.buildService(MyMessage.class).create().get();
		at(MONDAY + 2, 11, 0);
		run(service);
		assertNull(shownText()); // not yet past eleven
		at(MONDAY + 2, 12, 0);
		run(service);
		assertEquals(SECOND_DAY_TEXT, shownText());

		// Cleared first, so a null below can only mean nothing new was shown.
		notifications.cancelAll();
		at(MONDAY + 2, 20, 0);
		run(service);
		assertNull(shownText()); // one a day
	}

	@Test
	public void remindsAfterAPauseLongerThanTheIntervalOnceTheGameHasStarted() throws Exception {
		at(MONDAY + 3, 8, 0);
		MyMessage service = Robolectric.buildService(MyMessage.class).create().get();
		at(MONDAY + 4, 8, 0);
		run(service); // a new day
		ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
		game.pause();
		shadowOf(Looper.getMainLooper()).idle();
		int showInterval = (Integer) saved()[6];
		// The saved interval lies between one and two hours in milliseconds.
		assertTrue(showInterval >= 3600000 && showInterval <= 7200000);
		// At exactly pauseTime plus the interval nothing shows, and one millisecond later a pause
		// text does, so the pause must be strictly longer.
		SystemClock.setCurrentTimeMillis((Long) saved()[5] + showInterval);
		run(service);
		assertNull(shownText()); // not longer than the interval yet
		SystemClock.setCurrentTimeMillis((Long) saved()[5] + showInterval + 1);
		run(service);
		assertTrue(PAUSE_TEXTS.contains(shownText()));
	}

	@Test
	public void remindsInTheWeekdaySlotsOnly() throws Exception {
		// The first day is ten days back so the second-day reminder cannot apply.
		at(MONDAY - 10, 8, 0);
		MyMessage service = Robolectric.buildService(MyMessage.class).create().get();
		at(MONDAY + 1, 21, 0); // Tuesday has no slot
		run(service);
		assertNull(shownText());
		// MONDAY+7 falls seven days on, so it is a Monday again.
		at(MONDAY + 7, 20, 0); // Monday, past both the noon and the night slot
		run(service);
		assertEquals(MONDAY_TEXT, shownText());
	}
}

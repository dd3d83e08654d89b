/*
 * Runs a foreground service whose worker thread checks once a minute whether to post a reminder
 * notification for the game. The game's pause and start broadcasts reach MyReceiver, which records
 * play state and pause time. serviceRun then picks a message from whether the game was started,
 * how long it has been paused, the day count since first run, the weekday and the hour. State is
 * restored by load in onCreate and written by save, and the receiver, save and serviceRun all lock
 * the service instance.
 */
package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;

import com.danxian.ninjaRun.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@SuppressLint("NewApi")
public class MyMessage extends Service {

	/**
	 * These three are static, so they keep their values across service instances in the same
	 * process; both load and the receiver write them.
	 */
	private static boolean isPlaying = false;
	private static long pauseTime;
	private static boolean isGameStart;
	/**
	 * Set when a notification is posted and cleared only by init on a new day, so at most one
	 * reminder is posted per day.
	 */
	private boolean isShow;
	private int firstDay;
	private int day;
	/**
	 * One of SHOW_NONE, SHOW_NOON or SHOW_NIGHT, chosen for the current day by init.
	 */
	private int show_flag;
	private int showInterval;
	private MyReceiver myReceiver;
	private Thread worker;

	private int getHour()
	{
		// Hours since the epoch, shifted by eight and taken modulo 24; for example, 20 hours after
		// the epoch gives (20+8)%24 = 4.
		return (int) ((System.currentTimeMillis() / 1000 / 60 / 60 + 8) % 24);
	}
	private int getDay()
	{
		// Uses the same shifted hour count divided by 24, so the day changes exactly where getHour
		// wraps to 0.
		return (int) ((System.currentTimeMillis() / 1000 / 60 / 60 + 8) / 24);
	}
	private int getWeek()
	{
		// For example, day 4 gives 0, day 6 gives 2 and day 11 gives 0 again.
		return (getDay() - 4) % 7; // 1970-01-01 was a Thursday, so 0 is Monday
	}
	private void init()
	{
		// Storing today's day keeps serviceRun from calling init again until the day changes.
		day = getDay();
		isGameStart = false;
		isShow = false;
		switch(getWeek())
		{
		case 0:
		case 2:
		case 4:
			if (Math.random()>0.5)
			{
				show_flag = SHOW_NOON; // Monday, Wednesday and Friday pick noon or night at random
				break;
			}
			show_flag = SHOW_NIGHT;
			break;
		default:
			show_flag = SHOW_NONE;
			break;	
		}
		// For example, Math.random() of 0.25 gives 1.25 * 3,600,000 = 4,500,000 ms.
		showInterval = (int) ((1.0 + Math.random()) * 60 * 60 * 1000); // random delay between one and two hours
		// Persisting the plan means a service restarted on the same day reloads it instead of
		// rolling a new one.
		save();
	}
	public class MyReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			// Locks the same monitor as the synchronized save and serviceRun, so a state change
			// never interleaves with a check or a file write.
			synchronized (MyMessage.this) {
			// Any broadcast without isPause set to true counts as a start, because getBoolean
			// defaults to false.
			if (intent.getExtras().getBoolean("isPause"))
			{
				MyMessage.isPlaying = false;
				MyMessage.pauseTime = System.currentTimeMillis();
				save();
				Log.d("dxGame", "MyMessage.onPause");
				
			}
			else
			{
				MyMessage.isGameStart = true;
				MyMessage.isPlaying = true;
				save();
				Log.d("dxGame", "MyMessage.onStart");
			}
			}
		}  
	}
	private void addNotification(String text)
	{
		// Setting isShow first is what stops serviceRun from posting again until init runs on the
		// next day.
		isShow = true;
		save();
		Intent pIntent = new Intent(this, AppActivity.class);
		pIntent.setAction(Intent.ACTION_MAIN);  
		pIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
		pIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent appIntent = PendingIntent.getActivity(this, 0, pIntent, 0);
		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentTitle(getResources().getString(R.string.app_name))
		  .setContentText(text).setSmallIcon(R.drawable.icon)
		  .setLargeIcon(BitmapFactory.decodeResource(MyMessage.this.getResources(),
		    R.drawable.icon)).setContentIntent(appIntent)
		  .setWhen(System.currentTimeMillis())
		  .setShowWhen(true);
		NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification noti = builder.build();

		// Auto-cancel removes the notification when it is tapped, and the fixed id 100 makes a
		// later post replace one still showing.
		noti.flags = Notification.FLAG_AUTO_CANCEL;
		nManager.notify(100, noti);
	}
	private void load(){
		// On a missing or unreadable file, both catch blocks reset to a first-run state with
		// isShow true, so nothing is posted until the day changes, and they write that state back.
		FileInputStream in;
		try {
			in = this.openFileInput("save_data_server");
		} catch (Exception e) {
			e.printStackTrace();
			firstDay = getDay();
			day = getDay();
			isGameStart = false;
			isShow = true;
			show_flag = SHOW_NONE;
			pauseTime = 0;
            showInterval = 0;
            save();
		    return;
		}
		DataInputStream dis = new DataInputStream(in);
		try {
			{
				// The read order must match save exactly, because the stream carries no tags: int,
				// boolean, int, boolean, int, long, int.
				firstDay = dis.readInt();
				isGameStart = dis.readBoolean();
				day = dis.readInt();
				isShow = dis.readBoolean();
				show_flag = dis.readInt();
				pauseTime = dis.readLong();
				showInterval = dis.readInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
			firstDay = getDay();
			day = getDay();
			isGameStart = false;
			isShow = true;
			show_flag = SHOW_NONE;
			pauseTime = 0;
            showInterval = 0;
            save();
		    return;
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each call overwrites the whole file with the current fields.
	 */
	private synchronized void save(){
		FileOutputStream out = null;
		try {
			out = this.openFileOutput("save_data_server", Context.MODE_PRIVATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		DataOutputStream dos = new DataOutputStream(out);
		try {
			{
				dos.writeInt(firstDay);
				dos.writeBoolean(isGameStart);
				dos.writeInt(day);
				dos.writeBoolean(isShow);
				dos.writeInt(show_flag);
				dos.writeLong(pauseTime);
				dos.writeInt(showInterval);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private final int SHOW_NONE = 0;
	private final int SHOW_NOON = 1;
	private final int SHOW_NIGHT = 2;
	
	private synchronized void serviceRun(int i)
	{
		// A new day rolls a fresh plan and clears isShow before any check below.
		if (day != getDay())
		{
			init();
		}
		if (isShow)
		{
			return;
		}
		// Once the game has been started, only the inactivity check applies; the day-two and
		// weekday messages run only while isGameStart is false.
		if (isGameStart)
		{
			// Posts only when the game is not playing and more than showInterval ms have passed
			// since the last pause; for example, a pause at T with an interval of 4,500,000
			// qualifies from T+4,500,001.
			if (!MyMessage.isPlaying && ((System.currentTimeMillis()-pauseTime)>showInterval))
			{
			   if (Math.random()>0.5)
			   {
				   addNotification("\u593a\u5b9d\u6a21\u5f0f\u9707\u64bc\u5f00\u542f\uff0c\u4e00\u5927\u6ce2\u94bb\u77f3\u7b49\u4f60\u6765\u9886\uff01");
			   }
			   else
			   {
				   addNotification("\u98de\u5929\u9041\u5730\u3001\u795e\u517d\u53ec\u5524\u3001\u4f53\u9a8c\u8d85S\u7ea7\u5fcd\u672f\u6781\u81f4\uff01");
			   }
			}
		}
		else
		if ((getDay() - firstDay) == 1 && getHour()>11) // noon of the second day
		{
			addNotification("\u798f\u5229\u793c\u5305\u9650\u65f6\u5927\u653e\u9001\uff0c\u70b9\u6211\u5feb\u901f\u9886\u53d6\uff01");
		}
		else
		if ((show_flag == SHOW_NOON && getHour()>11) || (show_flag == SHOW_NIGHT  && getHour()>19))
		{
			// On the shifted clock, hour>11 means from 12:00 and hour>19 means from 20:00; only
			// weeks 0, 2 and 4 have messages.
			switch(getWeek())
			{
			case 0: // Monday
				addNotification("\u4e16\u754c\u6392\u884c\u5df2\u66f4\u65b0\uff0c\u4e00\u5927\u6ce2\u9ad8\u624b\u7b49\u4f60\u6765\u6218\uff01");
				break;
			case 4: // Friday
				if (Math.random()>0.5)
				{
					addNotification("\u5468\u672b\u5927\u72c2\u6b22\uff0c\u8c6a\u793c\u9001\u4e0d\u505c\uff01");
				}
				else
				{
					addNotification("\u70b9\u51fb\u9886\u53d6\u5e78\u8fd0\u793c\u5305\uff0c\u5954\u8dd1\u5427\u5fcd\u8005\uff01");
				}
				break;
			case 2: // Wednesday
				if (Math.random()>0.5)
				{
					addNotification("\u5e74\u5ea6\u9177\u8dd1\u5927\u6218\u4e00\u89e6\u5373\u53d1\uff0c\u5c11\u4f60\u4e0d\u884c\uff01");
				}
				else
				{
					addNotification("\u9177\u8dd1\u53c8\u6709\u65b0\u73a9\u6cd5\uff0c\u6253\u9020\u6700\u5f3a\u5fcd\u8005\u8dd1\u9177\uff01");
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	} 

	@Override
	public void onCreate() {
    	// Loading before the receiver and worker start means neither of them sees unset fields.
    	load();
    	myReceiver = new MyReceiver();
    	IntentFilter filter = new IntentFilter();
        // broadcast sent by the game on pause and start
    	filter.addAction("org.cocos2dx.cpp.MyMessage");
    	this.registerReceiver(myReceiver, filter);
		// startForeground needs a notification; this one has empty title and text and id 1,
		// separate from the reminder's id 100.
		Notification notification = new Notification.Builder(this)
		.setContentTitle("")
		.setContentText("")
		.setSmallIcon(R.drawable.icon)
		.setWhen(System.currentTimeMillis())
		.build();
		startForeground(1, notification);
		worker = new Thread() {
			@SuppressLint("NewApi")
			@TargetApi(16)
			@Override
			public void run() {
				int i = 0;
				for (;;)
				{					 
					try {
						// The first check comes one minute after creation and then once each
						// minute.
						sleep(60*1000);
					} catch (InterruptedException e) {
						return; // onDestroy stops the loop
					}
					serviceRun(i);
					i++;
				}
			}
		};
		worker.start();
		Log.d("dxGame", "MyMessage.onCreate");
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// Interrupting makes the worker's current or next sleep throw, which ends its loop.
		worker.interrupt();
		unregisterReceiver(myReceiver);
		super.onDestroy();
		Log.d("dxGame", "MyMessage.onDestroy");
	}
}

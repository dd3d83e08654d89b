package com.kryptanium.notification;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

/**
 * The SDK's in-process bus. Observers are added per notification name; a posted notification
 * reaches every observer of its name through {@link Observer#update}, with the KTNotification as
 * the argument, always on the main thread.
 */
public class NotificationCenter {
	/**
	 * Guarded by the class lock, which the static synchronized methods also take.
	 */
	private static final HashMap<String, ArrayList<Observer>> observers = new HashMap<String, ArrayList<Observer>>();
	private static Handler mainHandler;

	public static synchronized void addObserver(Observer observer, String name) {
		ArrayList<Observer> list = observers.get(name);
		if (list == null) {
			list = new ArrayList<Observer>();
			observers.put(name, list);
		}
		// An observer added twice for a name is still called once per post.
		if (!list.contains(observer)) {
			list.add(observer);
		}
	}

	/**
	 * Removes the observer from every name it was added for.
	 */
	public static synchronized void removeObserver(Observer observer) {
		// Lists emptied this way stay in the map, keyed by their name.
		for (ArrayList<Observer> list : observers.values()) {
			list.remove(observer);
		}
	}

	public static void post(String name) {
		post(new KTNotification(name));
	}

	/**
	 * Delivers at once when called on the main thread, otherwise through the main looper.
	 */
	public static void post(final KTNotification notification) {
		// On the main thread, observers run before post returns, inside the caller's stack.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver(notification);
			return;
		}
		synchronized (NotificationCenter.class) {
			// Made lazily under the class lock and reused for every later post.
			if (mainHandler == null) {
				mainHandler = new Handler(Looper.getMainLooper());
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				deliver(notification);
			}
		});
	}

	private static void deliver(KTNotification notification) {
		ArrayList<Observer> list;
		synchronized (NotificationCenter.class) {
			ArrayList<Observer> registered = observers.get(notification.name);
			if (registered == null) {
				return;
			}
			// A copy, so that observers may add or remove observers while they are called.
			list = new ArrayList<Observer>(registered);
		}
		for (Observer observer : list) {
			// The Observable argument is always null; the notification is the only argument
			// carrying data.
			observer.update(null, notification);
		}
	}
}

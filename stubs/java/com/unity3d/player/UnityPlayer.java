package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity host (a whole engine, not rebuilt): the activity it runs in and the
 * message call through which the SDK answers it, which prints what it gets to stderr.
 */
public class UnityPlayer {

	public static Activity currentActivity;

	/**
	 * This stub only prints. Unity's own UnitySendMessage calls the named method on the named
	 * GameObject with the message.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.err.println("UnitySendMessage " + gameObject + "." + method + " " + message);
	}
}

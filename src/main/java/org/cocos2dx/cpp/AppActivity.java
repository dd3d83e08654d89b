package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elmetia.open.ElmeTia;

/**
 * The game's activity. It starts the community SDK and the daily reminder service; on resume the
 * SDK looks for new messages, and the service is told when the game pauses and starts again.
 */
public class AppActivity extends Activity {

	/**
	 * The game's key and secret with the SDK's server, which signs the game's rewards with the
	 * secret.
	 */
	public static final String APP_KEY = "ninjarun";

	public static final String APP_SECRET = "c254147449b2d653";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every create, so the SDK is started again if the activity is recreated.
		ElmeTia.init(this, APP_KEY, APP_SECRET);
		startService(new Intent(this, MyMessage.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs on the first resume, right after onCreate.
		ElmeTia.update();
		tellMyMessage(false);
	}

	@Override
	protected void onPause() {
		tellMyMessage(true);
		super.onPause();
	}

	private void tellMyMessage(boolean isPause) {
		// Sent by action name only: isPause is true on pause and false on resume. A receiver has
		// to match this exact string.
		sendBroadcast(new Intent("org.cocos2dx.cpp.MyMessage").putExtra("isPause", isPause));
	}
}

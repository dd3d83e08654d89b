package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The game's activity. It starts the daily reminder service and tells it when the game pauses
 * and starts again.
 */
public class AppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, MyMessage.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		tellMyMessage(false);
	}

	@Override
	protected void onPause() {
		tellMyMessage(true);
		super.onPause();
	}

	private void tellMyMessage(boolean isPause) {
		sendBroadcast(new Intent("org.cocos2dx.cpp.MyMessage").putExtra("isPause", isPause));
	}
}

/*
 * Methods an implementer provides to receive an Activity's lifecycle and event calls, such as
 * results, permission results, configuration changes and back presses, plus a game pause hook.
 */
package com.u8.sdk;

import android.content.Intent;
import android.content.res.Configuration;

public interface IActivityCallback {

    public void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onRestart();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionResult(int requestCode,String[] permissions,int[] grantResults);

    void onConfigurationChanged(Configuration newConfig);

    void onGamePause();

    void onBackPressed();

}

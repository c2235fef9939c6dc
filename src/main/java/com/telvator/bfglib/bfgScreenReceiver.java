package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Registered by each bfgActivity while it is started (SCREEN_ON/SCREEN_OFF). When the screen goes off
 * while the application is resumed, the application resigns at once, as it does when its last activity
 * stops: the session ends and the settings are saved. Coming back goes through the activity's resume
 * (and, while the keyguard is up, through bfgUserPresentReceiver).
 */
public class bfgScreenReceiver extends BroadcastReceiver {

    private static final String TAG = bfgScreenReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        bfgLog.debug(TAG, "Screen broadcast: " + intent.getAction());

        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && bfgManager.activitiesStateResumed())
        {
            ((bfgManagerInternal) bfgManager.sharedInstance()).attemptToResignApplication();
        }
    }
}

package com.telvator.bfglib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Registered on the root activity when it resumes behind the keyguard (ACTION_USER_PRESENT). The
 * application resume that the keyguard held back happens once the user unlocks the device.
 */
public class bfgUserPresentReceiver extends BroadcastReceiver {

    private static final String TAG = bfgUserPresentReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) && !bfgManager.activitiesStateResumed())
        {
            Activity parentViewController = bfgManager.getParentViewController();
            bfgLog.debug(TAG, "User present, resuming the application with " + parentViewController);
            ((bfgManagerInternal) bfgManager.sharedInstance()).attemptToResumeApplication(parentViewController);
        }
    }
}

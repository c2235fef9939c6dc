/*
 * Base activity that reports each lifecycle step to bfgManager and keeps a screen on/off receiver
 * and a connectivity receiver registered between onStart and onStop. Subclasses must call through
 * to these overrides, since onStop unregisters the receivers that onStart created. It also
 * forwards push extras from intents delivered to a running instance and holds a per-activity
 * rave-scene flag, on by default.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.telvator.bfglib.bfgPush.bfgPushManager;

public class bfgActivity extends FragmentActivity {
    private boolean mRaveIsEnabled = true;
    private BroadcastReceiver mScreenReceiver;
    private bfgReachability mReachabilityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        bfgManager.activityCreated(this);
        updateDisplayConfiguration();
    }

    @Override
    protected void onNewIntent (Intent intent)
    {
        super.onNewIntent(intent);

        // setIntent makes later getIntent calls return this new intent instead of the one that
        // started the activity.
        setIntent(intent);

        // Report the push data carried by the new intent
        Bundle  extras = intent.getExtras();
        bfgPushManager.reportPush(this, extras);
    }

    @Override
    public void finish()
    {
        super.finish();
        bfgManager.activityFinished(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        bfgManager.resume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        bfgManager.pause(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Both receivers are recreated on every onStart, so each start/stop pair registers and
        // unregisters one of each.
        unregisterReceiver(mScreenReceiver);
        unregisterReceiver(mReachabilityReceiver);
        bfgManager.stop(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        bfgManager.start(this);

        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenReceiver = new bfgScreenReceiver();
        registerReceiver(mScreenReceiver, theFilter);
        // The returned receiver is kept so onStop can unregister it.
        mReachabilityReceiver = bfgReachability.startMonitoringConnectivity(this);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void setEnableRave(boolean enable) {
        mRaveIsEnabled = enable;
    }

    public boolean raveScenesEnabled() {
        return mRaveIsEnabled;
    }

    // Re-applies the current configuration and display metrics to the resources
    private void updateDisplayConfiguration()
    {
        getResources().updateConfiguration(getResources().getConfiguration(),
                getResources().getDisplayMetrics());
    }
}

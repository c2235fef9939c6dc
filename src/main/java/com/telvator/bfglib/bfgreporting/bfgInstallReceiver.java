/*
 * Passes each received broadcast, with its context, to a new TuneTracker; nothing else is done
 * with the intent.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tune.TuneTracker;

public class bfgInstallReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Tune install attribution
        new TuneTracker().onReceive(context, intent);
    }
}

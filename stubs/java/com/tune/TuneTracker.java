// Stand-in for the Tune SDK's install referrer receiver (com.tune.TuneTracker), which is not
// served: it keeps each referrer it receives, where the real one hands it to Tune's install
// measurement.
package com.tune;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TuneTracker extends BroadcastReceiver
{
	public static final List<String> referrers = new CopyOnWriteArrayList<>();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null)
		{
			referrers.add(referrer);
		}
	}
}

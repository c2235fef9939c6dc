// Stand-in for the Upsight SDK's event dispatcher (com.upsight.android.analytics.internal.DispatcherService), the
// service the app switches on and off in its manifest. The stand-in queues no events, so it has none to send and
// stops as soon as it is started.
package com.upsight.android.analytics.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DispatcherService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}

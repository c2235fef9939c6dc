// Stand-in for the Tune attribution SDK's tracker (com.tune.Tune), which is not served: it keeps
// the user id, the deferred deep link listener and every measured event the app gives it, where
// the real tracker would send them to Tune; the other ids and the request listener it is given go
// nowhere.
package com.tune;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tune
{
	private static Tune sInstance;

	public final List<TuneEvent> measuredEvents = new CopyOnWriteArrayList<>();
	public volatile String userId;
	public volatile TuneDeeplinkListener deeplinkListener;

	public static synchronized Tune init(Context context, String advertiserId, String conversionKey)
	{
		sInstance = new Tune();
		return sInstance;
	}

	public static synchronized Tune getInstance()
	{
		return sInstance;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public void setGoogleAdvertisingId(String adId, boolean isLATEnabled)
	{
	}

	public void setAndroidId(String androidId)
	{
	}

	public void setListener(TuneListener listener)
	{
	}

	public void registerDeeplinkListener(TuneDeeplinkListener listener)
	{
		deeplinkListener = listener;
	}

	public void measureEvent(TuneEvent event)
	{
		measuredEvents.add(event);
	}
}

// Stand-in for the Tune attribution SDK's tracker (com.tune.Tune), which is not served: it keeps
// what the app gives it (its ids, the user and device ids, the listeners and every measured event)
// where the real tracker would send them to Tune.
package com.tune;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tune
{
	private static Tune sInstance;

	public final Context context;
	public final String advertiserId;
	public final String conversionKey;
	public final List<TuneEvent> measuredEvents = new CopyOnWriteArrayList<>();
	public volatile String userId;
	public volatile String googleAdvertisingId;
	public volatile boolean limitAdTracking;
	public volatile String androidId;
	public volatile TuneListener listener;
	public volatile TuneDeeplinkListener deeplinkListener;

	private Tune(Context context, String advertiserId, String conversionKey)
	{
		this.context = context;
		this.advertiserId = advertiserId;
		this.conversionKey = conversionKey;
	}

	public static synchronized Tune init(Context context, String advertiserId, String conversionKey)
	{
		sInstance = new Tune(context, advertiserId, conversionKey);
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
		googleAdvertisingId = adId;
		limitAdTracking = isLATEnabled;
	}

	public void setAndroidId(String androidId)
	{
		this.androidId = androidId;
	}

	public void setListener(TuneListener listener)
	{
		this.listener = listener;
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

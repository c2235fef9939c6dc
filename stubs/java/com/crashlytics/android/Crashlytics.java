// Stand-in for the Crashlytics crash reporter (com.crashlytics.android.Crashlytics), which is not
// served: the kit started through Fabric.with keeps the custom keys and the user identifier it is
// given, which the real one attaches to crash reports. Before it is started, they are dropped.
package com.crashlytics.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.fabric.sdk.android.Fabric;

public class Crashlytics
{
	public final Map<String, Object> keys = new ConcurrentHashMap<>();
	public volatile String userIdentifier;

	public static Crashlytics getInstance()
	{
		return Fabric.getKit(Crashlytics.class);
	}

	public static void setUserIdentifier(String identifier)
	{
		Crashlytics kit = getInstance();
		if (kit != null)
		{
			kit.userIdentifier = identifier;
		}
	}

	public static void setString(String key, String value)
	{
		set(key, value);
	}

	public static void setBool(String key, boolean value)
	{
		set(key, value);
	}

	public static void setFloat(String key, float value)
	{
		set(key, value);
	}

	public static void setInt(String key, int value)
	{
		set(key, value);
	}

	public static void setDouble(String key, double value)
	{
		set(key, value);
	}

	private static void set(String key, Object value)
	{
		Crashlytics kit = getInstance();
		if (kit != null && value != null)
		{
			kit.keys.put(key, value);
		}
	}
}

// Stand-in for Fabric's kit registry (io.fabric.sdk.android.Fabric), which is not served: with()
// keeps the kits the app starts, so that a kit's getInstance() finds the one started.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
	private static Fabric sInstance;

	private final Object[] mKits;

	private Fabric(Object[] kits)
	{
		mKits = kits;
	}

	public static synchronized Fabric with(Context context, Object... kits)
	{
		sInstance = new Fabric(kits);
		return sInstance;
	}

	public static synchronized <T> T getKit(Class<T> type)
	{
		if (sInstance != null)
		{
			for (Object kit : sInstance.mKits)
			{
				if (type.isInstance(kit))
				{
					return type.cast(kit);
				}
			}
		}
		return null;
	}
}

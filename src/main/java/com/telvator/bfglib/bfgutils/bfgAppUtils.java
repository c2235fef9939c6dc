/*
 * Thin wrappers around PackageManager that switch a manifest component on or off at run time and
 * read the app's targetSdkVersion. A null argument or a failed lookup is logged rather than
 * thrown.
 */
package com.telvator.bfglib.bfgutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class bfgAppUtils
{
	private static final String TAG = bfgAppUtils.class.getSimpleName();

	/**
	 * Enable a component in the AndroidManifest.
	 * @param context contains the package manager
	 * @param compName identifies the target component
	 */
	public static void enableComponentInManifest(Context context, ComponentName compName)
	{
		if (null != context && null != compName)
		{
			// DONT_KILL_APP changes the component's state without stopping the app's process.
			context.getPackageManager().setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}
		else
		{
			bfgLog.e(TAG, "NullPointerException: Unable to add component.");
		}
	}
	
	/**
	 * Remove a component from the AndroidManifest.
	 * @param context contains the package manager
	 * @param compName identifies the target component
	 */
	public static void removeComponentFromManifest(Context context, ComponentName compName)
	{
		if (null != context && null != compName)
		{
			// The disabled state overrides the component's manifest setting until it is enabled
			// again.
			context.getPackageManager().setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
		else
		{
			bfgLog.e(TAG, "NullPointerException: Unable to remove component.");
		}
	}

	/**
	 * The target SDK version determines what level of behaviors use and
	 * whether compatibility behaviors are expected.
	 * @param context used to get the package manager
	 * @return the target SDK version or 0 if it was unable to determine it
	 */
	public static int getTargetSdkVersion(Context context)
	{
		// Stays 0 for a null context or any failed lookup, so callers must treat 0 as unknown.
		int targetSdkVersion = 0;

		if (null == context)
		{
			bfgLog.e(TAG, "NullPointerException: Unable to get target SDK version.");
		}
		else
		{
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai;

			try
			{
				// Flags 0 ask for the basic application info only; targetSdkVersion is part of it.
				ai = pm.getApplicationInfo(context.getPackageName(), 0);

				if (null != ai)
				{
					targetSdkVersion = ai.targetSdkVersion;
				}
			}
			catch (final PackageManager.NameNotFoundException e)
			{
				bfgLog.e(TAG, "Name not found in package manager: " + e);
			}
			catch (final Exception e)
			{
				bfgLog.e(TAG, "Exception attempting to get target SDK version for app: " + e);
			}
		}

		return targetSdkVersion;
	}
}

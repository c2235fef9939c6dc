/*
 * Tells whether at least one activity can handle the intent with MATCH_DEFAULT_ONLY, so callers
 * can check before calling startActivity.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentUtils
{
	public static boolean isIntentAvailable(Context ctx, Intent intent)
	{
		final PackageManager packageManager = ctx.getPackageManager();
		@SuppressWarnings("deprecation")
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		return list.size() > 0;
	}
}

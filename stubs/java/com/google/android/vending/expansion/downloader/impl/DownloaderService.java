// Stand-in for the Play expansion-file downloader library's DownloaderService, which is not served. The app's
// expansion file is main.<versionCode>.<package>.obb in the app's OBB folder; while it is missing a download is
// required, and the service runs the licence check that must pass before anything is fetched. That check asks the
// Play licensing server, which can't be had: it always refuses, so no expansion file is ever downloaded here.
package com.google.android.vending.expansion.downloader.impl;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import java.io.File;

public abstract class DownloaderService extends IntentService
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;
	public static final int STATE_FAILED_UNLICENSED = 15;
	public static final String EXTRA_PENDING_INTENT = "EPI";
	private static final String TAG = "LVLDL";

	public DownloaderService()
	{
		super("LVLDownloadService");
	}

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
			throws NameNotFoundException
	{
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		File mainFile = new File(context.getObbDir(), "main." + versionCode + "." + context.getPackageName() + ".obb");
		if (mainFile.exists())
		{
			return NO_DOWNLOAD_REQUIRED;
		}
		Intent service = new Intent(context, serviceClass);
		service.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(service);
		return LVL_CHECK_REQUIRED;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The licensing server would answer with a response signed for getPublicKey(); none answers, so the check
		// refuses and the download ends unlicensed, with nothing fetched and no retry alarm set.
		Log.w(TAG, "licence check refused for " + getPackageName() + ": state " + STATE_FAILED_UNLICENSED + ", no expansion file downloaded");
	}
}

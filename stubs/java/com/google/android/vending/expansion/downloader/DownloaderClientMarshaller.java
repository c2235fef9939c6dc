// Stand-in for the Play expansion-file downloader library's DownloaderClientMarshaller, which is not served: the app's
// alarm receiver asks it to start the download service while the expansion file is still missing (see DownloaderService).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller
{
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
			throws NameNotFoundException
	{
		return DownloaderService.startDownloadServiceIfRequired(context, notificationClient, serviceClass);
	}
}

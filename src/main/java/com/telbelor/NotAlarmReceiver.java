package com.telbelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

//This class will be instantiated by the system when the downloader alarm goes off.
public class NotAlarmReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        try 
        {
            // Starts the expansion file download service if a download is still required.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, NotDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}

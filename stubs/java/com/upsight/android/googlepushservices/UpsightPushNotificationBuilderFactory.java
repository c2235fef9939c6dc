// Stand-in for the Upsight SDK's push notification look (com.upsight.android.googlepushservices.UpsightPushNotificationBuilderFactory).
package com.upsight.android.googlepushservices;

import android.support.v4.app.NotificationCompat;

import com.upsight.android.UpsightContext;

public interface UpsightPushNotificationBuilderFactory
{
	NotificationCompat.Builder getNotificationBuilder(UpsightContext context, String title, String message, String imageUrl);
}

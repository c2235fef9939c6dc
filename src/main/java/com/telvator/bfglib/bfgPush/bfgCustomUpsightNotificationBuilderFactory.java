/*
 * Builds the notification shown for Upsight pushes: it clears itself when tapped, plays the
 * default notification sound and expands to show the full message. Below Android 5.0 the app icon
 * is the small icon and no large icon is set. On 5.0 and later, a drawable named
 * ic_notification_small is used as the small icon, with the app icon as the fallback, and the app
 * icon is decoded as the large bitmap.
 */
package com.telvator.bfglib.bfgPush;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.upsight.android.UpsightContext;
import com.upsight.android.googlepushservices.UpsightPushNotificationBuilderFactory;

public class bfgCustomUpsightNotificationBuilderFactory implements UpsightPushNotificationBuilderFactory
{
	private static final String NOTIFICATION_SMALL_ICON = "ic_notification_small"; // Drawable resource name of the small notification icon on Android 5.0+. If no such drawable exists, the app icon is used.

	@Override
	public NotificationCompat.Builder getNotificationBuilder(UpsightContext context, String title, String message, String imageUrl)
	{
		// Left null before Android 5.0, so setLargeIcon receives null there.
		Bitmap largeIcon = null;

		Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		int icon;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			icon = context.getApplicationInfo().icon;
		}
		else
		{		
			// getIdentifier returns 0 when the app package has no drawable of that name, which
			// triggers the fallback below.
			icon = context.getResources().getIdentifier(NOTIFICATION_SMALL_ICON, "drawable", context.getPackageName());
			
			if (icon == 0)
			{
				icon = context.getApplicationInfo().icon;
			}

			largeIcon = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
		}

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext())
				.setSmallIcon(icon)
				.setLargeIcon(largeIcon)
				.setSound(notificationSoundUri)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true); 

		return notificationBuilder;
	}
}

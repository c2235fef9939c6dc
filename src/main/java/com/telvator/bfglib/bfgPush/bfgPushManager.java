package com.telvator.bfglib.bfgPush;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;

import com.amazon.device.messaging.ADM;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgNotification;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgPushTrackingParams;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push notifications: registration with the store's push service, the notification a push message becomes
 * (bfgFirebaseMessagingService, bfgADMMessageHandler) and the report of a push that opened the app.
 * Tapping the notification opens the app with "opened_from_push" and the message's data as "payload",
 * which the session start reads (bfgManagerInternal.sessionStart posts BFG_OPENED_VIA_PUSH).
 */
public class bfgPushManager
{
	private static final String TAG = "bfgPushManager";
	private static final String SETTING_ADM_REGISTRATION_ID = "adm_registration_id";
	private static final String PUSH_REPORTED = "push_reported";
	private static final String NOTIFICATION_SMALL_ICON = "ic_notification_small";

	private static bfgPushManager sSharedInstance = null;

	public static synchronized void initialize()
	{
		if (sSharedInstance == null)
		{
			sSharedInstance = new bfgPushManager();
			NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
			nc.addObserver(sSharedInstance, "notification_amazon_registered", bfgADMMessageHandler.REGISTERED_NOTIFICATION, null);
			nc.addObserver(sSharedInstance, "notification_amazon_unregistered", bfgADMMessageHandler.UNREGISTERED_NOTIFICATION, null);
			nc.addObserver(sSharedInstance, "notification_amazon_registration_failed", bfgADMMessageHandler.REGISTRATION_FAILED_NOTIFICATION, null);
		}
	}

	/**
	 * On the Amazon store the app registers with Amazon Device Messaging, once: the id comes back through
	 * bfgADMMessageHandler.onRegistered. Firebase registers the app for push messages by itself.
	 */
	public static void registerForPushNotifications()
	{
		Context context = bfgManager.getBaseContext();
		if (context == null)
		{
			bfgLog.e(TAG, "registerForPushNotifications needs bfgManager to be initialized.");
		}
		else if ("amazon".equalsIgnoreCase(bfgSettings.getString("app_store", "")))
		{
			if (bfgSettings.getString(SETTING_ADM_REGISTRATION_ID, null) == null)
			{
				new ADM(context).startRegister();
			}
		}
		else
		{
			bfgLog.debug(TAG, "Firebase registers the app for push messages.");
		}
	}

	public void notification_amazon_registered(NSNotification notification)
	{
		bfgLog.debug(TAG, "Registered with Amazon Device Messaging: " + notification.getObject());
		bfgSettings.set(SETTING_ADM_REGISTRATION_ID, notification.getObject());
		bfgSettings.write();
	}

	public void notification_amazon_unregistered(NSNotification notification)
	{
		bfgSettings.set(SETTING_ADM_REGISTRATION_ID, null);
		bfgSettings.write();
	}

	public void notification_amazon_registration_failed(NSNotification notification)
	{
		bfgLog.e(TAG, "Amazon Device Messaging registration failed: " + notification.getObject());
	}

	/**
	 * Shows a push message as a notification that opens the app. Messages with the same collapse key replace
	 * each other; FCM's "do_not_collapse" (or none) gives each message its own notification.
	 */
	public static void sendNotification(Context context, String message, String title, Bundle extras, String collapseKey, boolean dismissOnPress)
	{
		Intent openIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (openIntent == null)
		{
			bfgLog.e(TAG, "No launcher activity to open from a push notification.");
			return;
		}
		openIntent.putExtra(bfgConsts.BFG_CONST_PUSH_OPENED_FROM_PUSH_KEY, true);
		openIntent.putExtra(bfgConsts.BFG_CONST_PUSH_PAYLOAD_KEY, extras);

		int notificationId = (collapseKey == null || collapseKey.equals(bfgConsts.BFG_CONST_PUSH_DO_NOT_COLLAPSE))
				? (int) System.currentTimeMillis() : collapseKey.hashCode();
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, openIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		int smallIcon = context.getResources().getIdentifier(NOTIFICATION_SMALL_ICON, "drawable", context.getPackageName());
		if (smallIcon == 0)
		{
			smallIcon = context.getApplicationInfo().icon;
		}
		String channel = (extras != null ? extras.getString(bfgConsts.BFG_CONST_PUSH_CHANNEL_NAME) : null);

		bfgNotification.submitNotification(context, notificationId, title, message, smallIcon,
				BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null, channel, contentIntent, dismissOnPress);
	}

	/**
	 * Reports to the tracking server that a push notification opened the app. bfgActivity.onNewIntent and the
	 * game's own onNewIntent both hand the same Intent here; it is reported once.
	 */
	public static void reportPush(Activity activity, Bundle extras)
	{
		if (activity == null || extras == null || !extras.getBoolean(bfgConsts.BFG_CONST_PUSH_OPENED_FROM_PUSH_KEY, false)
				|| extras.getBoolean(PUSH_REPORTED, false))
		{
			return;
		}
		activity.getIntent().putExtra(PUSH_REPORTED, true);

		bfgPushTrackingParams params = new bfgPushTrackingParams();
		params.channelSource = bfgConsts.BFG_CONST_BF_PUSH_CHANNEL_SOURCE;
		params.channelSourceId = trackingId(extras.getBundle(bfgConsts.BFG_CONST_PUSH_PAYLOAD_KEY));
		params.gameExternalId = bfgGameTokenManager.getGameServiceId();
		params.clicked = 1;
		params.online = (bfgReachability.reachabilityForInternetConnection() != bfgReachability.BFG_NETWORK_NOT_REACHABLE ? 1 : 0);
		bfgReporting.sharedInstance().logTracking(params);
	}

	private static String trackingId(Bundle payload)
	{
		String tracking = (payload != null ? payload.getString(bfgConsts.BFG_CONST_PUSH_TRACKING_KEY) : null);
		if (tracking != null)
		{
			try
			{
				return String.valueOf(new JSONObject(tracking).getInt(bfgConsts.BFG_CONST_PUSH_TRACKING_ID_KEY));
			}
			catch (JSONException e)
			{
				bfgLog.e(TAG, "Got invalid JSON as tracking payload: " + tracking, e);
			}
		}
		return null;
	}
}

package com.telvator.bfglib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class provides the interface for displaying notifications on Android devices.
 */
public class bfgNotification
{
    private static final String TAG = bfgNotification.class.getSimpleName();

    public static final String DEFAULT_NOTIFICATION_CHANNEL_NAME = "general";
    public static final String NOTIFICATION_CUSTOM_IMAGE_TYPE = "drawable";

    private static final String NOTIFICATION_CUSTOM_BACKGROUND = "custom_notification_background";

    // Dictionary keys for notification channel settings
    private static final String CHANNELDEF_ID = "id";
    private static final String CHANNELDEF_NAME = "name";
    private static final String CHANNELDEF_DESCRIPTION = "description";
    private static final String CHANNELDEF_IMPORTANCE = "importance";
    private static final String CHANNELDEF_SOUND = "sound";
    private static final String CHANNELDEF_LIGHT_COLOR = "lightColor";
    private static final String CHANNELDEF_VIBRATION = "vibration";
    private static final String CHANNELDEF_LOCK_SCREEN_VISIBILITY = "lockScreenVisibility";
    private static final String CHANNELDEF_SHOW_BADGE = "showBadge";

    private static boolean sNotificationChannelsHaveBeenDefined = false;

    private Context mContext;

    /**
     * Private constructor.
     * @param context The context for creating this instance of the class.
     */
    private bfgNotification(Context context)
    {
        mContext = context;
    }

    /**
     * Creates a notification.
     * @param context The context for the notification (cannot be null).
     * @param contentTitle The notification's title.
     * @param text The notification's text (required).
     * @param smallIcon Context (application) resource ID of notification's small icon drawable (required).
     * @param largeIcon Icon for the notification's large icon (may be null).
     */
    public static void submitNotification(final Context context,
                                           final int notificationId,
                                           final String contentTitle,
                                           final String text,
                                           final int smallIcon,
                                           final Bitmap largeIcon,
                                           final Uri sound,
                                           final String group,
                                           final String notificationChannelName,
                                           final PendingIntent contentIntent,
                                           final boolean dismissOnPress)
    {
        bfgNotification thisInstance = new bfgNotification(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final String notificationChannel = (notificationChannelName != null ? notificationChannelName : DEFAULT_NOTIFICATION_CHANNEL_NAME);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            builder = new NotificationCompat.Builder(context);
        }
        else
        {
            String notificationCategoryId = thisInstance.findNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(context, notificationCategoryId);
        }
        builder.setContentTitle(contentTitle).setContentText(text)
                .setSmallIcon(smallIcon)
                .setContentIntent(contentIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(dismissOnPress);

        if (largeIcon != null)
        {
            builder.setLargeIcon(largeIcon);
        }
        if (sound != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // On Android 8 and higher, the notification channel will set the sound, so
            // it would be skipped if it is specified here.
            builder.setSound(sound);
        }

        if (!TextUtils.isEmpty(group)) {
            builder.setGroup(group);
        }

        // Check if the application contains a custom image for notifications.
        final int customImageId = fetchCustomNotificationBackgroundId(context);
        if (customImageId > 0)
        {
            // Create the collapsed (Style 0) and expanded (Style 1) RemoteViews for the notification
            builder.setCustomContentView(createCustomNotificationView(context,
                            R.layout.layout_notification_collapsed, largeIcon, smallIcon, customImageId, contentTitle, text))
                    .setCustomBigContentView(createCustomNotificationView(context,
                            R.layout.layout_notification_expanded, largeIcon, smallIcon, customImageId, contentTitle, text));
        }
        else
        {
            bfgLog.debug(TAG, "Custom background for notifications not found.");
        }

        final Notification notification = builder.build();

        notificationManager.notify(notificationId, notification);
    }

    /**
     * This method goes through the notification channel settings and builds the corresponding channels.
     * @param context The calling context for this method (cannot be null).
     */
    public static void buildNotificationChannels(final Context context)
    {
        if (!sNotificationChannelsHaveBeenDefined && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Notification channels do not exist prior to Android O (version 26)
            bfgNotification instance = new bfgNotification(context);
            instance.buildNotificationChannelsInternal();
        }
    }

    /**
     * Actually creates the notification channels from the notification channel definitions.<br/><br/>
     *
     * Keep in mind that notification channels define default (channel) settings for sound, lights, vibration, etc.
     * However, once the notification channel is has been registered by the application, the user has control over
     * the notification settings for that channel via system settings.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void buildNotificationChannelsInternal()
    {
        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Vector<Hashtable<String, String>> notificationChannels = getNotificationChannelDefinitions();
        List<NotificationChannel> preexistingChannels = notificationManager.getNotificationChannels();

        // First go through the notification channels that already exist - if any of them are not in our list of channels
        // to be created, they need to be removed.
        preexistingChannels = deleteObsoleteNotificationChannels(notificationChannels, preexistingChannels, notificationManager);

        // Remove the channels in our list that already exist. These channels should not attempt to be created.
        notificationChannels = removeExistingChannelsFromList(notificationChannels, preexistingChannels);

        if (notificationChannels.size() > 0)
        {
            ArrayList<NotificationChannel> channelsToCreate = new ArrayList<>();
            for (Hashtable<String, String> channelDef : notificationChannels)
            {
                String channelId = standardizeChannelId(channelDef.get(CHANNELDEF_ID));
                String name = channelDef.get(CHANNELDEF_NAME);

                if (!TextUtils.isEmpty(channelId) && !TextUtils.isEmpty(name))
                {
                    int importance = bfgTextUtils.parseInt(channelDef.get(CHANNELDEF_IMPORTANCE), NotificationManager.IMPORTANCE_DEFAULT);
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
                    String description = channelDef.get(CHANNELDEF_DESCRIPTION);
                    if (description != null) {
                        notificationChannel.setDescription(description);
                    }

                    int lockScreenVisibility = bfgTextUtils.parseInt(channelDef.get(CHANNELDEF_LOCK_SCREEN_VISIBILITY), Integer.MIN_VALUE);
                    if (lockScreenVisibility == Notification.VISIBILITY_PRIVATE ||
                        lockScreenVisibility == Notification.VISIBILITY_PUBLIC ||
                        lockScreenVisibility == Notification.VISIBILITY_SECRET) {

                        notificationChannel.setLockscreenVisibility(lockScreenVisibility);
                    }

                    // Determine sound to associate with the notification
                    String soundUrl = channelDef.get(CHANNELDEF_SOUND);
                    if (!TextUtils.isEmpty(soundUrl))
                    {
                        Uri soundUri;
                        try
                        {
                            if (soundUrl.equalsIgnoreCase("r.default"))
                            {
                                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            }
                            else
                            {
                                // Sound may be in /raw folder
                                soundUri = Uri.parse(String.format("android.resource://%s/raw/%s", mContext.getPackageName(), soundUrl));
                            }

                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .build();
                            notificationChannel.setSound(soundUri, audioAttributes);
                        }
                        catch (Exception ex)
                        {
                            bfgLog.w(TAG, String.format("Unable to find sound resource: %s. No sound defined for notification channel '%s'", soundUrl, channelId));
                        }
                    }

                    int lightColor = bfgTextUtils.hexToInt(channelDef.get(CHANNELDEF_LIGHT_COLOR), Color.TRANSPARENT);
                    if (lightColor != Color.TRANSPARENT)
                    {
                        notificationChannel.setLightColor(lightColor);
                        notificationChannel.enableLights(true);
                    }

                    // Need to explicitly tell Android that we want notifications to vibrate.
                    boolean vibrate = Boolean.parseBoolean(channelDef.get(CHANNELDEF_VIBRATION));
                    if (vibrate)
                    {
                        notificationChannel.enableVibration(vibrate);
                    }

                    if (channelDef.containsKey(CHANNELDEF_SHOW_BADGE)) {
                        boolean showBadge = Boolean.parseBoolean(channelDef.get(CHANNELDEF_SHOW_BADGE));
                        notificationChannel.setShowBadge(showBadge);
                    }

                    channelsToCreate.add(notificationChannel);
                }
            }

            notificationManager.createNotificationChannels(channelsToCreate);
        }

        sNotificationChannelsHaveBeenDefined = true;
    }

    /**
     * Finds the best-fit notification channel for a given notification channel id. If no matching channel can be found,
     * the default notification channel id is returned.
     * @param notificationChannelId The id to use to look up the notification channel id.
     * @return The id of the best-fit channel to use, or the default channel id.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private String findNotificationChannel(String notificationChannelId)
    {
        String channelId = DEFAULT_NOTIFICATION_CHANNEL_NAME;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            List<NotificationChannel> preexistingChannels = notificationManager.getNotificationChannels();

            notificationChannelId = standardizeChannelId(notificationChannelId);
            for (NotificationChannel channel : preexistingChannels)
            {
                if (channel.getId().equalsIgnoreCase(notificationChannelId))
                {
                    channelId = channel.getId();
                    break;
                }
            }
        }

        return channelId;
    }

    /**
     * Gets the set of notification channels defined for the application.
     * @return The set of notification channels defined for the application.
     */
    private Vector<Hashtable<String, String>> getNotificationChannelDefinitions()
    {
        Vector<Hashtable<String, String>> notificationChannels = (Vector<Hashtable<String, String>>) bfgSettings.get("notification_channels");
        if (notificationChannels == null)
        {
            // No channel definitions found in settings
            bfgLog.w(TAG, "No notification channels found in settings");
            notificationChannels = new Vector<>();
        }

        // Check for the presence of the default channel (ID = 'general')
        boolean defaultChannelExists = false;
        for (Hashtable<String, String> channel : notificationChannels)
        {
            String channelId = channel.get(CHANNELDEF_ID);
            if (channelId.equalsIgnoreCase("general"))
            {
                defaultChannelExists = true;
                break;
            }
        }

        if (!defaultChannelExists)
        {
            // Add it if it's not there.
            Hashtable<String, String> generalChannel = new Hashtable<>();
            generalChannel.put(CHANNELDEF_ID, DEFAULT_NOTIFICATION_CHANNEL_NAME);
            generalChannel.put(CHANNELDEF_NAME, bfgTextUtils.getLocalizedString(mContext, R.string.default_notification_channel_title, "General Notifications"));
            generalChannel.put(CHANNELDEF_IMPORTANCE, "3"); //NotificationManager.IMPORTANCE_DEFAULT      // Sound and visual notifications
            notificationChannels.add(generalChannel);
        }

        // Check for localized strings
        for (Hashtable<String, String> channelDef : notificationChannels)
        {
            for (Map.Entry<String, String> kvp : channelDef.entrySet())
            {
                if ((kvp.getValue()).startsWith("R.string."))
                {
                    String localizedValue = bfgTextUtils.getLocalizedString(mContext, kvp.getValue().substring("R.string.".length()), "");
                    kvp.setValue(localizedValue);
                }
                if ((kvp.getValue()).startsWith("R.strings."))
                {
                    String localizedValue = bfgTextUtils.getLocalizedString(mContext, kvp.getValue().substring("R.strings.".length()), "");
                    kvp.setValue(localizedValue);
                }
            }
        }

        return notificationChannels;
    }

    /**
     * Converts a channel id to the standardized representation used by the internal notification system.
     * @param channelId The channel id to standardize.
     * @return The standardized channel id.
     */
    private String standardizeChannelId(String channelId)
    {
        return channelId.toLowerCase();
    }

    /**
     * Goes through the list of pre-existing notification channels and deletes any that are no longer found in the list of specified notification channels.
     * @param notificationChannels A Vector of notification channel definitions.
     * @param preexistingChannels The list of notification channels that currently exist in the notification system.
     * @param notificationManager The internal notification system (cannot be null).
     * @return The list of notification channels that still exist. Notification channels that are no longer in use will be removed from the list.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private List<NotificationChannel> deleteObsoleteNotificationChannels(Vector<Hashtable<String, String>> notificationChannels,
                                                                         List<NotificationChannel> preexistingChannels,
                                                                         NotificationManager notificationManager)
    {
        // Check for any existing channels that are no longer valid
        for (Iterator it = preexistingChannels.listIterator(); it.hasNext();)
        {
            boolean removeExistingChannel = true;

            NotificationChannel existingChannel = (NotificationChannel)it.next();
            String channelId = existingChannel.getId();

            for (Hashtable<String, String> channelDef : notificationChannels)
            {
                if (channelDef.containsKey(CHANNELDEF_ID))
                {
                    String channelId2 = standardizeChannelId(channelDef.get(CHANNELDEF_ID));
                    if (channelId2.equalsIgnoreCase(channelId))
                    {
                        removeExistingChannel = false;
                        break;
                    }
                }
            }

            if (removeExistingChannel)
            {
                // This notification channel is no longer in use!
                notificationManager.deleteNotificationChannel(channelId);
                it.remove();
            }
        }

        return preexistingChannels;
    }

    /**
     * Removes the existing notification channels from the list of new channels to be created.
     * @param newNotificationChannels The list of new notification channels to create internally.
     * @param preexistingChannels The list of pre-existing channels.
     * @return The list of notification channels to be created. All channels on this list do not appear in the list of pre-existing channels.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private Vector<Hashtable<String, String>> removeExistingChannelsFromList(Vector<Hashtable<String, String>> newNotificationChannels,
                                                                             List<NotificationChannel> preexistingChannels)
    {
        for (Iterator it = newNotificationChannels.listIterator(); it.hasNext();)
        {
            Hashtable<String, String> newNotificationChannelDef = (Hashtable<String, String>)it.next();
            String newNotificationChannelId = standardizeChannelId(newNotificationChannelDef.get(CHANNELDEF_ID));
            boolean matchFound = false;
            for (NotificationChannel preexistingChannel : preexistingChannels)
            {
                if (preexistingChannel.getId().equalsIgnoreCase(newNotificationChannelId))
                {
                    matchFound = true;
                    break;
                }
            }

            if (matchFound)
            {
                it.remove();
            }
        }

        return newNotificationChannels;
    }

    /**
     * Creates the RemoteViews to be used as the collapsed and expanded layouts of custom notifications.
     * @param context The context used to create the RemoteViews (cannot be null).
     * @param layoutId The ID of the RemoteView's layout resource (cannot be null).
     * @param largeIcon The large icon for the notification (may be null).
     * @param smallIcon The small icon for the notification (may be null).
     * @param backgroundId The resource ID of the background image to use (cannot be null).
     * @param contentTitle The title of the notification (cannot be null).
     * @param contentText The text of the notification (cannot be null).
     * @return The newly created RemoteView for the notification.
     */
    private static RemoteViews createCustomNotificationView(final Context context,
                                                            final int layoutId,
                                                            final Bitmap largeIcon,
                                                            final int smallIcon,
                                                            final int backgroundId,
                                                            final String contentTitle,
                                                            final String contentText)
    {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        remoteViews.setImageViewResource(R.id.background_image, backgroundId);
        remoteViews.setImageViewBitmap(R.id.big_icon, largeIcon);
        remoteViews.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
        remoteViews.setTextViewText(R.id.content_title, contentTitle);
        remoteViews.setTextViewText(R.id.content_text, contentText);

        return remoteViews;
    }

    /**
     * Attempts to retrieve the resource ID for the custom notification background image contained in the application bundle.
     * @param context The context for fetching the drawable resource ID of the custom image (cannot be null).
     * @return The resource ID of the custom image, or 0 if none was found.
     */
    private static int fetchCustomNotificationBackgroundId(final Context context)
    {
        int identifier = 0;
        try
        {
            identifier = context.getResources().getIdentifier(NOTIFICATION_CUSTOM_BACKGROUND, NOTIFICATION_CUSTOM_IMAGE_TYPE, context.getPackageName());
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "Exception occurred while attempting to fetch custom notification background: " + e.getLocalizedMessage());
        }

        return identifier;
    }
}

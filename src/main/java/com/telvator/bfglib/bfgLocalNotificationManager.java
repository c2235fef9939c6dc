/*
 * Schedules local notifications through the system alarm service and persists each pending one as
 * a hashtable record in a settings-backed list. scheduleNotification cancels any earlier use of
 * the id, stores the record, writes settings and arms an alarm whose broadcast intent carries the
 * id in its URI. When the alarm fires, processAlarmIntent reads the id back from that URI, finds
 * the record and posts the notification. It then drops the record and writes settings again. A
 * single shared instance, created by initializeWithContext and cleared by destroy, holds the list
 * and a counter for generated ids.
 */
package com.telvator.bfglib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Vector;

public class bfgLocalNotificationManager {
	/**
	 * Stays null until initializeWithContext succeeds, and goes back to null after destroy.
	 */
	protected static bfgLocalNotificationManager sSharedInstance = null;
	protected static final String TAG = "LocalNotifications";
	/**
	 * These keys name the fields of one stored notification record; processAlarmIntent reads back
	 * exactly the entries scheduleNotification puts.
	 */
	private static final String NOTIFICATION_ATTRIBUTE_ID                        = "NOTIFICATION_ATTRIBUTE_ID";
	private static final String NOTIFICATION_ATTRIBUTE_TITLE                     = "NOTIFICATION_ATTRIBUTE_TITLE";
	private static final String NOTIFICATION_ATTRIBUTE_CONTENT                   = "NOTIFICATION_ATTRIBUTE_CONTENT";
	private static final String NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID          = "NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID";
	private static final String NOTIFICATION_ATTRIBUTE_INTENT_STRING             = "NOTIFICATION_ATTRIBUTE_INTENT_STRING";
	private static final String NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS = "NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS";
	private static final String NOTIFICATION_ATTRIBUTE_AUTOCANCEL                = "NOTIFICATION_ATTRIBUTE_AUTOCANCEL";
	private static final String ALARM_INTENT_ATTRIBUTE_NOTIFICATION              = "ALARM_INTENT_ATTRIBUTE_NOTIFICATION";

	protected String mApplicationPackageName;
	/**
	 * Next id to hand out for callers that give none; it only decreases, starting from -1 when
	 * nothing was saved.
	 */
	protected long mLocalNotificationSequenceId = -1;
	/**
	 * Shared with bfgSettings under "local_notification_set", so adding or removing records here
	 * followed by bfgSettings.write persists the change.
	 */
	protected Vector<Hashtable<String, Object>> mLocalNotificationSet = null; 
	
	/**
	 * The internal create method for this class.
	 * @param context the android context
	 */
	protected	bfgLocalNotificationManager( Context context ) {
		
		bfgManager.setWorkingContext(context);
		// If no working context is available, the fields keep their defaults: package name null,
		// set null, counter -1.
		if( bfgManager.getWorkingContext() == null ) {
			bfgLog.e( TAG, "Internal error: bfgLocalNotificationManager constructor needs a non-null working context." );
		}
		else{
			mApplicationPackageName = bfgManager.getWorkingContext().getPackageName();
      
	      bfgSettings.initialize();
	      mLocalNotificationSequenceId = bfgSettings.getLong("local_notification_sequence_id", -1);
	      mLocalNotificationSet = bfgSettings.getDictionaryArray("local_notification_set", null);
	      // On first run nothing is saved, so an empty list is created and registered with
	      // settings to give later writes something to persist.
	      if (mLocalNotificationSet == null) {
	        mLocalNotificationSet = new Vector<Hashtable<String, Object>>();
	        bfgSettings.set("local_notification_set", mLocalNotificationSet);
	      }
		}
	}

	/**
	 * Public method to access the instance of this class
	 * @return a reference to the instance of this class
	 */
	public static bfgLocalNotificationManager sharedInstance() {
		return sSharedInstance;
	}

	/**
	 * This function initializes the shared instance of this manager.
	 * @param context The android Application or Activity context
	 * @return false if the context is null, otherwise true
	 */
	public synchronized static boolean initializeWithContext( Context context ) {
		boolean result = true;
		// A repeated call still returns true and keeps the existing instance, so the first context
		// wins.
		if( sSharedInstance != null ) {
		  bfgLog.d( TAG, "Skipping bfgLocalNotificationManager initialization: Already initialized." );
    } else if (context == null) {
		  bfgLog.d( TAG, "Skipping bfgLocalNotificationManager initialization: Non-null context argument required." );
		  result = false;
		} else {
		  sSharedInstance =  new bfgLocalNotificationManager( context );
		  bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
    }
		return result;
	}

	/**
	 * This function destroys the shared instance of this class
	 */
	public synchronized static void destroy() {
		if( sSharedInstance != null ) {
			// Settings are written before the reference is cleared, so pending records survive the
			// instance.
			sSharedInstance.onDestroy();
			sSharedInstance = null;
		}
	}

	/**
	 * This function is called during the cleanup of this class
	 */
	protected void onDestroy() {
		bfgSettings.write();
	}
	
  protected void submitNotificationInternal(String title, String content, int iconResourceId, int replaceNotificationId, 
      Intent intent, boolean autoDismiss) {
    PendingIntent pIntent = null;
    if (intent != null) 
    {
      // This adds the flag to the caller's own Intent object, not a copy.
      intent.putExtra("openedFromLocal", true);
      pIntent = PendingIntent.getActivity(bfgManager.getWorkingContext(), replaceNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }			  
    bfgNotification.submitNotification(bfgManager.getWorkingContext(), replaceNotificationId, title, content, iconResourceId, null, null, null, null, 
        pIntent, autoDismiss);
  }

  // Alarm intents are told apart by a URI made of the package name and the notification id.
  protected PendingIntent getPendingIntentFromId(long notificationId) {
    String notificationIdString = Long.toString(notificationId);
    Uri.Builder uri_builder = new Uri.Builder();
    // The URI for id -3 has authority set to the package name and path "/-3". processAlarmIntent
    // parses both back out.
    uri_builder.scheme("https").authority(mApplicationPackageName).appendPath(notificationIdString);
    Intent intent = new Intent(bfgManager.getWorkingContext(), NotificationAlarmBroadcastReceiver.class);
    intent.setData(uri_builder.build());    
    // Request code is always 0, so only the data URI tells these apart; the same id yields a
    // PendingIntent matching the earlier one, which is what lets cancel and FLAG_UPDATE_CURRENT
    // hit the right alarm.
    return PendingIntent.getBroadcast(bfgManager.getWorkingContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  protected void setNotificationAlarm(Hashtable<String, Object> notification_hashtable) {
    if (null == notification_hashtable) {
      bfgLog.d(TAG, "setNotificationAlarm was called with a null argument");
    } else {
      long notificationId = ((Number)notification_hashtable.get(NOTIFICATION_ATTRIBUTE_ID)).longValue();
      long epochTimeInMilliseconds = ((Number)notification_hashtable.get(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS)).longValue();
      PendingIntent pi = getPendingIntentFromId(notificationId);
      AlarmManager alarmManager = (AlarmManager) bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);         
      // RTC uses wall-clock epoch time and does not wake the device; setting again with a matching
      // PendingIntent replaces the earlier alarm.
      alarmManager.set(AlarmManager.RTC, epochTimeInMilliseconds, pi);
    }
  }

  /**
   * Arms one alarm per stored record, each replacing any alarm already set for the same id.
   */
  protected void setAllNotificationAlarms() {
    if (mLocalNotificationSet != null) {
      for (Hashtable<String, Object> hashtableNotification : mLocalNotificationSet) {
        if (null != hashtableNotification) {
          setNotificationAlarm(hashtableNotification);
        }
      }
    }    
  }

  protected Hashtable<String, Object> findNotification(long searchNotificationId) {
    Hashtable<String, Object> notificationRecord = null;
    long matchNotificationIdLong;
    if (mLocalNotificationSet != null) {
      for (Hashtable<String, Object> hashtableNotification : mLocalNotificationSet) {
        if (null != hashtableNotification) {
          // Casting through Number accepts the id whether it was stored as Long or Integer; the
          // first record with a matching id is returned.
          matchNotificationIdLong = ((Number)hashtableNotification.get(NOTIFICATION_ATTRIBUTE_ID)).longValue();
          if (searchNotificationId == matchNotificationIdLong) {
            notificationRecord = hashtableNotification;
            break;
          }
        }
      }
    } else {
      bfgLog.d(TAG, "findNotification skipping notification search: mLocalNotificationSet is null");   
    }
    return notificationRecord;
  }

  protected void processAlarmIntent(Intent alarmIntent) {
    Uri uriData = alarmIntent.getData();
    
    String notificationOriginator = uriData.getAuthority();
    // Only alarms whose URI authority equals this package name, compared ignoring case, are
    // handled.
    if (!mApplicationPackageName.equalsIgnoreCase(notificationOriginator)) {
      bfgLog.d(TAG, "Skipping processing of alarm intent: The alarm was not set by this application.");
    } else {
      // Drops the leading slash of the path, e.g. "/-3" becomes "-3" and then -3.
      String notificationId = uriData.getPath().substring(1);
      long notificationIdLong = Long.parseLong(notificationId);
      Hashtable<String, Object> hashtableNotification = findNotification(notificationIdLong);
      if (null == hashtableNotification) {
        bfgLog.d(TAG, "processAlarmIntent failed to find matching notification.");       
      } else {
        String title = (String)hashtableNotification.get(NOTIFICATION_ATTRIBUTE_TITLE);
        String content = (String)hashtableNotification.get(NOTIFICATION_ATTRIBUTE_CONTENT);
        int iconResourceId = ((Integer)hashtableNotification.get(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID)).intValue();
        String intentAsString = (String)hashtableNotification.get(NOTIFICATION_ATTRIBUTE_INTENT_STRING);
        boolean autoCancel = ((Boolean)hashtableNotification.get(NOTIFICATION_ATTRIBUTE_AUTOCANCEL)).booleanValue();
        
        Intent intent = null;
        // An empty string is what scheduleNotification stores when no intent was given. In that
        // case tapping the notification opens the app through its launcher activity.
        if (!intentAsString.equalsIgnoreCase("")) {
          try {
            intent = Intent.parseUri(intentAsString, 0);
          } catch (URISyntaxException ex) {
            // On a parse failure intent stays null, and the notification is posted without a tap
            // action.
            bfgLog.d(TAG, "Error parsing string representation of developer-provided notification intent");
          }
        } else {
          intent = bfgManager.getWorkingContext().getPackageManager().getLaunchIntentForPackage(mApplicationPackageName);
        }
        // The same id is reused as the Android notification id, so scheduling again with that id
        // replaces a notification already shown.
        int notificationIdAsInt = (int)notificationIdLong;
        
        submitNotificationInternal(title, content, iconResourceId, notificationIdAsInt, intent, autoCancel);
        
        // The record is removed only after posting and then persisted, so setAllNotificationAlarms
        // will not re-arm it.
        mLocalNotificationSet.remove(hashtableNotification);
        bfgSettings.write();
      }
    }  
  }
  
  public void cancelNotification(long notificationId) {
    // Rebuilding the PendingIntent from the id matches the one armed in setNotificationAlarm, so
    // this removes the pending alarm.
    PendingIntent pi = getPendingIntentFromId(notificationId);
    AlarmManager alarmManager = (AlarmManager) bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(pi);

    Hashtable<String, Object> cancelledNotificationRecord = findNotification(notificationId);
    if (cancelledNotificationRecord != null) {
      mLocalNotificationSet.remove(cancelledNotificationRecord);
      bfgSettings.write();
    }
    
    NotificationManager notificationManager = (NotificationManager) bfgManager.getWorkingContext().getSystemService(Context.NOTIFICATION_SERVICE);
    // The id is narrowed to int, matching the int id it was posted under, which also removes it
    // from the status bar if already shown.
    notificationManager.cancel((int)notificationId);
  }
  
  public long scheduleNotification(String title, String content, int iconResourceId, long replaceNotificationId, 
      Intent intent, long epochTimeInMilliseconds, boolean autoDismiss) {
    // Clearing the id first removes any older alarm, record and shown notification, so the list
    // never holds two records that findNotification would have to choose between.
    cancelNotification(replaceNotificationId);

    // The intent is flattened to a URI string so it can be stored in settings; processAlarmIntent
    // rebuilds it with Intent.parseUri.
    String intentString = intent != null ? intent.toUri(0) : "";

    Hashtable<String, Object> new_notification_hashtable = new Hashtable<String, Object>();
    // Primitives are boxed here as Long, Integer and Boolean, which the casts in
    // processAlarmIntent expect.
    new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_ID, replaceNotificationId);
    new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_TITLE, title);
    new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_CONTENT, content);
    new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID, iconResourceId);
    new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_INTENT_STRING, intentString);
    new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS, epochTimeInMilliseconds);
    new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_AUTOCANCEL, autoDismiss);
    mLocalNotificationSet.add(new_notification_hashtable);

    // The record is persisted before the alarm is armed, so a firing alarm can always find it.
    bfgSettings.write();

    setNotificationAlarm(new_notification_hashtable);
    
    return replaceNotificationId;
  }
  
  // Generated ids count down from -1 so they stay apart from caller-chosen ids.
  public long scheduleNotification(String title, String content, int iconResourceId, 
      Intent intent, long epochTimeInMilliseconds, boolean autoDismiss) {
    // With a fresh counter the first call uses -1 and saves -2, and the next uses -2. The write
    // inside the delegated call persists the new counter.
    long notificationId = mLocalNotificationSequenceId;
    bfgSettings.set("local_notification_sequence_id", --mLocalNotificationSequenceId);
    return scheduleNotification(title, content, iconResourceId, notificationId, 
        intent, epochTimeInMilliseconds, autoDismiss);
  }
}

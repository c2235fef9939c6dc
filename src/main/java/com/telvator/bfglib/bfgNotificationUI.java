/*
 * Picks one startup notice from the "notification" settings and shows it as an alert dialog over
 * the top activity, then stores the time it was shown in a pasteboard item so the same notice is
 * not shown again. Each BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED post runs dataUpdated, which
 * reduces the list to one entry per message id, filters by date window and shown record, stores
 * the pick in mAlertData and posts displayAlert to the UI thread. A button press or dismissal goes
 * through alertView, which follows the link and writes the shown time. A non-null mAlertView means
 * a dialog is up, and dataUpdated stops early while it is set.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class bfgNotificationUI implements DialogInterface.OnDismissListener
{
	private static final String TAG = "bfgNotificationUI";
	
	/**
	 * Pasteboard item holding a table from message id (as a string) to a table whose keys come
	 * from getBundleKey and whose values are shown times in DATE_TIME_FORMAT.
	 */
	private static final String NOTIFICATIONS_SHOWN = "notificationsshown.pb";
	private static final String NOTIFICATIONS_MODIFIED_TIME = "modifiedDateTime";
	private static final String NOTIFICATIONS_MESSAGE_ID = "messageId";
	private static final String NOTIFICATIONS_SHOW_ONCE = "showOncePerUser";
	private static final String LINK_TYPE_INTERNAL = "internal";
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ"; // the messages' dates, and the time one was shown
	
	public static final String BFGRATING_NOTIFICATION_ALERT_UI_OPENED = "BFGRATING_NOTIFICATION_ALERT_UI_OPENED";
	public static final String BFGRATING_NOTIFICATION_ALERT_UI_CLOSED = "BFGRATING_NOTIFICATION_ALERT_UI_CLOSED";
	
	/**
	 * Set only by initialize and cleared by destroy, so sharedInstance returns null outside that
	 * span.
	 */
	private static bfgNotificationUI sSharedInstance = null;
	private AlertDialog mAlertView;
		
	private bfgStartupNotificationParams mAlertData;
	public static bfgNotificationUI sharedInstance()
	{
		return sSharedInstance;
	}
	
	/**
	 * A second call keeps the existing instance, so the constructor's observer registration
	 * happens at most once per instance.
	 */
	public static synchronized void initialize()
	{
		if(sSharedInstance == null)
		{
			bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
			sSharedInstance = new bfgNotificationUI();
		}
		else
		{
			bfgLog.debug(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\nbfgNotificationUI was initialized elsewhere.");
		}
	}
	
	/**
	 * Removes the observer before dropping the instance so the notification center no longer calls
	 * dataUpdated on it.
	 */
	public static synchronized void destroy()
	{
		if(sSharedInstance != null)
		{
			NSNotificationCenter.defaultCenter().removeObserver(sSharedInstance);
			sSharedInstance.mAlertView = null;
			sSharedInstance.mDisplayAlertRunner = null;
			sSharedInstance = null;
		}
	}
	
	public bfgNotificationUI()
	{
		// The handler is passed by name as a string, so it has to match the method dataUpdated.
		NSNotificationCenter.defaultCenter().addObserver(this, "dataUpdated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED",null);
		// Kept as a field so dataUpdated can hand the same Runnable to runOnUiThread on every
		// update.
		mDisplayAlertRunner = new Runnable()
		{
			public void run() {
				displayAlert();
			}
		};
	}
	
	/**
	 * A show-once notice records its time under one fixed key; any other notice records under this
	 * app's identifier, so one message id entry can hold a separate time for each app.
	 */
	private String getBundleKey(boolean bShowOnce)
	{
		String key;
		if(bShowOnce)
		{
			key = NOTIFICATIONS_SHOW_ONCE;
		}
		else
		{
			key = bfgUtils.getAppIdentifier();
		}
		
		return key;
	}
	
	@SuppressWarnings("unchecked")
	public void dataUpdated(NSNotification notification)
	{
		if(mAlertView != null)
		{
			// already displaying alert view, no need to keep checking for notices
			return;
		}
		
		// Cleared first so a pick from an earlier update cannot be displayed when nothing
		// qualifies now.
		mAlertData = null;

		List<bfgStartupNotificationParams> notifications = getLocalizedNotificationsSet();
		if(notifications == null)
		{
			return;
		}
		
		Hashtable<String, Object> theNotificationsShown = bfgUtils.getPasteboardItem(NOTIFICATIONS_SHOWN);
		bfgLog.debug(TAG, "notificationsshown.pb pasteboard = "+ theNotificationsShown);
		Date now = new Date();
		DateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMAT);
		for(bfgStartupNotificationParams messageParams: notifications)
		{
			try 
			{
				Date start = formatter.parse(messageParams.getStartDateTime());
				Date end = formatter.parse(messageParams.getEndDateTime());
				// The window is inclusive: a notice is still shown when now equals its start or
				// end exactly.
				if(now.after(end) || now.before(start))
				{
					continue;
				}
				
				String messageId = Integer.toString(messageParams.getMessageId());
				if(theNotificationsShown.containsKey(messageId))
				{
					Hashtable<String, Object> theNotificationShown= (Hashtable<String, Object>)theNotificationsShown.get(messageId);
					String shownDateString = (String)theNotificationShown.get(getBundleKey(messageParams.getShowOnce() != 0));
					if(shownDateString != null)
					{
						// Example: a notice starting at time S and shown at S plus one hour is
						// skipped; a shown time before S, left by an earlier run of the same id,
						// lets it show again.
						Date shownDate = formatter.parse(shownDateString);
						// already shown since this notice started
						if(shownDate.compareTo(start) >= 0)
						{
							continue;
						}
					}
				}
				
				// The first qualifying entry wins; the list comes from HashMap values, so that
				// order is not by message id.
				mAlertData = messageParams;
				break;
			}
			catch(ParseException e)
			{
				// Only the notice with the bad date is skipped; the loop goes on to the rest.
				bfgLog.e(TAG, "Exception occurred parsing notification dates", e);
				continue;
			}
		}
		
		// Without a parent view controller the pick stays in mAlertData but no display is
		// scheduled.
		if(mAlertData != null && bfgManager.getParentViewController() != null)
		{
			bfgManager.getParentViewController().runOnUiThread(mDisplayAlertRunner);
		}
	}

	/**
	 * Registered by displayAlert while a branding screen is up; after 500 ms it unregisters itself
	 * and reruns dataUpdated, which does not read its argument, so passing null is fine.
	 */
	public void _handleBrandingSequenceComplete(NSNotification n)
	{
		final bfgNotificationUI ui = this;
		bfgManager.postDelayed(new Runnable(){
			public void run()
			{
				// Wait just a bit longer, then go ahead and try to display the message;
				NSNotificationCenter.defaultCenter().removeObserver(ui, "BFGBRANDING_NOTIFICATION_COMPLETED",null);
				dataUpdated(null);
			}
		}, 500);
	}
	
	private Runnable mDisplayAlertRunner;
	public void displayAlert()
	{
		if(mAlertData == null)
		{
			// If we were called from another thread, we could inadvertently be called
			// after data has been reset. Just return if we were called to early.
			return;
		}

    	// The dialog is built on this activity, and it also decides whether to show now, wait for
    	// branding, or drop the pick.
    	Activity parent = bfgManager.sharedInstance().getTopMostViewController();
		if (parent == null)
		{
			// Trying to display the notice too early in the launch process.
			mAlertData = null;
			return;
		}
		
		
		if (parent instanceof bfgBrandingViewController)
		{
			// If a branding view is currently displayed, pause for now and pick back up
			// when the branding view is dismissed.  Function will be called again by 
			// post branding handler.
			mAlertData = null;
			NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingSequenceComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
			return;
		}
		else if(parent.isFinishing())
		{
    		mAlertData = null;
			return;
		}

		
		
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(parent);
		String strTitle = mAlertData.getTitle();
		String strMessage = mAlertData.getMessage();
		String strCancel = mAlertData.getCancelButtonTitle();
		
		if(strTitle != null)
		{
			dlgBuilder.setTitle(strTitle);
		}
		
		if(strMessage != null)
		{
			dlgBuilder.setMessage(strMessage);
		}
		
		// With no cancel title there is no negative button; closing the dialog otherwise still
		// records it through onDismiss.
		if(strCancel != null)
		{
			dlgBuilder.setNegativeButton(strCancel,new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// The cancel button passes 0 itself; the positive button passes which,
					// DialogInterface.BUTTON_POSITIVE (-1), so it reaches the link branch of
					// alertView.
					alertView(dialog, 0);
				}
			});
		}
		
		String otherButtonTitle = mAlertData.getOtherButtonTitle();
		if(!TextUtils.isEmpty(otherButtonTitle))
		{
			dlgBuilder.setPositiveButton(otherButtonTitle,new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					alertView(dialog, which);
				}
			});
		}
		
		// Setting mAlertView before show makes dataUpdated return early until alertView clears it.
		mAlertView = dlgBuilder.create();
		mAlertView.setOwnerActivity(parent);
		mAlertView.setOnDismissListener(this);
		NSNotification n = NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_OPENED, null);
		NSNotificationCenter.defaultCenter().postNotification(n, 0);
		
		mAlertView.show();
		// Paired with resumeApp in onDismiss, which runs on every dismissal.
		bfgManager.pauseApp();
	}
	
	/**
	 * Index 0 means declined or dismissed; any other index follows the other button's link; both
	 * paths then record the shown time and post the CLOSED notification.
	 */
	private void alertView(DialogInterface alertView, int buttonIndex)
	{
		switch (buttonIndex) 
		{
		case 0:
			{
				new Hashtable<String, Object>().put("button", "no");
			}
			break;
			
		default:
			{
				String strLink = mAlertData.getOtherButtonLink();
				String strLinkType = mAlertData.getOtherButtonLinkType();
				if(strLink != null)
				{
					// An internal link opens the in-app browser; any other type marks the session
					// end as "notification" and leaves the app for the URL.
					if(strLinkType.compareToIgnoreCase(LINK_TYPE_INTERNAL) == 0)
					{
						bfgManager.sharedInstance().showWebBrowser(strLink);
					}
					else
					{
						bfgManager.sharedInstance().setSessionEndEvent("notification");
						bfgManager.sharedInstance().navigateToURL(strLink);
					}
				}
			}
			break;
		}
		
		// Cleared before the dialog closes, so the onDismiss that follows a button click fails its
		// identity check and does not record the notice twice.
		mAlertView = null;
				
		Hashtable<String, Object> theNotificationsShown = bfgUtils.getPasteboardItem(NOTIFICATIONS_SHOWN);
		String strNotificationMsgId = Integer.toString(mAlertData.getMessageId());
		Object obj = theNotificationsShown.get(strNotificationMsgId);
		Hashtable<String, Object> theNotificationShown = new Hashtable<String, Object>();
		
		// The existing entry is cloned so a time stored under the other bundle key survives this
		// write.
		if(obj != null && obj instanceof Hashtable)
		{
			@SuppressWarnings("unchecked")
			Hashtable<String, Object> tableTemp = (Hashtable<String, Object>)obj;
			theNotificationShown = (Hashtable<String, Object>) tableTemp.clone();
		}
		
		boolean bShowOnce = mAlertData.getShowOnce() > 0;
		// When it was shown: dataUpdated skips a message shown since its start.
		String shownDateTime = new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date());
		theNotificationShown.put(getBundleKey(bShowOnce), shownDateTime);
		
		// The old entry is replaced and the whole table written back to the pasteboard item.
		theNotificationsShown.remove(strNotificationMsgId.toString());
		theNotificationsShown.put(strNotificationMsgId, theNotificationShown);
		bfgUtils.setPasteboardItem(NOTIFICATIONS_SHOWN, theNotificationsShown);
		bfgLog.debug(TAG, "notificationsshown.pb pasteboard saved = "+ theNotificationsShown);
		NSNotification n = NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_CLOSED, null);
		NSNotificationCenter.defaultCenter().postNotification(n, 0);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Dismissal without a button, such as the back key, is recorded as index 0; the app
		// resumes in every case.
		if(mAlertView != null && mAlertView == dialog)
		{
			alertView(dialog, 0);
		}
		bfgManager.resumeApp();
	}
	
	/**
	 * Returns null when no "notification" setting exists and an empty list when it has no entries.
	 * The first entry per message id is kept, and a later one replaces it only when its language
	 * equals the user's preferred language, ignoring case. Example: entries 7/en then 7/fr give fr
	 * for a French user and en for a German one; if several match, the last match wins.
	 */
	@SuppressWarnings("unchecked")
	private List<bfgStartupNotificationParams> getLocalizedNotificationsSet()
	{
		List<bfgStartupNotificationParams> list = 
			(List<bfgStartupNotificationParams>)bfgSettings.get("notification");
			
		HashMap<Integer, bfgStartupNotificationParams> uniqueList = new HashMap<Integer, bfgStartupNotificationParams>();
		if(list != null)
		{
			for(bfgStartupNotificationParams params: list)
			{
				int messageID = params.getMessageId();
				if(!uniqueList.containsKey(messageID))
				{
					uniqueList.put(messageID, params);
				}
				else
				{
					String lang = params.getLanguage();
					if(lang.equalsIgnoreCase(bfgUtils.userPreferredLanguage()))
					{
						uniqueList.put(messageID, params);
					}
				}
			}
		}
		else
		{
			return null;
		}

		
		return new ArrayList<bfgStartupNotificationParams>(uniqueList.values());
	}
}

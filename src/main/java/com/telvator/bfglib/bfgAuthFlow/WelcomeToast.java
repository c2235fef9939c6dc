package com.telvator.bfglib.bfgAuthFlow;

import android.app.Activity;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgRave;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class will display a simple welcome toast when the user is already logged in
 * to Rave and the bfgSetting "bfg_toast_enabled" is not false.
 */

public class WelcomeToast
{
	/** Controls how long after the parent view becomes idle to display the toast. */
	private static final long TIMER_POLL_INTERVAL_MS = 2000;
	
	private static Timer sTimer = null;
	private static Object sTimerLock = new Object();
	private static WelcomeToast sSelfReference = null;
	
	/**
	 * Will show a welcome toast if the user is currently logged in to Rave and the bfgSetting
	 * "bfg_toast_enabled" is not false. Before this toast is shown, the parent view must be
	 * idle for at least TIMER_POLL_INTERVAL_MS milliseconds.
	 * 
	 * @param parentActivity the bfgManager parent view controller.
	 */
	public static void showIfLoggedIn(Activity parentActivity) {		
		if (bfgSettings.getBoolean("bfg_toast_enabled", true) == false) {
			return;
		}
		
		if (!bfgRave.sharedInstance().isCurrentAuthenticated() && !bfgRave.sharedInstance().isCurrentPersonalized()) {
			return;
		}
		
		// Only show the toast if the parent view controllers are the same.
		//
		if (parentActivity != bfgManager.getParentViewController()) {
			return;
		}

		synchronized (sTimerLock) {
			NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
			if (sSelfReference != null) {
				notificationCenter.removeObserver(sSelfReference);
			}

			// Keep an instance around to receive the notifications.
			//
			sSelfReference = new WelcomeToast();
			startIdleTimer();
			
			// Listen for state changes to keep the toast to be displayed only to the parent bfgManager
			// view controller.
			//
			notificationCenter.removeObserver(sSelfReference);
			notificationCenter.addObserver(sSelfReference, "notification_activity_resumed", "bfg_activity_resume", null);
			notificationCenter.addObserver(sSelfReference, "notification_activity_paused", "bfg_activity_pause", null);
		}
	}
	
	private static void startIdleTimer() {
		synchronized(sTimerLock) {
			if (sTimer != null) {
				sTimer.cancel();
			}
			sTimer = new Timer();
			sTimer.schedule(new TimerTask() {
				@Override
				public void run() {					
					// The timer has fired, so stop it.
					stopIdleTimer();

					// Only show the toast if the parent view controller is on top.
					//
					if (bfgManager.sharedInstance().getTopMostViewController() == bfgManager.getParentViewController()) {
						WelcomeToastDialog.showToast();
						
						// Deregister from all notifications.
						synchronized (sTimerLock) {
							NSNotificationCenter.defaultCenter().removeObserver(sSelfReference);
							sSelfReference = null;
						}
					}
				}
			}, TIMER_POLL_INTERVAL_MS);
		}		
	}

	private static void stopIdleTimer() {
		synchronized (sTimerLock) {
			if (sTimer != null) {
				sTimer.cancel();
				sTimer = null;
			}			
		}
	}

	public void notification_activity_resumed(NSNotification notification) {
		Activity a = (Activity)notification.getObject();
		if (a == null) {
			a = null;
		}
		if (a == bfgManager.getParentViewController()) {
			startIdleTimer();
		}
		else {
			stopIdleTimer();
		}
	}
	
	public void notification_activity_paused(NSNotification notification) {
		stopIdleTimer();
	}

}

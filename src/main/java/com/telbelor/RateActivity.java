/*
 * Hosts a screen that runs a rating or feedback prompt from the bfg library and then closes
 * itself. onCreate reads a command from the launching intent and subscribes to the library's
 * alert-opened and alert-closed notifications, and onResume uses the command to choose the prompt.
 * Focus changes and the alert-closed notification both lead to finishIfNeeded, which weighs the
 * volatile flags those callbacks set before finishing the activity. The static sRateActivity and
 * IsActive let outside code and posted runnables reach the live instance and see whether it is
 * resumed.
 */
package com.telbelor;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgRating;

public class RateActivity extends FragmentActivity {
    /**
     * True between onResume and onPause, or until finishIfNeeded clears it; finishIfNeeded reads
     * false as stopped.
     */
    public static boolean IsActive = false;
    private static final String TAG = "RateActivity";
    /**
     * Set in onCreate and cleared in onDestroy only when it still points to the instance being
     * destroyed, so an older instance never unsets a newer one.
     */
    private static RateActivity sRateActivity = null;

    private String sCommand = "";
    /**
     * Set by OnStartActivity while an alert is open, it blocks finishing unless a close condition
     * holds; finishIfNeeded resets it on every call, so it covers one check only.
     */
    private boolean bLockFihish = false;

    /**
     * Volatile because notification callbacks and UI-thread runnables share these flags;
     * finishIfNeeded finishes only when bAlertOpened or bAlertClosed is set.
     */
    private volatile boolean bAlertOpened = false;
    private volatile boolean bAlertClosed = false;
    private volatile boolean bRatingEnabled = true;
    private volatile boolean bSurvey = false;
    private volatile boolean bRatingEnabledIfSurvey = true;
    private volatile boolean bHasFocus = false;
    private volatile boolean bAlertClosing = false;

    public static void OnStartActivity() {
        Log.d(TAG, "OnStartActivity");
        if (sRateActivity != null && sRateActivity.bAlertOpened) {
            Log.d(TAG, "OnStartActivity sRateActivity.bLockFihish = " + sRateActivity.bLockFihish);
            sRateActivity.bLockFihish = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        sRateActivity = this;

        try {
            Intent intent = getIntent();
            String message = intent.getStringExtra(ExternalTools.EXTRA_MESSAGE);

            Log.d(TAG, "onCreate message = " + message);

            sCommand = message;

            //Observers:
            NSNotificationCenter.defaultCenter().addObserver(this, "_ratingAlertOpened", "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED", null);
            // Both observers dispatch by a method name given as a string, so _ratingAlertOpened
            // and _ratingAlertClosed must stay public and keep their names.
            NSNotificationCenter.defaultCenter().addObserver(this, "_ratingAlertClosed", "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED", null);
        } catch (final Exception e) {
            Log.e(TAG, " - " + "onCreate:" + (e.getMessage() == null ? "onCreate failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        try {
            super.onStart();
        } catch (final Exception e) {
            Log.e(TAG, " - " + "onStart:" + (e.getMessage() == null ? "onStart failed!" : e.getMessage()));
        }
    }


    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        try {
            super.onResume();

            IsActive = true;

            // Read again on each resume, before any prompt is posted, so finishIfNeeded can
            // compare the rate-button state from before the alert with bRatingEnabled read after
            // it closes.
            bRatingEnabledIfSurvey = bfgRating.sharedInstance().canShowMainMenuRateButton();
            Log.d(TAG, "onResume sCommand = " + sCommand + "; bRatingEnabledIfSurvey = " + bRatingEnabledIfSurvey);

            // Any command other than mainMenuGiveFeedback takes the significant-event path; both
            // calls run on NeActivity's UI thread with sRateActivity as the host.
            if (sCommand.compareTo("mainMenuGiveFeedback") == 0) {
                NeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bfgRating.sharedInstance().mainMenuGiveFeedback(sRateActivity);
                        bSurvey = true;
                    }
                });
            } else {
                NeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "bfgRating.sharedInstance().userDidSignificantEvent call");
                        bfgRating.sharedInstance().userDidSignificantEvent(sRateActivity);
                    }
                });
            }
        } catch (final Exception e) {
            Log.e(TAG, " - " + "onResume:" + (e.getMessage() == null ? "onResume failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        try {

            super.onPause();

            IsActive = false;
        } catch (final Exception e) {
            Log.e(TAG, " - " + "onPause:" + (e.getMessage() == null ? "onPause failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        //Remove observers:
        NSNotificationCenter.defaultCenter().removeObserver(this);

        if (sRateActivity == this) {
            sRateActivity = null;
        }

        try {
            Log.d(TAG, "On destroy - Destroy Activity");
            super.onDestroy();

        } catch (final Exception e) {
            Log.e(TAG, " - " + "onDestroy:" + (e.getMessage() == null ? "onDestroy failed!" : e.getMessage()));
        }

    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        try {
            super.onStop();
        } catch (final Exception e) {
            Log.e(TAG, " - " + "onStop:" + (e.getMessage() == null ? "onStop failed!" : e.getMessage()));
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged hasFocus = " + hasFocus);

        // bHasFocus is updated only after this block, so finishIfNeeded here still sees the old
        // value, which is false when focus is being regained.
        if (hasFocus) {
            Log.d(TAG, "onWindowFocusChanged" + " bRatingEnabled = " + bRatingEnabled + " bSurvey = " + bSurvey);

            // The first regained focus with rating off and no survey only sets bSurvey; the next
            // regained focus goes on to finishIfNeeded.
            if (!bSurvey && !bRatingEnabled) {
                bSurvey = true;
            } else {
                finishIfNeeded();
            }
        }

        bHasFocus = hasFocus;
    }

    public void _ratingAlertOpened(NSNotification notif) {
        Log.d(TAG, "_ratingAlertOpened");

        bAlertOpened = true;
    }

    public void _ratingAlertClosed(NSNotification notif) {
        // Set before finishIfNeeded so its alert-closing branch can fire in this same call, while
        // bAlertClosed is set only afterwards.
        bAlertClosing = true;

        bRatingEnabled = bfgRating.sharedInstance().canShowMainMenuRateButton();
        Log.d(TAG, "_ratingAlertClosed" + " bRatingEnabled = " + bRatingEnabled);

        // With rating disabled nothing finishes here; onWindowFocusChanged handles that case when
        // focus returns.
        if (bRatingEnabled) {
            finishIfNeeded();
        }

        bAlertClosed = true;
    }

    @Override
    public boolean isChangingConfigurations() {

        boolean changingConfig = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            changingConfig = super.isChangingConfigurations();
        } else {
            final int changingConfigurations = getChangingConfigurations();
            changingConfig = changingConfigurations != 0;
        }

        return changingConfig;
    }

    private void finishIfNeeded() {
        Log.d(TAG, "finishIfNeeded bAlertOpened = " + bAlertOpened + "; bAlertClosed = " + bAlertClosed);

        final boolean bStopped = !IsActive;

        Log.d(TAG, "finishIfNeeded bStopped = " + bStopped + "; bLockFihish = " + bLockFihish);
        Log.d(TAG, "finishIfNeeded bRatingEnabled = " + bRatingEnabled + "; bRatingEnabledIfSurvey = " + bRatingEnabledIfSurvey + "; bHasFocus = " + bHasFocus);

        boolean bCloseIfNeeded = false;

        // First close case: stopped, unfocused and without a rate button before the alert, or
        // without a rate button both before and after it.
        if ((bStopped && !bHasFocus && !bRatingEnabledIfSurvey) || ((!bRatingEnabled) && !bRatingEnabledIfSurvey)) {
            bCloseIfNeeded = true;
        }

        // Second close case: the alert has closed after the button was lost, or the alert is
        // closing while the button is still available.
        if (!bCloseIfNeeded && (bAlertClosed && !bRatingEnabled && bRatingEnabledIfSurvey) || (bAlertClosing && bRatingEnabled)) {
            bCloseIfNeeded = true;
        }

        Log.d(TAG, "finishIfNeeded bCloseIfNeeded = " + bCloseIfNeeded);

        // Worked case: resumed, with the alert opened and now closing and rating still enabled,
        // bCloseIfNeeded is true, bStopped false and bAlertOpened true, so the activity finishes
        // even with bLockFihish set.
        if (((bCloseIfNeeded) || (!bLockFihish)) && (bStopped != true) && ((bAlertOpened) || (bAlertClosed))) {
            Log.d(TAG, "finishIfNeeded start... ");

            // Clearing these and IsActive makes bStopped true on any later call, so the guard
            // above fails and finish is not posted again.
            bAlertOpened = false;
            bAlertClosed = false;
            IsActive = false;

            sRateActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        bLockFihish = false;
    }
}

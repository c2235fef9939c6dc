/*
 * Serves as the launch screen that brings up the bfg library and then hands control to NeActivity.
 * onCreate shows a full-screen splash dialog and a progress indicator, initialises the library,
 * and subscribes public handler methods by name to its promo, branding and push notifications.
 * onStart checks the storage permissions on API 23 and above. The grant state, the API level and
 * the bFirstStarted and bFolding flags then decide whether the cold-start, warm-start or
 * permission-result path shows NeActivity. A refused permission leads to a dialog whose click
 * comes back through execute, which finishes the activity and ends the process.
 */
package com.telbelor;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgLocalNotificationManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerPauseResumeDelegate;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkListener;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkTracker;
import com.telvator.hauntedsilentwatersgoog.R;

import java.util.Arrays;
import java.util.List;

public class StartActivity extends bfgActivity implements AlertDialogBuilder.IClickHandler, bfgDeferredDeepLinkListener
{

    /**
     * Static reference to the latest instance; dialogs and permission calls use it as their
     * context.
     */
    public static StartActivity sStartActivity;
    private static final String TAG = "StartActivity";
    private bfgManagerPauseResumeDelegate pauseResumeDelegate;

    private boolean bPermissionGranted = false;
    private int sdkInt = 0;
    /**
     * Set once the cold-start notification has been handled; _handleWarmStart requires it.
     */
    private boolean bFirstStarted = false;
    /**
     * Set in each onStop to whether permission was still missing at that moment; _handleWarmStart
     * acts only when it is true.
     */
    private boolean bFolding = false;
    /**
     * Set in onDestroy and polled by the exit loop in execute, hence volatile for reads from that
     * runnable.
     */
    private volatile boolean _bDestroyed = false;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 198;


    static
    {
        // Loaded when the class is initialised, before any instance exists.
        System.loadLibrary("bfgCrypto");

    }

    // Array with SKU's for consumable in-app products
    private static List<String> _consumable_skus = Arrays.asList(
    );

    // Array with SKU's for non consumable in-app products
    private static List<String> _nonconsumable_skus = Arrays.asList(
            "ceunlock"
    );

    private static Progressor progressor = null;
    private static Dialog m_Splash = null;


    public static void splashHide()
    {
        // Dismisses the dialog created by the most recent onCreate; onStop calls it.
        m_Splash.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {



        super.onCreate(savedInstanceState);

        // Assigned early because the progress indicator and the permission calls pass
        // sStartActivity.
        sStartActivity = this;

        //--------- START: SPLASH

        //Create the layout and show the splash screen:
        m_Splash = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        m_Splash.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_Splash.setContentView(R.layout.main_layout);

        // onCreate already runs on the UI thread, so runOnUiThread executes this at once rather
        // than queuing it.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_Splash.show();
            }
        });

        //--------- END: SPLASH

        Log.d(TAG, "onCreate");

        try {

            // initialize progressor
            progressor = new Progressor(sStartActivity, "StartActivity", Progressor.PROGRESS_DIALOG);
            progressor.showLoading();

            // Initialisation is called first; the calls below share its try block, so an exception
            // here skips all of them and is only logged.
            bfgManager.initializeWithActivity(this, savedInstanceState); // BIG FISH GAMES SDK Initialization!

            bfgManager.activityCreated(this);
            bfgRave.sharedInstance().setDelegate(new mybfgRaveDelegate());

            // add deep link listener
            bfgDeferredDeepLinkTracker.getInstance().setDeferredDeepLinkListener(this);

            // Observers:
            NSNotificationCenter.defaultCenter().addObserver(this, "_handleColdStart", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
            // Each observer names a public method of this class as a string, so those methods must
            // keep their names and their single NSNotification parameter.
            NSNotificationCenter.defaultCenter().addObserver(this, "_handleWarmStart", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "_handleMainMenu", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "handlePushNotificationPayload", "BFG_OPENED_VIA_PUSH", null);
            // For push notifications:
            bfgLocalNotificationManager.sharedInstance().cancelNotification(0L);
            // Reads false when the setting is absent, so push registration runs unless
            // first_launch has been stored as true.
            if(!bfgSettings.getBoolean("first_launch", false))
            {
                bfgPushManager.registerForPushNotifications();
            }

            // The delegate only logs both events and changes no game state.
            pauseResumeDelegate = new bfgManagerPauseResumeDelegate() {
                @Override
                public void bfgManagerShouldPauseGame() {
                    Log.d(TAG, "bfgManagerShouldPauseGame: paused");
                }

                @Override
                public void bfgManagerShouldResumeGame() {
                    Log.d(TAG, "bfgManagerShouldPauseGame: resumed");
                }
            };
            bfgManager.addPauseResumeDelegate(pauseResumeDelegate);
        }
        catch(final Exception e)
        {
            Log.e("NE", "StartActivity - " + "onCreate:" + (e.getMessage() == null ? "onCreate failed!" : e.getMessage()));
        }

    }

    public void handlePushNotificationPayload(NSNotification notif) {
        // The notification object is cast to Bundle; a null payload is ignored.
        Bundle payload = (Bundle) notif.getObject();
        if (payload != null) {
            bfgLog.d(this.getLocalClassName(), "Payload received from push notification: " + payload.toString());
        }
    }

    @Override
    protected void onStart()
    {
        Log.d(TAG, "onStart");
        try
        {
            super.onStart();

            String packageName = this.getPackageName();
            // Saved for _handleColdStart and _handleWarmStart, which branch on API level 23.
            sdkInt = Build.VERSION.SDK_INT;
            Log.d(TAG, "packageName = " + packageName + "; sdkInt = " + sdkInt);

            // Below 23 the platform grants these permissions at install, so no check runs and
            // bPermissionGranted stays false; the handlers test sdkInt instead.
            if (sdkInt >= 23)
            {
                String sReadPermission = "android.permission.READ_EXTERNAL_STORAGE";
                String sWritePermission = "android.permission.WRITE_EXTERNAL_STORAGE";

                if (ContextCompat.checkSelfPermission(sStartActivity, sReadPermission) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(sStartActivity, sWritePermission) == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d(TAG, "= PackageManager.PERMISSION_GRANTED");
                    bPermissionGranted = true;
                }
                else
                {
                    Log.d(TAG, "!= PackageManager.PERMISSION_GRANTED");
                    // Asks for both permissions under one request code; the answer arrives later
                    // in onRequestPermissionsResult, not here.
                    ActivityCompat.requestPermissions(sStartActivity, new String[]{sReadPermission, sWritePermission}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            }
        }
        catch(final Exception e)
        {
            Log.e("NE", "StartActivity - " + "onStart:" + (e.getMessage() == null ? "onStart failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume");

        try {
            super.onResume();
        } catch (final Exception e) {
            Log.e("NE", "StartActivity - " + "onResume:" + (e.getMessage() == null ? "onResume failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "onPause");

        try {
            super.onPause();
        } catch (final Exception e) {
            Log.e("NE", "StartActivity - " + "onPause:" + (e.getMessage() == null ? "onPause failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy");

        //Remove observers:
        try {
            Log.d(TAG, "On destroy - Remove observers");

            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
            if(nc != null)
                nc.removeObserver(this);

        } catch (final Exception e) {
            Log.e("NE", "StartActivity - " + "onDestroy:" + (e.getMessage() == null ? "onDestroy failed!" : e.getMessage()));

        }

        try {

            Log.d(TAG, "onDestroy - Destroy Activity");

            // Set before super.onDestroy, so the loop in execute can stop waiting even if super
            // throws.
            _bDestroyed = true;

            super.onDestroy();
        } catch (final Exception e) {
            Log.e("NE", "StartActivity - " + "onDestroy:" + (e.getMessage() == null ? "onDestroy failed!" : e.getMessage()));
        }


    }

    @Override
    protected void onStop()
    {
        Log.d(TAG, "onStop");
        try {

            // Records whether the activity left the foreground while permission was still missing;
            // _handleWarmStart reads it later.
            bFolding = !bPermissionGranted;

            // The progress indicator and splash from onCreate are dismissed once the activity is
            // no longer visible.
            if(progressor != null)
                progressor.hideLoading();

            splashHide();

            super.onStop();
        } catch (final Exception e) {
            Log.e("NE", "StartActivity - " + "onStop:" + (e.getMessage() == null ? "onStop failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d(TAG, "onNewIntent");
        try {

            super.onNewIntent(intent);


            // Passes the new intent's extras to the push manager, then, when NeActivity already
            // has an instance, brings it back to the front.
            bfgPushManager.reportPush(this, intent.getExtras());

            if(NeActivity.getInstance() != null)
            {
                Intent nei = new Intent(this, NeActivity.class);
                // REORDER_TO_FRONT moves an existing NeActivity to the top of the task, and
                // startActivityIfNeeded with request code 0 launches it only when it is not
                // already on top.
                nei.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityIfNeeded(nei, 0);
            }

        } catch (final Exception e) {
            Log.e("NE", "StartActivity - " + "onNewIntent: " + (e.getMessage() == null ? "onNewIntent failed!" : e.getMessage()));

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        boolean bShowRationale = false;
        Log.i(TAG, "onRequestPermissionsResult: requestCode = " + requestCode);

        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
            {
                Log.i(TAG, "onRequestPermissionsResult: grantResults.length = " + grantResults.length);

                // An empty result array means the request was interrupted; nothing is shown then.
                if (grantResults.length > 0)
                {
                    Log.i(TAG, "onRequestPermissionsResult: grantResults[0] = " + grantResults[0]);

                    // Only the first result, the read permission in the array built in onStart, is
                    // checked; granting it shows NeActivity.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        bPermissionGranted = true;

                        bfgManager.sharedInstance().showView(NeActivity.class);
                    }
                    else
                    {
                        Log.d(TAG, "onRequestPermissionsResult: call AlertDialogBuilder.showFailedDialog");

                        // False after the user has chosen not to be asked again, so that branch
                        // adds the instruction to allow the permission in the application manager.
                        bShowRationale = shouldShowRequestPermissionRationale(permissions[0]);

                        if (bShowRationale)
                        {
                            // Both dialogs take this activity as their click handler, so their
                            // click calls execute.
                            AlertDialogBuilder.showFailedDialog(sStartActivity, bfgUtils.getStringFromRes("permlab_denied_extStorage"),
                                    bfgUtils.getStringFromRes("permdesc_denied_extStorage"), "OK", sStartActivity);

                        }
                        else
                        {
                            AlertDialogBuilder.showFailedDialog(sStartActivity, bfgUtils.getStringFromRes("permlab_denied_extStorage"),
                                    bfgUtils.getStringFromRes("permdesc_denied_extStorage") + " Go to the Application Manager and allow the permission for this game",
                                    "OK", sStartActivity);
                        }
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void execute(int reason)
    {
        Log.d(TAG, "execute: reason = " + reason);

        // Only reason 0 is acted on; any other reason leaves the activity running.
        if(reason ==0)
        {
            // finish is requested first so onDestroy can run and set _bDestroyed before the
            // process is killed.
            sStartActivity.finish();

            bfgManager.getParentViewController().runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    Log.d(TAG, "execute::runOnUiThread sStartActivity._bDestroyed = " + sStartActivity._bDestroyed);

                    int count = 0;

                    try
                    {
                        // wait up to about a second for onDestroy before killing the process
                        while (!_bDestroyed)
                        {
                            // Worked count: each pass sleeps 100 ms and increments count, breaking
                            // when count reaches 10, so the wait lasts at most about 1000 ms
                            // before the kill.
                            Thread.sleep(100);

                            ++count;

                            if (count > 9)
                                break;
                        }

                        Log.d(TAG, "execute::runOnUiThread call exit sStartActivity._bDestroyed = " + sStartActivity._bDestroyed);
                        // The process is killed whether or not onDestroy was seen, and also when
                        // the sleep is interrupted.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);                //exit

                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);                //exit
                    }
                }
            });
        }
    }

    public void _handleColdStart(NSNotification notif)
    {
        Log.i(TAG, "_handleColdStart");

        try {

            // With permission granted or below API 23, NeActivity is shown once the library is
            // ready; otherwise onRequestPermissionsResult or _handleWarmStart can show it later.
            if (bPermissionGranted || (sdkInt  < 23))
            {
                // The no-argument Handler binds to the calling thread's Looper, so the retries run
                // on the thread that delivered this notification.
                final android.os.Handler handler = new android.os.Handler();

                final Runnable r = new Runnable() {
                    public void run() {
                        // Polls every 250 ms until both Rave and the manager report initialised,
                        // with no limit on retries.
                        if (bfgRave.sharedInstance().isRaveInitialized() && bfgManager.isInitialized()) {
                            Log.i(TAG, "Rave init:" + bfgRave.sharedInstance().isRaveInitialized());

                            bfgManager.postRunnable(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            bfgManager.sharedInstance().showView(NeActivity.class);
                                        }
                                    }
                            );

                        } else {
                            Log.i(TAG, "Rave init:" + bfgRave.sharedInstance().isRaveInitialized() + " pre:" + bfgManager.isInitialized());
                            handler.postDelayed(this, 250);
                        }
                    }
                };

                r.run();
            }

            // Set even when the view was not shown, so a later warm start can show it once
            // permission exists.
            bFirstStarted = true;
        }
        catch(final Exception e)
        {
            Log.e("NE", "StartActivity - " + "_handleColdStart:" + (e.getMessage() == null ? "_handleColdStart failed!" : e.getMessage()));
        }
    }

    public void _handleWarmStart(NSNotification notif)
    {
        Log.i(TAG, "_handleWarmStart bFirstStarted = " + bFirstStarted + "; bPermissionGranted = " + bPermissionGranted + "; sdkInt = " + sdkInt + "; bFolding = " + bFolding);

        try {

            // Worked case on API 23: a cold start without permission sets bFirstStarted, and
            // leaving the app sets bFolding; if onStart's recheck has set bPermissionGranted by
            // the time the resume notification arrives, NeActivity is shown here.
            if(bFolding)
            {
                if(       bFirstStarted
                        &&  bPermissionGranted
                        && (sdkInt  >= 23)
                        )
                    bfgManager.sharedInstance().showView(NeActivity.class);
            }
        }
        catch(final Exception e) {
            Log.e("NE", "StartActivity - " + "_handleWarmStart:" + (e.getMessage() == null ? "_handleWarmStart failed!" : e.getMessage()));
        }
    }

    public void _handleMainMenu(NSNotification notif)
    {
        Log.d(TAG, "_handleMainMenu");
        // Navigation to the main menu is left entirely to Callback.
        Callback.goToMainMenu();
    }

    public void _handleBrandingComplete(NSNotification notif)
    {
        Log.d(TAG, "_handleBrandingComplete");
        try {

            // Shows NeActivity without checking permission or API level.
            bfgManager.sharedInstance().showView(NeActivity.class);
        }
        catch(final Exception e) {
            Log.e("NE", "StartActivity - " + "_handleBrandingComplete:" + (e.getMessage() == null ? "_handleBrandingComplete failed!" : e.getMessage()));
        }
    }

    @Override
    public boolean isChangingConfigurations()
    {
        boolean changingConfig = false;

        // Below Honeycomb any nonzero changing-configurations mask counts as a configuration
        // change.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            changingConfig = super.isChangingConfigurations();
        }
        else
        {
            final int changingConfigurations = getChangingConfigurations();
            changingConfig = changingConfigurations != 0;
        }

        return changingConfig;
    }

    @Override
    public void didReceiveDeferredDeepLink(String deepLinkUrl, String error, int provider, long timeSinceLaunchInMillis) {
        String providerString = "Unknown";
        // Provider ids other than the three listed keep the label Unknown.
        switch (provider) {
            case bfgReporting.BFG_REPORTING_TRACKER_ID_TUNE:
                providerString = "Tune";
                break;
            case bfgReporting.BFG_REPORTING_TRACKER_ID_BIG_FISH:
                providerString = "Big Fish";
                break;
            case bfgReporting.BFG_REPORTING_TRACKER_ID_ALL:
                providerString = "All";
                break;
        }
        // A non-empty URL is logged in preference to the error, and with both empty nothing is
        // logged.
        if (!TextUtils.isEmpty(deepLinkUrl)) {
            bfgLog.d(this.getLocalClassName(), "Received Deferred Deep link: " + deepLinkUrl + " from provider: " + providerString + ", time in millis since provider launch: " + timeSinceLaunchInMillis);
        } else if (!TextUtils.isEmpty(error)) {
            bfgLog.d(this.getLocalClassName(), "Deferred Deep link retrieve error: " + error + " from provider: " + providerString + ", time in millis since provider launch: " + timeSinceLaunchInMillis);
        }
    }
}

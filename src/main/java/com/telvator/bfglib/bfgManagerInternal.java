/*
 * Drives the library's app-wide lifecycle: each activity callback records that activity's state in
 * mNewActivityTable, and from that table the class decides when the whole app comes to the
 * foreground or goes to the background. Those transitions become bfg_app_resume and bfg_app_pause
 * notifications, which setup subscribes back to and which start and end sessions, rotate
 * play-session ids, fetch startup settings, report analytics and decide whether the promo
 * dashboard is shown. A small purchase state machine, fed by purchase notifications, keeps a store
 * checkout from counting as leaving the app. setup must run before the lifecycle hooks, since it
 * creates the event handler, the notification center and the observers. The class also routes
 * URLs, opens the in-app browser and dialogs, and keeps per-activity broadcast receivers plus a
 * reference-counted download database.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.RaveSceneViewManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telvator.bfglib.bfgAuthFlow.WelcomeToast;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenter;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseInternal;
import com.telvator.bfglib.bfgpurchase.bfgVerificationAmazon;
import com.telvator.bfglib.bfgpurchase.bfgVerificationGoogle;
import com.telvator.bfglib.bfgreporting.bfgCrashlytics;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.bfgreporting.bfgKTCustomEventManager;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgreporting.bfgReportingInternal;
import com.telvator.bfglib.bfgreporting.bfgUAReporting;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgThirdPartySDKUtils;
import com.telvator.bfglib.bfgutils.bfgUrlUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgwebview.bfgCacheWebViewClient;
import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.upsight.android.analytics.internal.DispatcherService;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/** Manages the bfgrapper lib. */
public class bfgManagerInternal extends bfgManager
{
    /**
     * Minimum gap, in seconds, between two automatic dashboard displays when the dashboard_timeout
     * setting is absent; 3600 seconds is one hour. showGdnDashboard compares it with the seconds
     * elapsed since dashboard_last_shown_dtm.
     */
    private static final int    BFGPROMODASHBOARD_TIMEOUT_SECS = 3600;

    /**
     * Two-letter codes produced by currentUITypeAsString, one per UI type; the ads code is
     * returned for any type value other than the three integer constants below.
     */
    public static final String BFGDASH_UI_TYPE_NONE_STRING = "no";
    public static final String BFGDASH_UI_TYPE_DASHFULL_STRING = "fs";
    public static final String BFGDASH_UI_TYPE_DASHWIN_STRING = "pm";
    public static final String BFGDASH_UI_TYPE_ADS_STRING = "ad";

    /**
     * Values returned by currentUIType: a resumed dashboard activity reports WIN or FULL depending
     * on mWindowed, otherwise NONE.
     */
    public static final int BFGDASH_UI_TYPE_NONE = 0;
    public static final int BFGDASH_UI_TYPE_DASHFULL = 1;
    public static final int BFGDASH_UI_TYPE_DASHWIN = 2;

    /**
     * Purchase states held in mPurchaseState. A purchase-started notification sets IN_PROGRESS,
     * any purchase end notification moves a non-NONE state to COMPLETED, and the next resume or
     * resign returns COMPLETED to NONE. While IN_PROGRESS no app pause is posted, and while
     * IN_PROGRESS or COMPLETED no app resume is posted.
     */
    public static final int BFG_IAP_STATE_NONE = 0;
    public static final int BFG_IAP_STATE_IN_PROGRESS = 1;
    public static final int BFG_IAP_STATE_COMPLETED = 2;

    /**
     * Resource keys, not display text: selectMoreGamesDisplay passes them to
     * bfgUtils.getStringFromRes for the dialog message and its two buttons.
     */
    public static final String BFGMANAGER_MOREGAMES_MESSAGE = "download_bfg_app_strategy_guide_message";
    public static final String BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE = "download";
    public static final String BFGMANAGER_MOREGAMES_CANCEL_MESSAGE = "cancel";

    public static final String DEBUG = "debug";

    // Whether to display information about activity tracking
    private static final boolean SHOW_ACTIVITY_TRACKING = false;

    /**
     * Log tag used by every bfgLog call in this class.
     */
    private static final String TAG = "bfgManager";

    /**
     * Set from the opened_from_push extra each time sessionStart reads a launch intent, and
     * cleared when the intent has no usable extras; static so isFromBFPush works without an
     * instance.
     */
    private static boolean sFromBFPush = false;
    /**
     * The intent whose push or deep-link data has already been counted; compared by reference, so
     * only the very same Intent object is ignored on later resumes, and a null intent never
     * matches.
     */
    private static Intent sIgnorePushDeepLinkForIntent = null;
    /**
     * When true, an app resign only clears mActivityStateResumed without posting bfg_app_pause,
     * and the following app resume clears this flag and sets mActivityStateResumed again without
     * posting bfg_app_resume, so leaving to such an activity and coming back neither ends nor
     * starts a session.
     */
    private static boolean sIsShowingNonBfgActivity = false;

    /**
     * True from app resume until app resign; _resume only attempts an app-level resume while it is
     * false, and _stop only attempts a resign while it is true.
     */
    boolean                     mActivityStateResumed;
    boolean                     mInitialized;          // true once setup has run
    /**
     * Set in setup and cleared only by sendContinueMessage, so the first
     * notification_application_resumed still sees a cold start up to its dashboard decision.
     */
    boolean                     mIsColdStarting;       // Whether we are currently starting up cold
    /**
     * Reference count for mDownloadDb: openDownloadDatabase opens the database only on the 0 to 1
     * step and closeDownloadDatabase closes it only on the 1 to 0 step, so one instance is shared
     * by all resumed activities.
     */
    private int                 mDownloadDbOpenCount = 0;
    /**
     * Created in setup on the calling thread's looper; _post and _postDelayed queue onto it, so
     * they need setup to have run first.
     */
    private Handler             mEventHandler;
    protected boolean           mDisplayBranding;
    /**
     * Number of sessionStart calls since setup; zero marks the first session, which is classified
     * as launch.
     */
    private int                 mSessionCount;
    /**
     * Play session identifier, a random UUID replaced only by startNewPlaySession; it outlives
     * short trips to the background, unlike the session_id setting that sessionStart replaces on
     * every app resume.
     */
    public String               playSessionId;
    /**
     * Reset to FAS by sessionStart and by failed navigateToURL calls; set to gamefinder when the
     * more-games flow runs.
     */
    public String               sessionEndEvent;
    /**
     * One of deep_link, push_notification, local_notification, launch or resume, chosen by
     * sessionStart; null until the first session starts.
     */
    public String               sessionStartType;
    private boolean             mWindowed;
    /**
     * Preferred language captured on the first app resume; warm resumes compare against it to
     * decide whether startup settings must be fetched again.
     */
    private CharSequence        mDisplayLanguage;
    private bfgDownloadDb       mDownloadDb;
    private int                 mPurchaseState;
    /**
     * Keeps notification_bfgudid_updated from sending more than one session start event per
     * session; sessionEnd clears it.
     */
    private boolean             mSessionStartEventAlreadySent;
    /**
     * Identifier read from the id field of the push payload's tracking JSON in sessionStart; it
     * keeps its last value when a later payload is missing or invalid.
     */
    private String              mPushId;
    /**
     * Set by sendContinueMessage when the root activity is not the dashboard itself; preLoadGDN
     * clears it, and notification_bfgudid_updated runs the preload while it is still set.
     */
    private boolean             mShouldPreloadWebGDN;
    /**
     * Receivers keyed by activity.toString(), so each activity instance holds at most one download
     * receiver and one user-present receiver.
     */
    private HashMap<String, DownloadReceiver>               mDownloadReceiverByActivity = new HashMap<String, DownloadReceiver>();
    private HashMap<String, bfgUserPresentReceiver>         mBfgUserPresentByActivity = new HashMap<String, bfgUserPresentReceiver>();

    /**
     * Hidden WebView that loads the dashboard page ahead of time; preLoadGDN creates it and
     * notification_application_resigned destroys it.
     */
    private static WebView sGdnLoader = null;

    /**
     * Adds the activity to the state table as CREATE; createNew true lets a first-time activity
     * in.
     */
    void _activityCreated(Activity activity)
    {
        updateActivityStatus(activity, BFG_ACTIVITY_STATE_CREATE, true);
    }

    /**
     * Records the START state, also for activities not yet in the table.
     */
    public void _start(Activity activity)
    {
        // Enable the Upsight dispatcher service when third-party SDKs can't initialize Upsight.
        if(!bfgThirdPartySDKUtils.canInitializeUpsight(activity))
        {
            // attemptToResignApplication removes the same component under the same test, so the
            // dispatcher is enabled only while the app is in use.
            bfgAppUtils.enableComponentInManifest(activity, new ComponentName(activity, DispatcherService.class));
        }

        updateActivityStatus(activity, BFG_ACTIVITY_STATE_START, true);

    }

    /**
     * Opens the URI with an ACTION_VIEW intent from the root activity. Throws
     * ActivityNotFoundException when no installed app handles the URI, which navigateToURL catches
     * to try a retail-link fallback.
     */
    public void _startActivityWithDataUri(Uri uri) throws android.content.ActivityNotFoundException {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(uri);
        getParentViewController().startActivity(myIntent);
    }

    void _activityStarted(String activityName)
    {
    }

    /**
     * Per-activity resume hook. The download receiver and database are set up before
     * checkDownloads so pending download results are read at once, and the RESUME state is
     * recorded before the app-level resume so currentUIType and getTopMostViewController already
     * see this activity while the resume notifications run.
     */
    void _resume(Activity activity)
    {
        //check if Rave's scene activity
        if( activity instanceof bfgActivity &&
                ((bfgActivity) activity).raveScenesEnabled() &&
                MidaLor.getManager().getSceneViewManager().getState() == RaveSceneViewManager.ViewManagerState.STOPPED) {
            // Scenes are restarted only when the scene manager reports STOPPED; _pause stops them
            // for every scene-enabled activity.
            MidaLor.onStart(activity);
        }

        registerDownloadReceiver(activity);
        openDownloadDatabase(getParentViewController());
        checkDownloads();
        updateActivityStatus(activity, BFG_ACTIVITY_STATE_RESUME, true);

        // Only the first activity resume after the app went to the background, or the very first
        // one, does app-level work; switching between activities in the foreground leaves
        // mActivityStateResumed true and skips this block.
        if (mActivityStateResumed == false)
        {
            Activity parentViewController = getParentViewController();
            KeyguardManager keyguardManager = (KeyguardManager)getBaseContext().getSystemService(Context.KEYGUARD_SERVICE);
            // With the screen locked the resume is deferred: a user-present receiver is attached
            // to the root activity and the method returns before the placement and activity
            // notifications, leaving mActivityStateResumed false so a later _resume retries.
            if(keyguardManager.inKeyguardRestrictedInputMode()) {
                if(!isUserPresentReceiverRegistered(parentViewController)) {
                    registerUserPresentReceiver(parentViewController);
                    bfgLog.debug(TAG, "ACTIVITY! - Keyguard Unlocked, Broadcast Receiver registered " + activity.toString());
                }
                bfgLog.debug(TAG, "ACTIVITY! - Keyguard is locked! " + activity.toString());
                return;
            }

            // Once the device is unlocked the user-present receiver is no longer needed.
            if(isUserPresentReceiverRegistered(parentViewController)) {
                unregisterUserPresentReceiver(parentViewController);
            }

            attemptToResumeApplication(activity);
            bfgLog.debug(TAG, "ACTIVITY! - BFG_NOTIFICATION_APP_RESUME Sent " + activity.toString());
        }

        // Placements are resumed only for the root activity, but paused for every activity in
        // _pause.
        if(isParentViewController(activity)) {
            bfgPlacementsInternal.onResume(activity);
        }

        // Activity-level notification, posted for every activity resume whether or not the app
        // itself resumed.
        NSNotification notification = NSNotification.notificationWithName("bfg_activity_resume", activity);
        NSNotificationCenter.dispatchNotification(notification);
    }

    /**
     * Mirrors _resume: the receiver is unregistered and the database count lowered to balance the
     * open in _resume. createNew false keeps an activity that is no longer tracked from being
     * added back as PAUSE.
     */
    void _pause(Activity activity)
    {
        bfgLog.debug(TAG, "ACTIVITY! - Pause activity called " + simpleObjectId(activity));
        _hideSoftKeyboard(activity);

        unregisterDownloadReceiver(activity);
        closeDownloadDatabase();

        // The user-present receiver lives on the root activity, not on the pausing one, so any
        // activity pause drops a pending keyguard wait.
        Activity parentViewController = getParentViewController();
        if(isUserPresentReceiverRegistered(parentViewController)) {
            unregisterUserPresentReceiver(parentViewController);
        }

        updateActivityStatus(activity, BFG_ACTIVITY_STATE_PAUSE, false);
        bfgPlacementsInternal.onPause(activity);

        if( activity instanceof bfgActivity &&
            ((bfgActivity) activity).raveScenesEnabled()) {
            MidaLor.onStop(activity);
        }

        NSNotification notification = NSNotification.notificationWithName("bfg_activity_pause", activity);
        NSNotificationCenter.dispatchNotification(notification);
    }

    /**
     * Per-activity stop hook; resigns the app when this stop leaves no tracked activity started,
     * created, resumed or paused.
     */
    @SuppressLint("NewApi")
    void _stop(Activity activity)
    {
        bfgLog.debug(TAG, "ACTIVITY! - Stop activity called " + simpleObjectId(activity));

        _hideSoftKeyboard(activity);

        updateActivityStatus(activity, BFG_ACTIVITY_STATE_STOP, false);

        // Requiring mActivityStateResumed keeps the app from resigning twice, or resigning when it
        // never resumed.
        if (allActivitiesStopped() && mActivityStateResumed)
        {
            // Skipping here means a rotation posts no bfg_app_pause, so no session end and new
            // session happen across it.
            if (activity.isChangingConfigurations())
            {
                // Device is just changing orientation, so don't do anything here,
                // just wait for _resume
            }
            else
            {
                attemptToResignApplication();
            }
        }
    }

    void _activityFinished(String activityName)
    {
    }
	
    /**
     * Forgets the activity in both tables: the state table by reference and the keyboard table by
     * hashCode, the same key disableAutoKeyboardClosing uses.
     */
    void _activityFinished(Activity activity)
    {
        mNewActivityTable.remove(activity);

        mNoKeyboardClosingActivityTable.remove(activity.hashCode());
    }

    public static boolean isFromBFPush()
    {
        return sFromBFPush;
    }

    public static void setFromBFPush(boolean fromBFPushFlag)
    {
        sFromBFPush = fromBFPushFlag;
    }

    /**
     * Marks this intent's push or deep-link data as consumed so sessionStart does not count it
     * again.
     */
    protected static void ignorePushDataOnResume(Intent intent) {
        sIgnorePushDeepLinkForIntent = intent;
    }

    /**
     * True only for a non-null intent that is the same object as the one last marked; an equal but
     * distinct Intent is not ignored.
     */
    protected static boolean shouldIgnorePushDataOnResume(Intent intent) {
        return intent != null && intent == sIgnorePushDeepLinkForIntent;
    }

    @Override
    public void setSessionEndEvent(String strValue)
    {
        sessionEndEvent = strValue;
    }

    /**
     * One-time initialization, run before the lifecycle hooks. Order matters: the notification
     * center exists before observers are added, bfgSettings is initialized before
     * getSettingsFilename reads and updates app_version and the file is loaded, and the purchase
     * module is initialized with the app_store setting before the Google-billing check below.
     */
    protected void setup(Bundle savedInstanceState)
    {
        // Crash reporting is started first, ahead of every other subsystem.
        Fabric.with(getBaseContext(), new Crashlytics());

        bfgLog.d(TAG, "BFG SDK - Initialization starting.");

        NSNotificationCenter.initialize();

        // Handler bound to the looper of the thread running setup, used by _post and _postDelayed.
        mEventHandler = new Handler();
        
        mActivityStateResumed = false;

        // Both tables start empty on every setup call.
        mNewActivityTable.clear();
        mNoKeyboardClosingActivityTable.clear();

        // Cold start lasts until the first sendContinueMessage; mSessionCount at zero makes the
        // first session a launch.
        mIsColdStarting = true;
        mSessionCount = 0;

        // The second argument names a public method of this class that receives the notification;
        // renaming one of these methods needs the matching string changed.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resigned", "bfg_app_pause", null);

        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);
        // Verification start, success, failure, restore and revoke all end a purchase for state
        // purposes; notification_purchase_ended only changes a state that is not NONE.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_VERIFICATION_STARTED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_REVOKED", null);

        // UDID updates trigger the session start event and the deferred dashboard preload.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);

        bfgUtils.initialize();

        bfgSettings.initialize();

        // Starts bfgKTCustomEventManager as a service on the base context.
        Context context = bfgManager.getBaseContext();
        Intent intent = new Intent(context, bfgKTCustomEventManager.class);
        context.startService(intent);

        // getSettingsFilename picks the first-launch or upgrade settings file and may update the
        // stored app_version before loading.
        String sSettingsFilename = getSettingsFilename();
        bfgSettings.loadSettingsFromFile(sSettingsFilename);

        bfgRave.sharedInstance();
        bfgTimeManager.initialize();

        String sAppStoreName = bfgSettings.getString("app_store", "google");

        bfgSettings.getBoolean("purchaseDebugMode", false);

        bfgPurchaseInternal.initialize(sAppStoreName);

        // mInitialized is set once settings and purchases are ready, before the reporting,
        // notification and push subsystems start.
        mInitialized = true;

        bfgLocalNotificationManager.initializeWithContext(bfgManager.getWorkingContext());

        bfgRating.initialize();

        bfgReporting.initialize();

        bfgNotificationUI.initialize();

        bfgKontagent.initialize();
        bfgHasOffers.initialize();

        bfgPushManager.initialize();

        bfgGameTokenManager.initialize();
        bfgPlacementsInternal.initialize();


        bfgCrashlytics.initialize();

        mPurchaseState = BFG_IAP_STATE_NONE;

        // On a cold start with Google billing, fetch the store key now or once the network comes back
        if (bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle)
        {
            if (isColdStarting())
            {
                // checkForInternetConnection(false) only logs the general no-connection message
                // when offline; it shows no dialog.
                if (checkForInternetConnection(false))
                {
                    bfgUtils.getAndroidStoreKey();
                }
                else
                {
                    // Register for notification here, we will get called back if internet comes online
                    NSNotificationCenter.defaultCenter().addObserver(this,
                            "notification_network_changed", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
                }
            }
        }

        // Reports any push data carried by the intent that launched the root activity; extras may
        // be null when the intent had none.
        Activity parentViewController = getParentViewController();
        if (parentViewController != null)
        {
            Intent parentIntent = parentViewController.getIntent();
            if (parentIntent != null)
            {
                Bundle extras = parentIntent.getExtras();
                bfgPushManager.reportPush(parentViewController, extras);
            }
        }

        bfgLog.d(TAG, "BFG SDK - Initialization complete.");

        // Notification channels are built last, after the SDK logs itself as initialized.
        bfgNotification.buildNotificationChannels(context);
    }

    /**
     * Seconds that must pass between automatic dashboard displays, from the dashboard_timeout
     * setting or one hour by default.
     */
    private int getDashTimeout()
    {
        return bfgSettings.getInteger("dashboard_timeout", BFGPROMODASHBOARD_TIMEOUT_SECS);
    }

    /**
     * Entering IN_PROGRESS makes attemptToResignApplication ignore the store UI sending the app to
     * the background.
     */
    public void notification_purchase_started(NSNotification notification)
    {
        bfgLog.debug(TAG, "bfgManager notification_purchase_started");
        mPurchaseState = BFG_IAP_STATE_IN_PROGRESS;
    }

    public void notification_purchase_ended(NSNotification notification)
    {
        bfgLog.debug(TAG, "bfgManager notification_purchase_ended");
        // An end notification with no matching start, such as a restore, leaves the state NONE.
        if (mPurchaseState != BFG_IAP_STATE_NONE)
        {
            mPurchaseState = BFG_IAP_STATE_COMPLETED;
        }
    }

    /**
     * Handles UDID updates. The session start event is sent once per session, the log session
     * begins on every call, and the install event is logged once per installation, with the
     * first_launch setting as the marker.
     */
    public void notification_bfgudid_updated(NSNotification notification)
    {
        bfgLog.debug(TAG, "bfgManager notification_bfgudid_updated");
        // Runs the dashboard preload that sendContinueMessage deferred.
        if (mShouldPreloadWebGDN) {
            preLoadGDN();
        }

        if (!mSessionStartEventAlreadySent) {
            bfgLog.d(TAG, "BFG SDK - Session start event.");
            bfgReporting.sharedInstance().sendSessionStartEvent();
            mSessionStartEventAlreadySent = true;
        }

        bfgReportingInternal.beginLogSession();

        // first_launch false means no install event has been logged yet; once set true the install
        // event is never logged again.
        boolean isFirstLaunch = bfgSettings.getBoolean("first_launch", false);
        if (!isFirstLaunch)
        {
            bfgSettings.set("first_launch", true);
            bfgReporting.sharedInstance().logInstallEvent();
        }

        // Crash reports are tagged with the current Rave id and the stored UDID.
        if (Crashlytics.getInstance() != null) {
            Crashlytics.setUserIdentifier(bfgRave.sharedInstance().currentRaveId());
        }
        bfgCrashlytics.sharedInstance().setString("BFGUDID",
                bfgSettings.getString("BFGUDID", "0000000000000000000000000000000000000000"));
    }

    /**
     * Called when the last activity stops. Does nothing while a purchase is in progress, hides the
     * pause while a non-library activity is shown, and otherwise resets a completed purchase and
     * posts bfg_app_pause, which notification_application_resigned handles.
     */
    public void attemptToResignApplication()
    {
        //If third party depencies need access to DispatcherService don't remove the component.
        if(!bfgThirdPartySDKUtils.canInitializeUpsight(getBaseContext())) {
            // Undoes the enabling done in _start under the same condition.
            bfgAppUtils.removeComponentFromManifest(getBaseContext(), new ComponentName(getBaseContext(), DispatcherService.class));
        }

        if (mPurchaseState != BFG_IAP_STATE_IN_PROGRESS)
        {
            if (sIsShowingNonBfgActivity)
            {
                // Only the resumed flag is cleared, so the next _resume attempts an app resume
                // without a session having ended.
                mActivityStateResumed = false;
            }
            else
            {
                // Only three state values are ever assigned, so reaching this point means NONE or
                // COMPLETED; both reset to NONE before the pause is posted.
                if (mPurchaseState == BFG_IAP_STATE_COMPLETED || mPurchaseState == BFG_IAP_STATE_NONE)
                {
                    mPurchaseState = BFG_IAP_STATE_NONE;

                    NSNotification notification = NSNotification.notificationWithName("bfg_app_pause", null);
                    NSNotificationCenter.dispatchNotification(notification);

                    bfgLog.d(TAG, "BFG SDK - Application paused.");
                }
            }
        }
    }

    public void attemptToResumeApplication()
    {
        this.attemptToResumeApplication(null);
    }

    /**
     * Counterpart of attemptToResignApplication, called from _resume. Example: after a purchase
     * ends the state is COMPLETED; this call sets it to NONE and posts no bfg_app_resume, and the
     * next call posts as usual.
     */
    public void attemptToResumeApplication(Activity activityResumed)
    {
        if (mPurchaseState == BFG_IAP_STATE_IN_PROGRESS || mPurchaseState == BFG_IAP_STATE_COMPLETED)
        {
            bfgLog.debug(TAG, "bfgManager Resume mPurchaseState = " + mPurchaseState);

            if (mPurchaseState == BFG_IAP_STATE_COMPLETED)
            {
                mPurchaseState = BFG_IAP_STATE_NONE;
            }
        }
        else
        {
            // Returning from a non-library activity restores the resumed flag and clears the
            // marker instead of starting a session.
            if (sIsShowingNonBfgActivity)
            {
                mActivityStateResumed = true;
                setIsShowingNonBfgActivity(false);
            }
            else
            {
                // The resumed activity travels as the notification object;
                // notification_application_resumed reads it back.
                NSNotification notification = NSNotification.notificationWithName("bfg_app_resume", activityResumed);
                NSNotificationCenter.dispatchNotification(notification);
            }
        }
    }

    /**
     * Handles bfg_app_pause: clears the resumed flag, tears down the preload WebView, ends the
     * session and flushes the HTTP response cache to disk.
     */
    @SuppressLint("NewApi")
    public void notification_application_resigned(NSNotification notification)
    {
        mActivityStateResumed = false;

        // The WebView is stopped and emptied before destroy, and the static reference dropped so
        // preLoadGDN starts from a new one.
        if (sGdnLoader != null)
        {
            sGdnLoader.stopLoading();
            sGdnLoader.removeAllViews();
            sGdnLoader.destroy();
            sGdnLoader = null;
        }

        // sessionEnd persists playtime and end time; the next resume uses session_endtime to
        // measure the gap.
        sessionEnd();

        bfgLog.debug(TAG, "bfgManager Resign mPurchaseState = " + mPurchaseState);

        // The cache is flushed only on ICE_CREAM_SANDWICH or later and only when one is installed,
        // as preLoadGDN does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null)
            {
                cache.flush();
            }
        }
    }

    /**
     * Handles bfg_app_resume. Decides whether a new play session starts, starts a new session
     * through sessionStart, shows welcome and branding on a cold start, and then lets
     * showGdnDashboard either show the dashboard or post the continue message.
     */
    public void notification_application_resumed(NSNotification notification)
    {
        if (mDisplayLanguage == null)
        {
            mDisplayLanguage = bfgUtils.userPreferredLanguage();
        }

        Activity currentActivity = (Activity)notification.getObject();
        if (currentActivity == null)
        {
            // handle iOS case were we get nil here
            currentActivity = null;
        }
        else
        {
            currentActivity = (Activity) notification.getObject();
        }

        mActivityStateResumed = true;

        // On a cold start the first operand short-circuits, so a still-null sessionStartType is
        // not read.
        if (!isColdStarting() && !sessionStartType.isEmpty())
        {
            sessionStartType = "resume";
        }

        // Gap since the last session end in seconds, using adjusted times on both sides. Example:
        // session_endtime 1,000,000 ms and an adjusted now of 1,090,000 ms give 90 seconds. With
        // no stored end time the gap stays 0.
        long secondsSinceLastSession = 0;
        if (bfgSettings.get("session_endtime") != null)
        {
            Long endSessionTime = (Long) bfgSettings.get("session_endtime");
            Date sessionStartTime = bfgTimeManager.sharedInstance().adjustedDate(new Date().getTime());
            secondsSinceLastSession = (sessionStartTime.getTime() - endSessionTime) / 1000;
        }
        bfgLog.debug(TAG, String.format("It's been %d seconds since last session", secondsSinceLastSession));

        // A new play session, with a fresh id and a startup-settings request, starts on a cold
        // start, after a gap of at least BFGCONST_RESET_PLAY_SESSION_DELTA seconds, or when no id
        // exists yet; otherwise the id is kept.
        if (mIsColdStarting || secondsSinceLastSession >= bfgConsts.BFGCONST_RESET_PLAY_SESSION_DELTA || playSessionId == null)
        {
            startNewPlaySession();
            bfgUAReporting.sessionStarted(currentActivity);
        }
        else
        {
            // mDisplayLanguage was filled at the top of this method, so it is non-null here; the
            // new play session branch already requests settings, so only this branch needs the
            // language check.
            if (!mDisplayLanguage.toString().equalsIgnoreCase(bfgUtils.userPreferredLanguage()))
            {
                // Refresh startup settings if the language changed
                mDisplayLanguage = bfgUtils.userPreferredLanguage();
                requestStartupSettings();
            }
        }

        // Report device information parameters that may still be missing
        bfgUDIDManager.sharedInstance().sendDeviceInfoParameters();

        // Starts the analytics session for this resume and classifies how the app was opened.
        sessionStart(currentActivity);

        bfgLog.d(TAG, String.format("BFG SDK - Application resumed: %s start", mIsColdStarting ? "cold" : "warm"));

        // mIsColdStarting is still true here because only sendContinueMessage clears it, and
        // showGdnDashboard below is what may call it.
        if (mIsColdStarting)
        {
            WelcomeToast.showIfLoggedIn(currentActivity);
            startBranding();
        }

        // Must run after the cold-start branch, since its continue message ends the cold start.
        showGdnDashboard(currentActivity);

        // The library version is formatted as eight lowercase hex digits; for example 1234 becomes
        // 000004d2.
        bfgCrashlytics.sharedInstance().setString("bfgSdkVersion",
                String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
    }

    /**
     * Replaces the play session id with a random UUID and fetches startup settings again for it.
     */
    private void startNewPlaySession(){
        playSessionId = UUID.randomUUID().toString();
        bfgLog.debug(TAG, String.format(" Setting new playSessionId to %s", playSessionId));
        requestStartupSettings();
    }

    @Override
    public void showView(Class<?> theClass)
    {
        showView(theClass, null);
    }

    /**
     * Starts an activity of the given class on top of the current top activity, copying extras
     * into the intent when given. Classes that are not activities, and the case with no tracked
     * activity, are ignored without any log.
     */
    @Override
    public void showView(Class<?> theClass, @Nullable Bundle extras)
    {
        if ((theClass != null) && Activity.class.isAssignableFrom(theClass))
        {
            Activity topActivity = getTopMostViewController();
            if (topActivity != null) {
                Intent intent = new Intent(topActivity, theClass);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                topActivity.startActivity(intent);
                bfgLog.debug(TAG, "showView topActivity " + topActivity.toString());

                activityStarted(theClass.toString());
            }
        }
    }

    /**
     * Decides what the root activity shows on each app resume. Every path ends in
     * sendContinueMessage except two: an open Rave modal returns with nothing posted, and an
     * eligible dashboard is shown instead. Non-root activities and an already visible dashboard do
     * nothing.
     */
    private void showGdnDashboard(Activity currentActivity)
    {
        // we want to only show dashboard when the root activity comes into the foreground
        if (isParentViewController(currentActivity))
        {
            // is the dashboard up, then don't show again
            if (currentUIType() != BFGDASH_UI_TYPE_DASHWIN
                    && currentUIType() != BFGDASH_UI_TYPE_DASHFULL)
            {
                // is the dashboard disabled
                if (bfgSettings.getInteger("dashboard_active", 0) == 0)
                {
                    bfgLog.debug(TAG, "sendContinueMessage Dashboard disabled");
                    // set notifcation that will enable buttons
                    sendContinueMessage();

                }
                else
                {
                    // Returning here posts no continue message, so mIsColdStarting stays true
                    // until a later resume.
                    if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
                        return;
                    }

                    // are we waiting for this many runs
                    if (bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) > 0)
                    {
                        // decrement wait and send continue notification
                        int currentSetting = bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0);
                        // Counts root resumes down to zero. Example: with 2 stored, the next two
                        // qualifying resumes store 1 then 0 and only post continue; the third
                        // reaches the timing checks.
                        int newSetting = currentSetting - 1;
                        bfgSettings.set("dashboard_show_after_this_many_runs", newSetting);
                        bfgLog.debug(TAG, "sendContinueMessage dashboard_show_after_this_many_runs not met");
                        sendContinueMessage();
                    }
                    else
                    {
                        // we have waited enough
                        // is it time to show dashboard?
                        long lastDashTime = bfgSettings.getLong("dashboard_last_shown_dtm", 0);
                        // Stored and compared in seconds. Example: last shown at 10,000 s and now
                        // 12,000 s gives an interval of 2,000, below the 3,600 default, so the
                        // dashboard is skipped.
                        long currentTime = new Date().getTime() / 1000;   // milliseconds to seconds

                        long interval = currentTime - lastDashTime;

                        // are we waiting a certain time between showing GDN
                        if (interval < getDashTimeout())
                        {
                            //send continue message and return;
                            bfgLog.debug(TAG, "sendContinueMessage not enough time = dashboard_timeout");
                            sendContinueMessage();

                        }
                        else
                        {
                            // are we offline
                            if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE)
                            {
                                //	send continue and no internet message
                                bfgLog.debug(TAG, "sendContinueMessage, we are offline");
                                // Going offline records a no-internet dashboard event before
                                // continuing.
                                bfgReporting.sharedInstance().recordGDNNoInternet();
                                sendContinueMessage();

                            }
                            else
                            {
                                //	show a full screen dashboard and save updated time //
                                // dashboard_last_shown_dtm using current time
                                bfgPlacements.sharedInstance().setSuppressPlacement(true);
                                // Placements are suppressed before the dashboard starts; the show
                                // time is saved right after, so the next eligible display is one
                                // timeout later.
                                showView(bfgWebGDNViewController.class);
                                bfgSettings.set("dashboard_last_shown_dtm", currentTime);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tries to open the companion games app through a store-specific custom scheme; when the store
     * is neither google nor amazon, or no app handles the scheme, it shows a dialog offering the
     * store listing instead.
     */
    protected void selectMoreGamesDisplay()
    {
        Activity topMostActivity = getTopMostViewController();
        if (topMostActivity != null)
        {
            String url = null;
            String sAppStoreName = bfgSettings.getString("app_store", "google");

            if (sAppStoreName.equalsIgnoreCase("google")) {
                url = "com.telvator.gamesappandroidgooglefree://";
            } else if (sAppStoreName.equalsIgnoreCase("amazon")) {
                url = "com.telvator.gamesappandroidamazonfree://";
            }

            if (url != null) {
                Intent launchAppIntent = new Intent();
                launchAppIntent.setAction(Intent.ACTION_VIEW);
                launchAppIntent.setData(Uri.parse(url));
                // resolveActivity returning null means nothing installed handles the scheme, so
                // the dialog path is taken instead of risking an exception.
                if (launchAppIntent.resolveActivity(topMostActivity.getPackageManager()) != null) {
                    topMostActivity.startActivity(launchAppIntent);
                    setSessionEndEvent("gamefinder");
                    return;
                }
            }

            // The dialog is built on the UI thread, and the top activity is looked up again there
            // because it may have changed since the post.
            topMostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Activity topMostActivity = bfgManager.sharedInstance().getTopMostViewController();
                    if (topMostActivity != null)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(topMostActivity);
                        builder.setMessage(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_MESSAGE));
                        builder.setPositiveButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                Activity topMostActivity = bfgManager.sharedInstance().getTopMostViewController();
                                if (topMostActivity != null)
                                {
                                    String sAppStoreName = bfgSettings.getString("app_store", "google");
                                    Intent launchAppIntent = new Intent();
                                    launchAppIntent.setAction(Intent.ACTION_VIEW);

                                    // Any store name other than amazon, including an unknown one,
                                    // falls back to the market listing.
                                    if (sAppStoreName.equalsIgnoreCase("amazon"))
                                    {
                                        launchAppIntent.setData(Uri.parse("amzn://apps/android?p=com.telvator.gamesappAndroidAmazonFree"));
                                    }
                                    else
                                    {
                                        launchAppIntent.setData(Uri.parse("market://details?id=com.telvator.gamesappAndroidGoogleFree"));
                                    }
                                    // With no store app installed, the click does nothing.
                                    if (launchAppIntent.resolveActivity(topMostActivity.getPackageManager()) != null)
                                    {
                                        topMostActivity.startActivity(launchAppIntent);
                                    }
                                }
                            }
                        });
                        builder.setNegativeButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_CANCEL_MESSAGE), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // do nothing
                            }
                        });
                        // The session end event is set when the dialog is shown, whichever button
                        // is pressed later.
                        setSessionEndEvent("gamefinder");
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            });
        }
    }

    @Override
    public void showMoreGames()
    {
        selectMoreGamesDisplay();
    }

    /**
     * Posts the closed notification and logs the moregames_closed placement without any screen
     * actually closing.
     */
    @Override
    public void sendMoreGamesClosedMessage()
    {
        // Fake the close message
        NSNotification notification = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED", null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);

        bfgPlacements.sharedInstance().logPlacement("moregames_closed");
    }

    /**
     * Posts CONTINUE once, on the first call after setup, which also ends the cold start; later
     * calls post APPLICATION_RESUMED. Then it decides whether to preload the dashboard page in the
     * background.
     */
    public void sendContinueMessage()
    {
        NSNotification msg;
        if (mIsColdStarting)
        {
            msg = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
            mIsColdStarting = false;
        }
        else
        {
            msg = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
        }
        NSNotificationCenter.defaultCenter().postNotification(msg, 0);

        if (bfgManager.getParentViewController() != null)
        {
            // Compares the root activity's short component name with the dashboard class's simple
            // name, so no preload is scheduled when the root activity is the dashboard. With no
            // root activity the previous flag value is kept.
            mShouldPreloadWebGDN = !bfgManager.getParentViewController().getComponentName().toShortString().contains(bfgWebGDNViewController.class.getSimpleName());
        }
        // If the UDID test fails the flag stays set, and notification_bfgudid_updated performs the
        // preload when it runs.
        if (!bfgUtils.bfgUDID().equals("0000000000000000000000000000000000000000") && mShouldPreloadWebGDN) {
            preLoadGDN();
        }
    }

    /**
     * Loads the dashboard page into a hidden WebView so its resources are fetched ahead of
     * display. It clears mShouldPreloadWebGDN first so the UDID handler does not repeat a preload
     * that already ran, and it only loads when the dashboard is active and its run countdown is
     * done, the same settings showGdnDashboard checks.
     */
    private synchronized void preLoadGDN()
    {
        mShouldPreloadWebGDN = false;
        int runAfterCount = bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0);
        if (bfgSettings.getInteger("dashboard_active", 0) != 0 && runAfterCount <= 0) {
            try
            {
                // Installs an HTTP response cache in the app cache's http folder; if that fails
                // the page still loads, just without this cache.
                File httpCacheDir = new File(getBaseContext().getCacheDir(), "http");
                HttpResponseCache.install(httpCacheDir, bfgConsts.BFGCONST_HTTP_RESPONSE_CACHE_SIZE);
            }
            catch (IOException e)
            {
                bfgLog.debug(TAG, "HttpResponseCache not available.");
            }

            // The full URL is built through bfgWebGDNViewController, the same source the dashboard
            // uses.
            String baseURL = bfgWebGDNViewController.gdnUrl();
            String pageName = bfgWebGDNViewController.buildFullUrl(baseURL);
        
            sGdnLoader = new WebView(bfgManager.getBaseContext());
            sGdnLoader.getSettings().setJavaScriptEnabled(true);
            // LOAD_NO_CACHE makes the WebView fetch the page from the network rather than its own
            // cache.
            sGdnLoader.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            sGdnLoader.setVisibility(View.INVISIBLE);

            bfgCacheWebViewClient cacheClient = new bfgCacheWebViewClient();
            cacheClient.setGDNDynamicUrl(pageName);
            sGdnLoader.setWebViewClient(cacheClient);

            sGdnLoader.loadUrl(pageName);
        }
    }

    public void sendMainMenuMessage()
    {
        // show the main dashboard menu
        NSNotification msg = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
        NSNotificationCenter.defaultCenter().postNotification(msg, 0);
    }

    /**
     * Returns 0 when no UID has been stored.
     */
    @Override
    public long userID()
    {
        return bfgSettings.getLong("UID", 0);
    }

    @Override
    public void setUserID(long userID)
    {
        bfgSettings.set("UID", userID);
    }

    @Override
    public boolean isColdStarting()
    {
        return mIsColdStarting;
    }

    @Override
    public boolean isWindowed()
    {
        return mWindowed;
    }

    @Override
    public void setWindowed(boolean bWindowed)
    {
        mWindowed = bWindowed;
    }

    /**
     * Shows the branding screen when branding is enabled, a branding resource exists and no Rave
     * modal is open. The images path of the resource must hold a Vector of strings, passed whole
     * as the brandingList extra. Returns true in every case.
     */
    @Override
    public boolean startBranding()
    {
        Hashtable<String, Object> brandingConfig = bfgUtils.getJSONObjectFromRes("branding");
        if (usingBFGBranding() && brandingConfig != null && !bfgRaveInternal.sharedInstance().showingRaveModal())
        {
            NSObjectPathWalker pathWalker = NSObjectPathWalker.initWithDictionary(brandingConfig);

            Vector<String> brandinglist = (Vector<String>) pathWalker.objectFromPath("images");
            if (brandinglist != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("brandingList", brandinglist);
                showView(bfgBrandingViewController.class, bundle);
            }
        }
        return true;
    }

    /**
     * Reports the dashboard as visible only when a bfgWebGDNViewController in the table is in
     * RESUME state; a paused or stopped dashboard counts as NONE.
     */
    public int currentUIType()
    {
        Iterator<Activity> iterator = mNewActivityTable.keySet().iterator();
        while (iterator.hasNext())
        {
            Activity activity = iterator.next();
            if ((mNewActivityTable.get(activity) == BFG_ACTIVITY_STATE_RESUME))
            {
                if (activity instanceof bfgWebGDNViewController) {
                    return mWindowed ? BFGDASH_UI_TYPE_DASHWIN : BFGDASH_UI_TYPE_DASHFULL;
                }
            }
        }

        return BFGDASH_UI_TYPE_NONE;
    }

    public String currentUITypeAsString()
    {
        String uiString;
        switch (currentUIType())
        {
        case BFGDASH_UI_TYPE_NONE:
            uiString = BFGDASH_UI_TYPE_NONE_STRING;
            break;
        case BFGDASH_UI_TYPE_DASHWIN:
            uiString = BFGDASH_UI_TYPE_DASHWIN_STRING;
            break;
        case BFGDASH_UI_TYPE_DASHFULL:
            uiString = BFGDASH_UI_TYPE_DASHFULL_STRING;
            break;
        default:
            uiString = BFGDASH_UI_TYPE_ADS_STRING;
            break;
        }

        return uiString;
    }

    /**
     * True unless reachability reports no network. When offline it logs a title and a message
     * chosen by the purchase flag; unlike showAlert it shows nothing to the user.
     */
    @Override
    public boolean checkForInternetConnection(boolean purchase)
    {
        boolean isReachable = true;
        if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE)
        {
            isReachable = false;
            LogNoInternetConnection(purchase);
        }
        return isReachable;
    }

    /**
     * Builds the same text showAlert uses, but only writes it to the log.
     */
    private void LogNoInternetConnection(boolean purchase)
    {
        String strTitle = bfgUtils.getStringFromRes("no_connection_title");
        String strMessage;

        if (purchase)
        {
            if (bfgPurchase.sharedInstance().getAppstoreName() == "Amazon")
            {
                strMessage = bfgUtils.getStringFromRes("no_connection_store_amazon");
            }
            else
            {
                strMessage = bfgUtils.getStringFromRes("no_connection_store_google");
            }
        }
        else
        {
            strMessage = bfgUtils.getStringFromRes("no_connection");
        }

        bfgLog.d(TAG, strTitle + ": " + strMessage);
    }

    /**
     * Shows a non-cancelable no-connection dialog with a single OK button on the top activity; the
     * message names the store when purchase is true. Nothing is shown when no activity is tracked.
     */
    @Override
    public void showAlert(boolean purchase)
    {
        String strTitle = bfgUtils.getStringFromRes("no_connection_title");
        String strMessage;
        String strAccept = bfgUtils.getStringFromRes("ok");

        Activity topActivity = getTopMostViewController();
        if (topActivity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);

            if (purchase)
            {
                if (bfgPurchase.sharedInstance().getAppstoreName() == "Amazon")
                {
                    strMessage = bfgUtils.getStringFromRes("no_connection_store_amazon");
                }
                else
                {
                    strMessage = bfgUtils.getStringFromRes("no_connection_store_google");
                }
            }
            else
            {
                strMessage = bfgUtils.getStringFromRes("no_connection");
            }

            builder.setCancelable(false);
            builder.setTitle(strTitle);
            builder.setMessage(strMessage);
            builder.setPositiveButton(strAccept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertView = builder.create();
            alertView.setOwnerActivity(topActivity);
            alertView.show();
        }
    }

    /**
     * Opens the help center from the root activity, or logs an error when there is none.
     */
    @Override
    public void showSupport()
    {
        if (bfgManager.getParentViewController() == null) {
            bfgLog.e(TAG, "ParentViewController is null, cannot launch support");
        } else {
            bfgHelpCenter.getInstance().showHelpCenterLandingPage(bfgManager.getParentViewController());
        }
    }

    @Override
    public void showPrivacy()
    {
        // The default domain carries the VAR_COUNTRY_CODE placeholder, which showWebBrowser
        // replaces.
        showWebBrowser(bfgSettings.getString("web_serverdomain", "http://www.gamestudio-VAR_COUNTRY_CODE.example") + "/company/privacy.html");
    }

    @Override
    public void showTerms()
    {
        showWebBrowser(bfgSettings.getString("web_serverdomain", "http://www.gamestudio-VAR_COUNTRY_CODE.example") + "/company/terms.html");
    }

    /**
     * Fills URL placeholders in a fixed order, first the country code from the
     * country_domain_suffix_codes resource, then U1LINK keywords with the web UI code, then the
     * generic URL keywords, and opens the result in the in-app browser.
     */
    @Override
    public void showWebBrowser(String startPage)
    {
        String strSuffix = bfgUtils.getStringFromRes("country_domain_suffix_codes");
        startPage = bfgUtils.replaceString(startPage, "VAR_COUNTRY_CODE", strSuffix);

        startPage = bfgUtils.replace_U1LINK_Keywords(startPage, "web");
        startPage = bfgUtils.replaceURLKeywords(null, null, startPage, null);

        startWebBrowser(startPage);
    }

    /**
     * Only posts the browser-closed notification; it does not finish the browser activity itself.
     */
    public void removeWebBrowser()
    {
        NSNotification notification = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED", null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }

    @Override
    public boolean navigateToURL(String urlString)
    {
        return navigateToURL(urlString, false);
    }

    /**
     * Opens a URL outside the app. Offline or a null URL returns false with sessionEndEvent FAS. A
     * referral URL first gets an identifying parameter and is resolved through getRedirect, which
     * calls back with followedRedirect true so the referral branch is not taken twice; true is
     * returned before that resolution finishes.
     */
    public boolean navigateToURL(String urlString, boolean followedRedirect)
    {
        if (checkForInternetConnection(true) && urlString != null) {
            // Keywords are filled with the current UI type code, so links opened from the
            // dashboard carry fs or pm.
            urlString = bfgUtils.replace_U1LINK_Keywords(urlString, currentUITypeAsString());
            urlString = bfgUtils.replaceURLKeywords(null, null, urlString, null);

            Uri uri = Uri.parse(urlString);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String navTag = uri.getQueryParameter("bfg_nav_tag");
            try {
                if (!followedRedirect && bfgUrlUtils.isReferralUrl(host, navTag)) {
                    if (bfgUtils.googleAid() != null) {
                        // googleAid is preferred and getUniqueIdentifier is the fallback; with
                        // neither, the URL is resolved unchanged.
                        urlString = uri.buildUpon().appendQueryParameter("google_aid", bfgUtils.googleAid()).toString();
                    } else if (bfgUtils.getUniqueIdentifier() != null) {
                        urlString = uri.buildUpon().appendQueryParameter("android_id", bfgUtils.getUniqueIdentifier()).toString();
                    } else {
                        bfgLog.e(TAG, "Unable to add identifying query parameter to referral url.");
                    }
                    getRedirect(urlString);
                } else {
                    startActivityWithDataUri(uri);
                }
                return true;
            } catch (android.content.ActivityNotFoundException ex) {
                // If there is no app with the specific deeplink or URL to a market link then try to replace with an http linke
                if (scheme.equals("market") || scheme.equals("amzn")) {
                    // Store schemes with no installed store app are retried as the retail link
                    // from transformDeepLinkToRetailLink; other schemes fall through and return
                    // false.
                    uri = Uri.parse(transformDeepLinkToRetailLink(uri));
                    startActivityWithDataUri(uri);
                    return true;
                }
                bfgLog.debug(TAG, "Activity not found for scheme: " + scheme);
            } catch (Exception ex) {
                // Any other failure, such as a malformed URL, returns false at once.
                bfgLog.e(TAG, "Invalid URL supplied to navigateToURL: " + urlString);
                sessionEndEvent = "FAS";
                return false;
            }
        }

        sessionEndEvent = "FAS";
        return false;
    }

    public void startWebBrowser(String startURL)
    {
        Bundle bundle = new Bundle();
        bundle.putString("startURL", startURL);
        showView(bfgWebBrowser.class, bundle);
    }

    /**
     * Resolves one redirect step off the main thread and then navigates to the result. The
     * Location header is preferred, then the connection's URL; any failure returns the starting
     * URL, so navigation still goes ahead with the original link.
     */
    public void getRedirect(String beforeRedirect)
    {
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String> () {
            @Override
            protected String doInBackground(String... urlStrings) {
                String startUrl = urlStrings[0];
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(startUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // getResponseCode makes the request complete so the headers can be read.
                    conn.getResponseCode();
                    // When redirected, URL header is absent.
                    String location = conn.getHeaderField("Location");
                    if (!TextUtils.isEmpty(location)) {
                        return location;
                    }
                    location = conn.getURL().toString();
                    if (!TextUtils.isEmpty(location)) {
                        return location;
                    }
                } catch (MalformedURLException e) {
                    String location = conn != null ? conn.getHeaderField("Location") : null;
                    if (!TextUtils.isEmpty(location)) {
                        return location;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The connection is closed on every path, including the early returns.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return startUrl;
            }

            @Override
            protected void onPostExecute(String redirecturlString){
                // Runs on the main thread; true marks the URL as already resolved so it is opened
                // directly.
                navigateToURL(redirecturlString, true);
            }
        };
        task.execute(beforeRedirect);
    }

    /**
     * Starts a new analytics session: stores a fresh session_id and adjusted start time, writes
     * settings, then classifies the start. Priority is deep link, then push, then local
     * notification, then launch for the first session since setup, then resume. Example: launched
     * from a push, the type is push_notification and the intent is marked consumed; returning
     * later to the same activity and Intent gives resume.
     */
    private void sessionStart(Activity lastRunActivity)
    {
        UUID uuid = UUID.randomUUID();
        String uuidStr = uuid.toString();

        bfgSettings.set("session_id", uuidStr);
        bfgSettings.set("session_starttime", bfgTimeManager.adjustedNowMs());
        bfgSettings.write();
        bfgCrashlytics.sharedInstance().setString("session_id", uuidStr);

        boolean openedFromPush = false;
        boolean openedFromDeepLink;
        boolean openedFromLocalNotification = false;

        Bundle extras = null;
        // lastRunActivity must be non-null; its intent carries the flags that tell how the app was
        // opened.
        Intent lastIntent = lastRunActivity.getIntent();

        if (lastIntent != null)
        {
            extras = lastIntent.getExtras();
            // A consumed intent is treated like one without extras: the push flag is cleared and
            // the other flags stay false.
            if (extras != null && !shouldIgnorePushDataOnResume(lastIntent))
            {
                sFromBFPush = extras.getBoolean("opened_from_push", false);
                openedFromPush = extras.getBoolean("pushMessage", false);
                openedFromLocalNotification = extras.getBoolean("openedFromLocal", false);
            }
            else
            {
                sFromBFPush = false;
            }
        }
        else
        {
            sFromBFPush = false;
        }

        // shouldIgnorePushDataOnResume is false for a null intent, so the deep-link test still
        // runs then.
        openedFromDeepLink = (!shouldIgnorePushDataOnResume(lastIntent) &&
                            bfgUtils.isIntentFromDeepLink(lastIntent));

        if (openedFromDeepLink) {
            bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_DEEP_LINK");
            sessionStartType = "deep_link";
            // Marking the intent stops the same deep link from being counted on later resumes.
            ignorePushDataOnResume(lastIntent);

        } else if (sFromBFPush || openedFromPush) {
            bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_PUSH");
            sessionStartType = "push_notification";

            ignorePushDataOnResume(lastIntent);

            // Only the opened_from_push flag, not pushMessage alone, leads to reading the payload.
            // The tracking string must be JSON with an integer id, which becomes mPushId; the
            // opened-via-push notification is posted even when the payload is missing.
            if (sFromBFPush && (extras != null))
            {
                Bundle payload = extras.getBundle("payload");
                String trackingData = null;
                if (payload != null) {
                    trackingData = payload.getString("tracking");
                } else {
                    bfgLog.e(TAG, "Failed to read payload from notification data");
                }

                if (trackingData != null)
                {
                    try {
                        String idAsString = String.valueOf(new JSONObject(trackingData).getInt("id"));
                        mPushId = idAsString;
                    } catch (JSONException e) {
                        bfgLog.e(TAG, "Got invalid JSON as tracking payload: " + trackingData, e);
                    }
                } else {
                    bfgLog.e(TAG, "Failed to read tracking payload from notification data");
                }

                NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                if (nc != null)
                {
                    NSNotification notification = NSNotification.notificationWithName("BFG_OPENED_VIA_PUSH", payload);
                    nc.postNotification(notification, 0);
                }
            }
        } else if (openedFromLocalNotification) {
            bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_LOCAL");
            sessionStartType = "local_notification";
        } else if (mSessionCount == 0) {
            bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_LAUNCH");
            sessionStartType = "launch";
        } else {
            bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_RESUME");
            sessionStartType = "resume";
        }

        // Incremented after classification, so the first session since setup sees 0 and is a
        // launch.
        mSessionCount += 1;
        bfgLog.debug(TAG, "sessionStart execution number: " + Integer.toString(mSessionCount));

        sessionEndEvent = "FAS";
    }

    /**
     * Ends the session: adds this session's time to the stored playtime, records end time and
     * duration in milliseconds, writes settings and reports the end. currentPlaytime is taken
     * before game_playtime is overwritten, so the session is added once. Example: 300 s stored and
     * a session started 120,000 ms ago store 420 s.
     */
    private void sessionEnd()
    {
        long currentPlaytime = currentPlaytime();
        long endTime = bfgTimeManager.adjustedNowMs();

        bfgSettings.set("game_playtime", currentPlaytime);
        bfgSettings.set("session_endtime", endTime);

        long startTime = bfgSettings.getLong("session_starttime", 0);
        long session_duration = endTime - startTime;
        bfgSettings.set("session_duration", session_duration);

        bfgSettings.write();

        bfgReporting.sharedInstance().sendSessionEnd();
        // Lets the next UDID update send a new session start event.
        mSessionStartEventAlreadySent = false;

        bfgReportingInternal.updateGDNStats();
        bfgReportingInternal.sendSDKStats();
    }

    /**
     * Stored playtime in seconds plus the current session's elapsed milliseconds divided by 1000,
     * truncated. Example: 300 s stored and 4,500 ms elapsed give 304.
     */
    @Override
    public long currentPlaytime()
    {
        long playtime = bfgSettings.getLong("game_playtime", 0); // in seconds

        long now = bfgTimeManager.adjustedNowMs();    // in msec
        long sessionStartTime = bfgSettings.getLong("session_starttime", 0);   // in msec

        long time = ((now - sessionStartTime) / 1000);

        playtime += time;  // in seconds

        return playtime;
    }

    /**
     * Fetches server-side settings with a Volley GET, the path placeholders filled by
     * standardizeGetURL. Only fields present in the response overwrite settings. On success
     * settings are written and BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED is posted even when
     * parsing failed part way.
     */
    private void requestStartupSettings()
    {
        String fullurl = bfgUtils.standardizeGetURL("mts_serverdomain"
                , "https://mobile.gamestudio.example"
                , "VAR_SERVER/startup/settings/v1/VAR_LANGUAGE/VAR_BUNDLE_ID/VAR_APP_VERSION");

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (com.android.volley.Request.Method.GET, fullurl, null, new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {

                            bfgLog.d(TAG, "BFG SDK - Received startup settings.");

                            Gson gson = new Gson();
                            // Gson maps the JSON into bfgStartupResponseParams; absent fields come
                            // back null and are skipped below.
                            bfgStartupResponseParams parms = gson.fromJson(response.toString(), bfgStartupResponseParams.class);

                            if (parms.getAppStoreId() != null) {bfgSettings.set("app_store_id", parms.getAppStoreId());}

                            if (parms.getRatingUrl() != null) {bfgSettings.set("rating_url", parms.getRatingUrl()); bfgSettings.set("review_url", parms.getRatingUrl());}

                            // Applied after the rating URL, so when both are present the review
                            // URL wins for both keys. Example: rating A and review B leave both
                            // keys B.
                            if (parms.getReviewUrl() != null) {
                                bfgSettings.set("rating_url", parms.getReviewUrl());
                                bfgSettings.set("review_url", parms.getReviewUrl());
                            }

                            if (parms.getRatingsPrompt() != null) {
                                bfgSettings.set("ratings_prompt", parms.getRatingsPrompt());
                                // The stored value is read back as an integer with default 1;
                                // exactly 1 enables the prompt and any other value disables it.
                                if (bfgSettings.getInteger("ratings_prompt", 1) == 1)
                                {
                                    bfgRating.sharedInstance().enableRatingsPrompt();
                                }
                                else
                                {
                                    bfgRating.sharedInstance().disableRatingsPrompt();
                                }
                            }

                            if (parms.getCrashAnalytics() != null) {bfgSettings.set("crashanalytics", parms.getCrashAnalytics());}

                            if (parms.getReportingPercentage() != null) {bfgSettings.set("reportingPercentage", parms.getReportingPercentage());}

                            if (parms.getNotifications() != null) {bfgSettings.set("notification", parms.getNotifications());}

                            // Each recognized vendor entry replaces the whole stored table for
                            // that vendor with only the fields present; entries without a name or
                            // settings, or with an unknown name, are logged and skipped.
                            if (parms.getVendors().size() > 0)
                            {
                                List<bfgStartupTrackingParams> vendorList = parms.getVendors();

                                for(bfgStartupTrackingParams vendor : vendorList) {
                                    String vendorName = vendor.getVendor();
                                    if (vendorName == null) {
                                        bfgLog.d(TAG, "WARNING: No vendor name for params");
                                        continue;
                                    }
                                    bfgVendorSettings vendorSettings = vendor.getSetting();
                                    if (vendorSettings == null) {
                                        bfgLog.d(TAG, "WARNING: no settings at all for vendor: " + vendorName);
                                        continue;
                                    }

                                    if (vendorName.equalsIgnoreCase("playhaven")) {
                                        Hashtable<String, Object> playhavenSettings = new Hashtable<String, Object>();
                                        if (vendorSettings.getStartDatetime() != null) {playhavenSettings.put("start_datetime", vendorSettings.getStartDatetime());}
                                        if (vendorSettings.getEndDatetime() != null) {playhavenSettings.put("end_datetime", vendorSettings.getEndDatetime());}

                                        bfgSettings.set("playhaven", playhavenSettings);
                                    }
                                    else if (vendorName.equalsIgnoreCase("hasoffers")) {
                                        Hashtable<String, Object> hasoffersSettings = new Hashtable<String, Object>();
                                        if (vendorSettings.getStartDatetime() != null) {hasoffersSettings.put("start_datetime", vendorSettings.getStartDatetime());}
                                        if (vendorSettings.getEndDatetime() != null) {hasoffersSettings.put("end_datetime", vendorSettings.getEndDatetime());}

                                        bfgSettings.set("hasoffers", hasoffersSettings);
                                    }
                                    else if (vendorName.equalsIgnoreCase("kontagent")) {
                                        Hashtable<String, Object> kontagentSettings = new Hashtable<String, Object>();
                                        if (vendorSettings.getStartDatetime() != null) {kontagentSettings.put("start_datetime", vendorSettings.getStartDatetime());}
                                        if (vendorSettings.getEndDatetime() != null) {kontagentSettings.put("end_datetime", vendorSettings.getEndDatetime());}
                                        if (vendorSettings.getAppVersion() != null) {kontagentSettings.put("appVersion", vendorSettings.getAppVersion());}
                                        if (vendorSettings.getApiKey1() != null) {kontagentSettings.put("api_key1", vendorSettings.getApiKey1());}
                                        if (vendorSettings.getApiKey2() != null) {kontagentSettings.put("api_key2", vendorSettings.getApiKey2());}

                                        bfgSettings.set("kontagent", kontagentSettings);
                                    } else {
                                        bfgLog.d(TAG, "WARNING: Unknown vendor" + vendorName);
                                    }
                                }

                            }

                            // The verification mode override is stored, then applied to the
                            // verifier of the active store, matched case-insensitively; for other
                            // stores it is only stored.
                            if (parms.getVModeOverride() != null) {
                                bfgSettings.set("vmode", parms.getVModeOverride());
                                if (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("Amazon")) {
                                    bfgVerificationAmazon.sharedInstance().setVMode();
                                } else if (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("Google")) {
                                    bfgVerificationGoogle.sharedInstance().setVMode();
                                }
                            }

                            // dashboard_active feeds showGdnDashboard and preLoadGDN.
                            if (parms.getGdnEnabled() != null) {bfgSettings.set("dashboard_active", parms.getGdnEnabled());}
                        }

                        catch(Exception e)
                        {
                            // Fields set before the failure are kept and written below; later
                            // fields are skipped.
                            bfgLog.e(TAG, "onResponse: EXCEPTION", e);
                        }

                        // Written and announced after every successful response, including a
                        // partly parsed one.
                        bfgSettings.write();
                        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                        if (nc != null) {
                            final String STARTUP_NOTIFICATION = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";
                            nc.postNotification(NSNotification.notificationWithName(STARTUP_NOTIFICATION, null), 0);
                        }
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Network errors leave settings untouched and post no update notification.
                        bfgLog.e(TAG, "Error connecting to startup: " + error.toString());
                    }
                });
        bfgVolley.getInstance(getBaseContext()).addToRequestQueue(jsObjRequest);
    }

    /**
     * True when every tracked activity is stopped, and also when the table is empty.
     */
    private boolean allActivitiesStopped()
    {
        // No activity is in the started, created, resumed or paused state
        return !mNewActivityTable.contains(BFG_ACTIVITY_STATE_START) &&
               !mNewActivityTable.contains(BFG_ACTIVITY_STATE_CREATE) &&
               !mNewActivityTable.contains(BFG_ACTIVITY_STATE_RESUME) &&
               !mNewActivityTable.contains(BFG_ACTIVITY_STATE_PAUSE);
    }

    /**
     * Registers one download receiver per activity instance for the download service's NOTIFY
     * broadcast. A second call for the same activity registers nothing and returns a fresh
     * receiver that was not registered.
     */
    private DownloadReceiver registerDownloadReceiver(Activity activity)
    {
        String activityId = activity.toString();
        IntentFilter intentFilter = new IntentFilter("com.telvator.bfglib.bfgDownloadService.NOTIFY");
        DownloadReceiver downloadReceiver = new DownloadReceiver();
        bfgLog.debug(TAG, String.format("RECEIVER! - Registering %s to %s", downloadReceiver.toString(), activityId));

        if (!mDownloadReceiverByActivity.containsKey(activityId)) {
            activity.registerReceiver(downloadReceiver, intentFilter);
            mDownloadReceiverByActivity.put(activityId, downloadReceiver);
        } else {
            bfgLog.w(TAG, String.format("Attempt to add Download receiver to activity [%s] that already has a receiver [%s]", activityId, mDownloadReceiverByActivity.get(activityId).toString()));
        }

        return downloadReceiver;
    }

    /**
     * The map entry is removed before unregistering, so a failed unregister still forgets the
     * receiver; returns null when none was registered.
     */
    private DownloadReceiver unregisterDownloadReceiver(Activity activity)
    {
        String activityId = activity.toString();
        DownloadReceiver downloadReceiver = mDownloadReceiverByActivity.get(activityId);
        if (downloadReceiver != null) {
            try {
                bfgLog.debug(TAG, String.format("RECEIVER! - Unregistering %s from %s", downloadReceiver.toString(), activityId));
                mDownloadReceiverByActivity.remove(activityId);
                activity.unregisterReceiver(downloadReceiver);
            } catch (Exception e) {
                bfgLog.debug(TAG, "Unregistering a unregistered Download receiver");
            }
        } else {
            bfgLog.w(TAG, String.format("Attempt to remove unregistered Download receiver from activity %s", activityId));
        }

        return downloadReceiver;
    }

    /**
     * Checks by the activity's toString key, the same key register and unregister use.
     */
    private boolean isUserPresentReceiverRegistered(Activity activity)  {
        String activityId = activity.toString();
        return (mBfgUserPresentByActivity.containsKey(activityId));
    }

    /**
     * Listens for ACTION_USER_PRESENT on the given activity; a duplicate is logged and not
     * registered.
     */
    private bfgUserPresentReceiver registerUserPresentReceiver(Activity activity)
    {
        bfgUserPresentReceiver userPresentReceiver = new bfgUserPresentReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        String activityId = activity.toString();
        bfgLog.debug(TAG, String.format("RECEIVER! - Registering %s to %s", userPresentReceiver.toString(), activityId));

        if (!mBfgUserPresentByActivity.containsKey(activityId)) {
            activity.registerReceiver(userPresentReceiver, intentFilter);
            mBfgUserPresentByActivity.put(activityId, userPresentReceiver);
        }
        else {
            bfgLog.w(TAG, String.format("Attempt to add UserPresent receiver to activity [%s] that already has a receiver [%s]", activityId, mBfgUserPresentByActivity.get(activityId).toString()));
        }

        return userPresentReceiver;
    }

    /**
     * Unregisters and then removes the map entry even if unregistering threw; returns null when
     * none was registered.
     */
    private bfgUserPresentReceiver unregisterUserPresentReceiver(Activity activity)
    {
        String activityId = activity.toString();
        bfgUserPresentReceiver userPresentReceiver = mBfgUserPresentByActivity.get(activityId);
        if (userPresentReceiver != null) {
            try
            {
                bfgLog.debug(TAG, String.format("RECEIVER! - Unregistering %s from %s", userPresentReceiver.toString(), activityId));
                activity.unregisterReceiver(userPresentReceiver);
            }
            catch (Exception e)
            {
                bfgLog.debug(TAG, "Unregistering a unregistered download receiver");
            }
            mBfgUserPresentByActivity.remove(activityId);
        }
        else
        {
            bfgLog.w(TAG, String.format("Attempt to remove unregistered UserPresent receiver from activity %s", activityId));
        }

        return userPresentReceiver;
    }

    /**
     * Opens the shared database on the first open and counts later ones. Example: two resumes
     * raise the count to 2 with one open database; the first pause lowers it to 1 and keeps it
     * open; the second closes it. The database is given the application context, not the activity.
     */
    private void openDownloadDatabase(Activity activity)
    {
        if (mDownloadDbOpenCount == 0)
        {
            if (mDownloadDb != null)
            {
                bfgLog.w(TAG, "Attempt to open Download database that was unexpectedly already open");
                mDownloadDb.close();
            }
            mDownloadDb = new bfgDownloadDb(activity.getApplicationContext());
            mDownloadDb.open();
        }
        mDownloadDbOpenCount++;
    }

    /**
     * Closes only on the 1 to 0 step; at other counts it just decrements.
     */
    private void closeDownloadDatabase()
    {
        if (mDownloadDbOpenCount == 1)
        {
            if (mDownloadDb != null)
            {
                mDownloadDb.close();
                mDownloadDb = null;
            }
            else
            {
                bfgLog.w(TAG, "Attempt to close download database that wasn't open");
            }
        }
        mDownloadDbOpenCount--;
    }

    /**
     * Queues on the handler created in setup, so the runnable runs on that thread.
     */
    void _post(Runnable r)
    {
        mEventHandler.post(r);
    }

    /**
     * Same as _post with a delay in milliseconds.
     */
    void _postDelayed(Runnable r, int delayMS)
    {
        mEventHandler.postDelayed(r, delayMS);
    }

    /**
     * Runs on the root activity's UI thread; when no root activity exists the runnable is dropped.
     */
    void _postRunnable(Runnable r)
    {
        // note: getParentViewController() can be null
        Activity activity = getParentViewController();
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    /**
     * Starts bfgDownloadService only when the network is reachable via Wi-Fi and returns whether
     * it did; the resume flag travels as the string yes or no. A root activity is needed to start
     * the service.
     */
    protected boolean beginDownload(String sUrl, String sFilename, boolean bResume, String sComponent)
    {
        boolean bDownloading = false;

        if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_REACHABLE_VIA_WIFI)
        {
            Intent intent = new Intent(getParentViewController(), bfgDownloadService.class);
            intent.putExtra("url", sUrl);
            intent.putExtra("filename", sFilename);
            intent.putExtra("component", sComponent);
            intent.putExtra("resume", bResume ? "yes" : "no");
            getParentViewController().startService(intent);
            bDownloading = true;
        }

        return bDownloading;
    }

    public bfgDownloadDb getDownloadDb()
    {
        return mDownloadDb;
    }

    /**
     * Walks every URL in the download database. Status -1 entries are skipped; for other statuses
     * a game component triggers bfgDownload.downloadStatusChanged, and any status other than 0 is
     * then removed. Does nothing while the database is closed.
     */
    private void checkDownloads()
    {
        if (mDownloadDb != null) {
            ArrayList<String> asUrls = mDownloadDb.getDownloads();

            int nDownloads = asUrls.size();
            for (int i = 0; i < nDownloads; i++) {
                String sUrl = asUrls.get(i);
                int nStatus = mDownloadDb.getDownloadStatus(sUrl);

                if (nStatus != -1) {
                    if (mDownloadDb.getDownloadComponent(sUrl).equals("game")) {
                        bfgDownload.downloadStatusChanged();
                    }

                    if (nStatus != 0) {
                        mDownloadDb.removeDownload(sUrl);
                    }
                }
            }
        }
    }

    /**
     * Picks an activity by state priority: the first RESUME entry, else the first PAUSE, else the
     * first STOP, in the table's iteration order. Activities that are only created or started are
     * never returned, and an empty table gives null.
     */
    @Override
    public Activity getTopMostViewController()
    {
        Activity topActivity = null;
        Iterator<Activity> iterator = mNewActivityTable.keySet().iterator();

        // Look for RESUMED
        while (iterator.hasNext())
        {
            topActivity = iterator.next();
            if ((mNewActivityTable.get(topActivity) == BFG_ACTIVITY_STATE_RESUME))
            {
                return topActivity;
            }
        }

        // Look for PAUSE
        iterator = mNewActivityTable.keySet().iterator();
        while (iterator.hasNext())
        {
            topActivity = iterator.next();
            if ((mNewActivityTable.get(topActivity) == BFG_ACTIVITY_STATE_PAUSE))
            {
                return topActivity;
            }
        }

        // Look for stopped, just return the first one
        iterator = mNewActivityTable.keySet().iterator();
        while (iterator.hasNext())
        {
            topActivity = iterator.next();
            if ((mNewActivityTable.get(topActivity) == BFG_ACTIVITY_STATE_STOP))
            {
                return topActivity;
            }
        }

        return null;
    }

    @Override
    public void setParentViewController(Activity vc)
    {
        // Replaces the root activity that isParentViewController and the root-only steps compare
        // against.
        mRootController = vc;
    }

    /**
     * Returns the settings file to load: the upgrade file only when the stored app_version is
     * lower than the current version code, otherwise the first-launch file, even on ordinary later
     * launches. Example: stored 41 and current 42 give the upgrade file and store 42; stored 42
     * gives the first-launch file. Both values must parse as integers or parseInt throws.
     */
    private String getSettingsFilename()
    {
        String filename = "bfg_first_launch_settings";

        String savedVersion = (String)bfgSettings.get("app_version", null);
        if (savedVersion == null)
        {
            // Save the current version only if it exists
            if (bfgUtils.getAppVersionCode() != null)
            {
                bfgSettings.set("app_version", bfgUtils.getAppVersionCode());
            }
        }
        else
        {
            // This is an upgrade if the current version of the app is newer than the last version saved in the settings
            if (bfgUtils.getAppVersionCode() != null && Integer.parseInt(savedVersion) < Integer.parseInt(bfgUtils.getAppVersionCode()))
            {
                bfgSettings.set("app_version", bfgUtils.getAppVersionCode());

                filename = "bfg_upgrade_settings";
                bfgLog.debug(TAG, String.format("This is an app update, loading from %s.", filename));
            }
        }

        return filename;
    }

    public String getPushId() {
        return mPushId;
    }

    /**
     * Fetches the store key once the network is back, and with Google billing stops observing so
     * it happens once.
     */
    public void notification_network_changed(NSNotification notification)
    {
        // is internet available yet
        if (checkForInternetConnection(false))
        {
            if (bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle) {
                bfgUtils.getAndroidStoreKey();
                NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
            }
        }
    }

    // state: 0 started, 1 created, 2 resumed, 3 paused, 4 stopped
    private void updateActivityStatus(Activity activity, int state, boolean createNew)
    {
        // Known activities are always updated; an unknown one is added only when createNew is
        // true, which create, start and resume pass and pause and stop do not.
        if (mNewActivityTable.containsKey(activity) || createNew)
        {
            mNewActivityTable.put(activity, state);
        }
    }

    // This removes activities of the same class in the array, except the one provided in the
    // parameter.
    protected boolean removeDuplicateActivityInternal(Activity currentActivity)
    {
        // Matches exact classes, so subclasses are not treated as duplicates; each other instance
        // is finished and removed from the table even if finish throws. Returns whether any
        // duplicate was found.
        Class<?> match = currentActivity.getClass();
        boolean duplicateFound = false;

        Iterator<Activity> iterator = mNewActivityTable.keySet().iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next();
            Class<?> candidate = activity.getClass();

            if (candidate.equals(match) && activity != currentActivity)
            {
                // Finish the detected duplicate
                try
                {
                    activity.finish();
                }
                catch (Exception e)
                {
                    bfgLog.e(TAG, "Error while attempting to finish an orphaned activity", e);
                }

                // remove the duplicate from the table
                mNewActivityTable.remove(activity);
                duplicateFound = true;
            }
        }

        return duplicateFound;
    }

    /**
     * Identity comparison with the root activity; false when there is no root.
     */
    private boolean isParentViewController(Activity activity) {
        Activity parent = getParentViewController();
        return parent != null && activity == parent;
    }

    /**
     * Short log id such as MyActivity@1a2b3c, built from the simple class name and the hex hash
     * code; NULL for null.
     */
    private String simpleObjectId(Object object) {
        return object != null ? String.format("%s@%s", object.getClass().getSimpleName(), Integer.toHexString(object.hashCode())) : "NULL";
    }

    /**
     * Disables the automatic keyboard closing on pause and stop for the given activity.
     * @param activity The Activity that we want to disable keyboard closing for
     */
    public static void disableAutoKeyboardClosing(Activity activity)
    {
        // Keyed by hashCode and kept until _activityFinished(Activity) removes it; does nothing
        // before the shared instance exists.
        if (sSharedInstance != null) {
             sSharedInstance.mNoKeyboardClosingActivityTable.put(activity.hashCode(), true);
        }
    }

    /**
     * Hides the keyboard unless the activity opted out through disableAutoKeyboardClosing; nothing
     * happens before the shared instance exists.
     */
    private static void _hideSoftKeyboard(Activity activity )
    {
        if ((sSharedInstance != null) && !sSharedInstance.mNoKeyboardClosingActivityTable.containsKey(activity.hashCode()))
            bfgKeyboardUtils.hideSoftKeyboard(activity);
    }

    /**
     * Marks that a non-library activity is shown; attemptToResumeApplication clears it on the way
     * back.
     */
    public static void setIsShowingNonBfgActivity(boolean isShowingNonBfgActivity) {
        sIsShowingNonBfgActivity = isShowingNonBfgActivity;
    }

    /**
     * Static receiver that keeps no manager reference; on the download service's NOTIFY action it
     * fetches the shared manager, cast to bfgManagerInternal, and checks downloads again.
     */
    private static class DownloadReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String sAction = intent.getAction();
            if (sAction != null) {
                if (sAction.equals("com.telvator.bfglib.bfgDownloadService.NOTIFY")) {
                    bfgManagerInternal manager = (bfgManagerInternal) bfgManagerInternal.sharedInstance();
                    manager.checkDownloads();
                }
            }
        }
    }
}

package com.telvator.bfglib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgThirdPartySDKUtils;
import com.upsight.android.googlepushservices.internal.PushBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*  Brief: Container for managing Activities and some application level events.
 * 
 *  @see bfgManager  Manager interface
 * 
 *  */
public abstract class bfgManager {

    /*  The shared instance for bfgManager
     * 
     *  @returns  The singleton of bfgManager
     * 
     *  */
    public static bfgManager sharedInstance() {
        return sSharedInstance;
    }
    protected static bfgManager sSharedInstance;

    /*  The parent activity for bfgManager to manage.
     * 
     *  @returns  The parent Activitiy of bfgManager
     * 
     *  */
    public static Context getBaseContext() {
        return getParentViewController();
    }

    /*  Sets the parent activity for bfgManager to manage.
     * 
     *  @param viewController  The root view controller to be the parent of the app that bfgManager will be managing
     * 
     *  */
    abstract public void setParentViewController(Activity viewController);

    /*  Get the current parent activity for bfgManager to manage.
     * 
     *  @return  The root view controller to be the parent of the app that bfgManager will be managing
     *
     *  */
    abstract public Activity getTopMostViewController();

    /*  Indicates if bfgManager has been initialized.
     * 
     *  @returns true if bfgManager has been setup.
     * 
     *  */
    public static boolean isInitialized() {
        return (bfgManager.sSharedInstance == null ? false : ((bfgManagerInternal) bfgManager.sSharedInstance).mInitialized);
    }

    /*  Indicates if all activities are in the "resumed" state.
     * 
     *  @returns True if all activities are in the "resumed" state
     * 
     *  */
    public static Boolean activitiesStateResumed() {
        bfgManagerInternal self = (bfgManagerInternal) bfgManager.sSharedInstance;
        if (self != null) {
            return ((bfgManagerInternal) bfgManager.sSharedInstance).mActivityStateResumed;
        }
        return false;
    }

    /*  Setup bfgManager
     * 
     *  @param controller  The root view controller to manage.
     * 
     *  */
    synchronized public static void initializeWithActivity(Activity controller, Bundle savedInstanceState) {
        sWorkingContext = null;

        if (sSharedInstance == null) {
            sSharedInstance = new bfgManagerInternal();
            sSharedInstance.mRootController = controller;
            ((bfgManagerInternal) sSharedInstance).setup(savedInstanceState);
        } else {

            // root controller may have changed.
            sSharedInstance.mRootController = controller;
        }
    }

    /*  Indicates that an Activity as started.
     * 
     *  @param activity Name of the Acivity that started.
     * 
     *  */
    public static void activityStarted(String activity) {
        bfgManagerInternal self = (bfgManagerInternal) bfgManager.sSharedInstance;
        if (self != null) {
            self._activityStarted(activity);
        }
    }

    /*  Indicates that an Activity has been finished.
     * 
     *  @param activityClassName The Activity class name of the finished Activity.
     * 
     *  */
    public static void activityFinished(String activityClassName) {
        bfgManagerInternal self = (bfgManagerInternal) bfgManager.sSharedInstance;
        if (self != null) {
            self._activityFinished(activityClassName);
        }
    }

    /*  Indicates that an Activity has been finished.
     * 
     *  @param activity The finished Activity.
     * 
     *  */
    public static void activityFinished(Activity activity) {
        bfgManagerInternal self = (bfgManagerInternal) bfgManager.sSharedInstance;
        if (self != null) {
            self._activityFinished(activity);
        }
    }

    /*  Indicates that a new Activity has been created.
     * 
     *  @param activity The new Activity.
     * 
     *  */
    public static void activityCreated(Activity activity) {
        bfgManagerInternal self = (bfgManagerInternal) bfgManager.sSharedInstance;
        if (self != null) {
            self._activityCreated(activity);
        }

        // Check for third party SDK initialization
        if (!bfgThirdPartySDKUtils.canInitializeUpsight(activity)) {
            bfgAppUtils.removeComponentFromManifest(activity, new ComponentName(activity, PushBroadcastReceiver.class));
        }
    }

    /*  Finishes all of the tracked Activities and clears the activity table.
     *  This is more than just removing them from the activity stack,
     *  this finishes the Activities themselves.
     * 
     */
    static public void closeAllActivities() {
        if (sSharedInstance != null) {
            Set<Activity> keys = sSharedInstance.mNewActivityTable.keySet();
            Activity[] activityStack = keys.toArray(new Activity[0]);

            for (Activity activity : activityStack) {
                try {
                    activity.finish();
                } catch (Exception e) {
                    bfgLog.e(TAG, "Error while attempting to close all activities.", e);
                }
            }

            sSharedInstance.mNewActivityTable.clear();
        }
    }

    /*  Get the parent activity for bfgManager for bfgViews instantiate 
     *  AlertDialogs
     * 
     *  @return The parent Activitiy od bfgManager
     *  */
    public static Activity getParentViewController() { return bfgManager.sSharedInstance != null ? bfgManager.sSharedInstance.mRootController : null; }

    /*  Removes duplicate activities from the activity stack
     * 
     *  @return true if an activity was finished, false otherwise
     * 
     *  */
    static public boolean removeDuplicateActivity(Activity activity) {
        return (sSharedInstance != null ? ((bfgManagerInternal) sSharedInstance).removeDuplicateActivityInternal(activity) : false);
    }

    /*  Enable or disable showing BFG Branding on cold-start.
     * 
     *  @param useBFGBranding Enables BFG Branding when true; disables otherwise.
     * 
     *  */
    static public void useBFGBranding(boolean useBFGBranding) {
        if (sSharedInstance != null) {
            ((bfgManagerInternal) sSharedInstance).mDisplayBranding = useBFGBranding;
        }
    }

    /*  Indicates if BFG Branding is used.
     * 
     *  @return true If BFG branding is being used
     * 
     *  */
    static public boolean usingBFGBranding() {
        return (sSharedInstance != null ? (((bfgManagerInternal) sSharedInstance).mDisplayBranding && ((bfgManagerInternal) sSharedInstance).mIsColdStarting) : false);
    }

    public static final String BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_COLDSTART = "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_WARMSTART = "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MAINMENU = "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED";

    public static final int BFG_ACTIVITY_STATE_CREATE = 1;
    public static final int BFG_ACTIVITY_STATE_RESUME = 2;
    public static final int BFG_ACTIVITY_STATE_PAUSE = 3;
    public static final int BFG_ACTIVITY_STATE_STOP = 4;
    public static final int BFG_ACTIVITY_STATE_START = 0;

    private static final String TAG = "bfgManager";

    abstract public boolean startBranding();

    /*  Shows an alert.
     * 
     *  */
    abstract public void showAlert(boolean createNewView);

    /*  Check for internet connection.
     * 
     *  @param calledFromSDK true if the check was requested by the SDK itself.
     *  @returns true if we have an internet connection
     * 
     *  */
    abstract public boolean checkForInternetConnection(boolean calledFromSDK);

    /*  End the session for the current subapplication.
     * 
     *  @param sessionID A string with the session's ID.
     * 
     *  */
    abstract public void setSessionEndEvent(String sessionID);

    /*  Indicates if we are currently cold-starting the application.
     * 
     *  @returns true if we are currently cold-starting.
     * 
     *  */
    abstract public boolean isColdStarting();

    /*  Show the more games screen.
     * 
     *  */
    abstract public void showMoreGames();

    /*  Show a dialog with termms of service information.
     * 
     *  */
    abstract public void showTerms();

    /*  Show a dialog with privacy information.
     * 
     *  */
    abstract public void showPrivacy();

    /*  Show a dialog with support information.
     * 
     *  */
    abstract public void showSupport();

    /*  Show as webview with the provided URL.
     * 
     *  @param url The URL to show.
     * 
     *  */
    abstract public void showWebBrowser(String url);

    abstract public void sendMoreGamesClosedMessage();

    /*  Transform a deep link into a link to the retail site.
     * 
     *  @returns A string for the transformed link 
     * 
     *  */
    public static String transformDeepLinkToRetailLink(Uri uri) {
        String retailLink = "";
        String dataString = uri.getEncodedQuery();
        String scheme = uri.getScheme();
        if (scheme.equals("market")) {
            if (uri.getHost().contains("details")) {
                retailLink = "http://play.google.com/store/apps/details?" + dataString;
            } else if (uri.getPath().contains("collection")) {
                List<String> listPaths;
                listPaths = uri.getPathSegments();
                String collString = listPaths.get(listPaths.size() - 1).toString();

                retailLink = "http://play.google.com/store/apps/collection/" + collString;
            } else {
                retailLink = "http://play.google.com/store/search?" + dataString;
            }
        } else if (scheme.equals("amzn")) {
            retailLink = "http://www.amazon.com/gp/mas/dl/android?" + dataString;
        } else {
            retailLink = uri.toString();
        }

        return retailLink;
    }

    /*  Start an activity for the given data URI.
     * 
     *  */
    public static void startActivityWithDataUri(Uri uri) throws ActivityNotFoundException {
        if (bfgManager.sSharedInstance != null) {
            ((bfgManagerInternal) bfgManager.sSharedInstance)._startActivityWithDataUri(uri);
        }
    }

    abstract public boolean navigateToURL(String location);

    static public void pause(Activity activityPaused) {
        bfgManagerInternal self = (bfgManagerInternal) bfgManager.sSharedInstance;
        if (self != null) {
            self._pause(activityPaused);
        }
    }

    static public void stop(Activity activityStopped) {
        bfgManagerInternal self = (bfgManagerInternal) bfgManager.sSharedInstance;
        if (self != null) {
            self._stop(activityStopped);
        }
    }

    static public void resume(Activity activityResumed) {
        bfgManagerInternal self = (bfgManagerInternal) bfgManager.sSharedInstance;
        if (self != null) {
            self._resume(activityResumed);
        }
    }

    static public void start(Activity activityStarted) {
        bfgManagerInternal self = (bfgManagerInternal) bfgManager.sSharedInstance;
        if (self != null) {
            self._start(activityStarted);
        }
    }

    /*  Run a command after some delay
     * 
     *  */
    static public void postDelayed(Runnable runnable, int ms) {
        bfgManagerInternal self = (bfgManagerInternal) bfgManager.sSharedInstance;
        if (self != null) {
            self._postDelayed(runnable, ms);
        }
    }

    /*  Run a command from the UI thread
     * 
     *  */
    static public void post(Runnable runnable) {
        bfgManagerInternal self = (bfgManagerInternal) bfgManager.sSharedInstance;
        if (self != null) {
            self._post(runnable);
        }
    }

    /*  Run a command from the UI thread
     * 
     *  */
    static public void postRunnable(Runnable runnable) {
        bfgManagerInternal self = (bfgManagerInternal) bfgManager.sSharedInstance;
        if (self != null) {
            self._postRunnable(runnable);
        }
    }

    /*  Set the user ID for the current session.
     * 
     *  @param identifier Long value representing the user ID.
     *  */
    abstract public void setUserID(long identifier);

    /*  The current user's ID.
     * 
     *  @returns Long value with the current user's ID.
     *  */
    abstract public long userID();

    /*  Returns the total playtime for the current user.
     * 
     *  @returns Long value with the total playtime
     *  */
    abstract public long currentPlaytime();

    abstract public void setWindowed(boolean isWindowed);

    abstract public boolean isWindowed();

    /*  Show a view controller based on a class
     * 
     *  @param cls  The class of the view that is presenting
     *  */
    abstract public void showView(Class<?> cls);

    /*  Show a view controller based on a class
     * 
     *  @param cls  The class of the view that is presenting
     *  @param showBundle A bundle to send to the view  
     *  */
    abstract public void showView(Class<?> cls, @Nullable
    Bundle showBundle);

    /*  Obtain the current bfg context.
     * 
     *  @returns  The current context for bfgManager
     * 
     *  */
    static Context getWorkingContext() {
        Context context = bfgManager.getBaseContext();
        if (context == null) {
            context = sWorkingContext;
        }
        return context;
    }

    /*  Set the current bfg context.  This is only used in cases where bfg needs
     *  access to the system when no parent activity is available.  For example, checking if
     *  a device has an Internet connection requires system features when no parent
     *  activity exists.
     * 
     *  */
    static void setWorkingContext(Context context) {
        Context parent = bfgManager.getBaseContext();
        if (parent == null) {
            sWorkingContext = context;
        }
    }
    // Context used to access system features when no parent activity exists
    protected static Context sWorkingContext = null;

    protected Activity mRootController;
    protected ConcurrentHashMap<Activity, Integer> mNewActivityTable = new ConcurrentHashMap<Activity, Integer>();
    protected ConcurrentHashMap<Integer, Boolean> mNoKeyboardClosingActivityTable = new ConcurrentHashMap<Integer, Boolean>();

    private List<bfgManagerPauseResumeDelegate> mPauseResumeDelegates = new ArrayList<bfgManagerPauseResumeDelegate>();
    private int mPauseRequests = 0;

    public static boolean isPaused() {
        return ((sSharedInstance != null) && (sSharedInstance.mPauseRequests > 0));
    }

    public static void pauseApp() {
        if (sSharedInstance != null) {
            if (sSharedInstance.mPauseRequests == 0) {
                for (bfgManagerPauseResumeDelegate delegate : sSharedInstance.mPauseResumeDelegates) {
                    delegate.bfgManagerShouldPauseGame();
                }
            }
            sSharedInstance.mPauseRequests++;
        }
    }

    public static void resumeApp() {
        if (sSharedInstance != null) {
            sSharedInstance.mPauseRequests--;
            if (sSharedInstance.mPauseRequests <= 0) {
                sSharedInstance.mPauseRequests = 0;
                for (bfgManagerPauseResumeDelegate delegate : sSharedInstance.mPauseResumeDelegates) {
                    delegate.bfgManagerShouldResumeGame();
                }
            }
        }
    }

    public static void addPauseResumeDelegate(bfgManagerPauseResumeDelegate delegate) {
        if (delegate != null) {
            if ((sSharedInstance != null) && (!sSharedInstance.mPauseResumeDelegates.contains(delegate))) {
                sSharedInstance.mPauseResumeDelegates.add(delegate);
            }
        } else {
            bfgLog.e(TAG, "PauseResumeDelegate is null.");
        }
    }

    public static void removePauseResumeDelegate(bfgManagerPauseResumeDelegate delegate) {
        if ((sSharedInstance != null) && (delegate != null)) {
            sSharedInstance.mPauseResumeDelegates.remove(delegate);
        } else {
            bfgLog.e(TAG, "PauseResumeDelegate is null.");
        }
    }

    public static void showSoftKeyboard(Activity activity) {
        bfgKeyboardUtils.showSoftKeyboard(activity);
    }

    public static void hideSoftKeyboard(Activity activity) {
        bfgKeyboardUtils.hideSoftKeyboard(activity);
    }
}

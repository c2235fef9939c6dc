/*
 * Wraps the Rave SDK and the BigFish scene pack for the BFG SDK. It builds the Rave configuration
 * from bfgSettings plus built-in defaults, starts initialization, and relays sign-in, profile,
 * display-name, login-status and app data key events to registered delegates. A single shared
 * instance, obtained through bfgRaveInternal, listens for Rave login status changes. It keeps a
 * short history of Rave IDs in memory and in SharedPreferences, so a login report can carry the
 * previous ID. Scenes are shown only after initialization and one at a time, guarded by the
 * showingRaveModal flag that startAuthFlowReporting sets and finishAuthFlowReporting clears. App
 * data key state arrives through the observer callback and, until a first usable state is seen, is
 * fetched again on a one-second timer.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAuthHomeScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignOutScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignUpEmailScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAppDataKeys;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveToast;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.ui.RaveSceneViewManager;
import co.midalor.sdk.ui.RaveToastDisplay;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The interface to Rave functionality from within the BFG SDK.
 */
public class bfgRave implements RaveLoginStatusListener, RaveAppDataKeysManager.RaveAppDataKeysStateObserver
{
    /**
     * Key inside the RAVE_PREFS preferences file under which the ID history is stored as one
     * string, entries joined by ":" and each written as "id,T" or "id,F" (for example
     * "abc,T:def,F").
     */
    private static final String CACHED_RAVE_IDS_KEY = "CachedRaveIds";

    /**
     * Log tag used by bfgRave.
     */
    private static final String TAG = "bfgRave";

    /**
     * Name of the private SharedPreferences file that holds the cached Rave ID history.
     */
    private static final String RAVE_PREFS = "RAVEPREFS";

    /**
     * Upper bound on the ID history; onLoginStatusChanged drops the oldest entries once the list
     * grows past this.
     */
    private static final short MAX_CACHED_IDS = 10;

    /**
     * Notification name posted through NSNotificationCenter each time a new Rave ID is appended to
     * the history.
     */
    private static final String BFG_RAVE_ID_CHANGED = "RaveIdChanged";

    private static final String ACCOUNT_INFO_XML_FILE_FORMAT = "AccountInfoScene.xml";

    /**
     * Delay before retryUpdateADKStateLater fetches the app data key state again.
     */
    private static final long RETRY_UPDATE_STATE_CHANGE_DELAY_MS = 1000; // ms

    /**
     * Parallel to DEFAULT_VALUES: the key at index i gets the value at index i, so both arrays
     * must keep the same length and order (14 entries each). Values are mixed types: some numbers
     * are given as strings and some flags as booleans.
     */
    private static final String[] DEFAULT_KEYS = new String[] {
            "RaveSettings.General.ServerURL",
            "RaveSettings.General.ConfigUpdateInterval",
            "RaveSettings.General.PhoneContactsUpdateInterval",
            "RaveSettings.Facebook.ContactsUpdateInterval",
            "RaveSettings.GooglePlus.ContactsUpdateInterval",
            "RaveSettings.General.AllowForceDisconnect",
            "RaveSettings.Facebook.ReadPermissions",
            "RaveSettings.General.AutoCrossAppLogin",
            "RaveSettings.General.AutoGuestLogin",
            "RaveSettings.General.ThirdPartySource",
            "RaveSettings.General.AutoInstallConfigUpdates",
            "RaveSettings.General.LogLevel",
            "BigFishSettings.General.NewsletterName",
            "RaveSettings.Facebook.AlwaysUseLiveContacts"
    };

    /**
     * Default for the DEFAULT_KEYS entry at the same index; used only when the app's "rave"
     * settings lack that key.
     */
    private static final Object[] DEFAULT_VALUES = new Object[] {
            "https://client.rave-api.com",
            "3600",
            "21600",
            "21600",
            "21600",
            false,
            "public_profile,email,user_friends,user_birthday",
            true,
            true,
            "telvator",
            true,
            "Error",
            "FREE TO PLAY NEWSLETTER",
            true
    };

    /**
     * Set once by sharedInstance and read directly by the static methods and by the initialization
     * callback.
     */
    private static bfgRave sInstance = null;
    /**
     * Guards mIsInitialized and the hand-off of the pending app data key delegate, so a delegate
     * registered during initialization is either installed at once or deferred, never lost.
     */
    private Object mInitLock;
    /**
     * Optional second listener; onLoginStatusChanged forwards every status to it after the
     * delegate has been notified.
     */
    private RaveLoginStatusListener mExternalLoginStatusListener;
    private bfgRaveDelegate mDelegate;
    /**
     * Active app data key delegate, read at completion time by selectRaveAppDataKey,
     * fetchCurrentAppDataKey and appDataKeyStateChanged.
     */
    private bfgRaveAppDataKeyDelegate mAppDataKeyDelegate;

    /**
     * Static, so the Google login choice is shared across the process; setGoogleLoginEnabled
     * writes it at most once.
     */
    private static boolean sEnableGoogleLogin = false;
    /**
     * One-way latch: once true, setGoogleLoginEnabled throws instead of changing
     * sEnableGoogleLogin.
     */
    private static boolean sHasSetGoogleLoginState = false;

    /**
     * Last fully resolved selected app data key; passed to the delegate as the old key when the
     * selection changes.
     */
    private String mCurrentAppDataKey;
    /**
     * Delegate handed to setRaveAppDataKeyDelegate before initialization finished; the init
     * callback installs it and clears this field.
     */
    private bfgRaveAppDataKeyDelegate mPendingAppDataKeyDelegate;

    /**
     * History of Rave IDs, oldest first, with the current user's ID normally last; code that
     * changes it synchronizes on the list itself.
     */
    private List<CachedRaveId> mCachedRaveIds;

    /**
     * Display name captured just before the profile scene is shown, so a change can be detected
     * when the scene succeeds.
     */
    private String mCurrentDisplayName;

    private boolean mIsInitialized;

    /**
     * Set by performCrossAppLogin and cleared by presentSignIn/presentProfile; reported as
     * loginViaCAL with the next login, then reset.
     */
    private boolean mCalRequested; // True if we requested CAL from the Rave SDK.

    /**
     * Set by presentProfile when sign-in must come first; cleared by the sign-in scene whatever
     * its result.
     */
    private boolean mHasProfileRedirect; // True if we have a flag to redirect to profile after login.

    /**
     * True until appDataKeyStateChanged sees a selected key or unresolved keys; while true,
     * timer-driven fetches feed their result back into appDataKeyStateChanged.
     */
    private boolean mWaitingForFirstAppDataKeyStateChanged;
    /**
     * Pending retry timer, or null when none is scheduled; appDataKeyStateChanged and
     * noLongerWaitingForFirstADKStateChange check and clear it under mStateChangeRetryTimerLock.
     */
    private Timer mRetryUpdateADKStateTimer;
    private Object mStateChangeRetryTimerLock;

    /**
     * Reporting object of the scene currently on screen; finishAuthFlowReporting sends its event
     * and sets this back to null.
     */
    private bfgAuthFlowReporting mAuthFlowReporting;

    /* Nested Objects */

    public static class LoginDetails
    {
        /**
         * Second-to-last entry of the ID history when the history holds at least two IDs,
         * otherwise left null.
         */
        public String previousRaveId;
        /**
         * True when performCrossAppLogin requested the cross-app login that produced this login.
         */
        public boolean loginViaCAL = false;
    }

    /**
     * Protected so that bfgRaveInternal can create the instance; collaborators start empty and the
     * ID history stays empty until loadCachedIds fills it.
     */
    protected bfgRave()
    {
        mAppDataKeyDelegate = null;
        mInitLock = new Object();
        mPendingAppDataKeyDelegate = null;
        mCachedRaveIds = new ArrayList<CachedRaveId>();
        mIsInitialized = false;
        mCalRequested = false;
        mHasProfileRedirect = false;
        // Starts true so that timer-driven state fetches are honoured until the first usable app
        // data key state arrives.
        mWaitingForFirstAppDataKeyStateChanged = true;
        mRetryUpdateADKStateTimer = null;
        mStateChangeRetryTimerLock = new Object();
    }

    /**
     * Creates the instance on first call and then returns the same one. initialize runs before
     * loadCachedIds, and the ID history is filled later on a background task, so it may still be
     * empty when the first callers use it.
     */
    public static synchronized bfgRave sharedInstance()
    {
        if (sInstance == null)
        {
            // The instance comes from bfgRaveInternal, and other methods cast it back to
            // bfgRaveInternal to reach raveId and the volatile ID helpers.
            sInstance = bfgRaveInternal.sharedInstance();
            sInstance.initialize();
            sInstance.loadCachedIds();
        }

        return sInstance;
    }

    /**
     * Builds the Rave configuration and starts scene pack initialization, then disables Rave
     * toasts, logs cross-app login events and registers this instance as the Rave login listener.
     * The completion callback is where mIsInitialized becomes true and where deferred work
     * (delegate login report, Google login, pending app data key delegate) runs.
     */
    private void initialize()
    {
        bfgLog.d(TAG, "BFG SDK - Rave initialization starting.");

        RaveCompletionListener initializationCompletionListener = new RaveCompletionListener()
        {
            @Override
            public void onComplete(RaveException e)
            {
                // A failed initialization is only logged; mIsInitialized stays false, so
                // modalCanShow keeps refusing scenes and app data key delegates stay pending.
                if (e != null)
                {
                    bfgLog.e(TAG, "Error initializing Rave", e);
                }
                else
                {
                    // Holding mInitLock makes setting mIsInitialized and taking over
                    // mPendingAppDataKeyDelegate one step relative to setRaveAppDataKeyDelegate.
                    synchronized (sInstance.mInitLock)
                    {
                        bfgLog.d(TAG, "BFG SDK - Rave initialized.");

                        sInstance.mIsInitialized = true;

                        bfgRaveInternal.sharedInstance().removeWaitingListenersOnComplete();

                        // call delegate initialized callback.
                        if (sInstance.isDelegateSet())
                        {
                            LoginDetails details = new LoginDetails();
                            // Reports whether a cross-app login was requested before
                            // initialization finished, then clears the request.
                            details.loginViaCAL = sInstance.mCalRequested;

                            // With history [A, B, C] the previous ID is B, at index size - 2; with
                            // fewer than two entries it stays null.
                            if (sInstance.mCachedRaveIds.size() > 1)
                            {
                                details.previousRaveId = sInstance.mCachedRaveIds.get(sInstance.mCachedRaveIds.size() - 2).mId;
                            }

                            sInstance.mDelegate.bfgRaveUserDidLogin(details);
                            sInstance.mCalRequested = false;
                        }

                        // cleanup volatile IDs if necessary
                        bfgRaveInternal bfgInternalInstance = ((bfgRaveInternal)sInstance);
                        // A volatile ID that already matches the current Rave ID is no longer
                        // needed, so it is cleared.
                        String volatileId = bfgInternalInstance.getVolatileRaveId();
                        if (volatileId != null && volatileId.equals(bfgInternalInstance.raveId()))
                            bfgInternalInstance.clearVolatileId();

                        // perform setup items that are dependent on initialization complete
                        if (RaveSettings.getAsBoolean("BigFishSettings.Android.GoogleLoginEnabled"))
                        {
                            Object gppClientIdObject = RaveSettings.get(RaveSettings.GooglePlus.ClientID);

                            if (gppClientIdObject != null)
                            {
                                try
                                {
                                    // Throws if the Google login state was already locked, for
                                    // example by an earlier setGoogleLoginEnabled or
                                    // finalizeGoogleLoginStatus call; the exception is logged and
                                    // initialization continues.
                                    bfgRave.sharedInstance().setGoogleLoginEnabled(true); // this will also set the global variable to true.
                                }
                                catch (RaveException ex)
                                {
                                    bfgLog.e(TAG, "Exception trying to set Google Login Enabled");
                                    ex.printStackTrace();
                                }
                            }
                            else
                            {
                                bfgLog.e(TAG, "Missing valid ClientID value for Google Authentication.");
                            }
                        }

                        // register pending key delegate
                        if (sInstance.mPendingAppDataKeyDelegate != null)
                        {
                            // Re-enters mInitLock on the same thread, which Java allows; since
                            // mIsInitialized is now true, the delegate is installed rather than
                            // deferred again.
                            bfgRave.setRaveAppDataKeyDelegate(sInstance.mPendingAppDataKeyDelegate);
                            sInstance.mPendingAppDataKeyDelegate = null;
                        }
                    }
                }
            }
        };

        // Reads the app's "rave" settings table; the table itself is changed in place by the
        // defaults and Facebook ID steps below.
        Hashtable<String, Object> configuration = (Hashtable<String, Object>)bfgSettings.get("rave");
        if (configuration != null && configuration.size() > 0)
        {
            // Fills in only keys the app did not supply, so app values always win over
            // DEFAULT_VALUES.
            addRaveDefaultsToConfig(configuration);

            Context baseContext = bfgManager.getBaseContext();

            Object rppAppIdObj = configuration.get("RaveSettings.Facebook.ApplicationId");
            // When no Facebook application ID is configured, the string resource "facebook_app_id"
            // is tried; a resource ID of 0 means the resource is absent.
            if (rppAppIdObj == null)
            {
                // Attempt to grab the application id from the string resources.
                int resId = bfgUtils.getResourceId(baseContext, "string", "facebook_app_id");
                String fbAppId = "";
                if (resId != 0)
                {
                    fbAppId = baseContext.getResources().getString(resId);
                }

                if (!TextUtils.isEmpty(fbAppId))
                {
                    configuration.put("RaveSettings.Facebook.ApplicationId", fbAppId);
                }
                else
                {
                    bfgLog.e(TAG, "facebook_app_id was not found. The user won't be able to sign in using Facebook.");

                    // Fall back to a placeholder app ID.
                    configuration.put("RaveSettings.Facebook.ApplicationId", "000000000000");
                }
            }

            // Skip permission checks if requested to do so.
            Boolean skipPermissionChecks = (Boolean)configuration.get("RaveSettings.Android.SkipPermissionChecks");
            // Only an explicit Boolean true enables skipping; a missing entry leaves the Rave
            // default, and an entry of another type would fail the cast.
            if (skipPermissionChecks != null && skipPermissionChecks == true)
            {
                bfgLog.w(TAG, "BFG SDK - Skipping Rave's permission checks.");
                RaveSettings.set(RaveSettings.Android.SkipPermissionChecks, true);
            }

            // The merged table is serialized to JSON and passed as a UTF-8 byte stream, the form
            // initializeScenePackWithConfig accepts.
            String configurationData = bfgSettings.writeToJSON(configuration);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(configurationData.getBytes(StandardCharsets.UTF_8));

            BigFishScenePack.initializeScenePackWithConfig(bfgManager.getBaseContext(), inputStream, initializationCompletionListener);
        }
        else
        {
            // Without a configuration, initialization still starts with the scene pack's own
            // defaults, and the same completion callback runs.
            BigFishScenePack.initializeScenePack(bfgManager.getBaseContext(), initializationCompletionListener);
            bfgLog.e(TAG, "Attempting to initialize Rave without configuration, this will likely fail.");
        }

        // turn off toasts
        RaveToast.setImplementation(new RaveToastDisplay()
        {
            @Override
            public void showToast(Context context, String message)
            {
                // overriding the Rave toast implementation and doing nothing ensures that all Rave
                // toasts will be disabled via this hook
            }

            @Override
            public void showWelcomeUserToast(Context context, String displayName)
            {
            }
        });

        // log cross-app login events
        BigFishScenePack.registerCALEventListener(new BigFishScenePack.BFCALEventListener()
        {
            @Override
            public void onEvent(String status)
            {
                bfgLog.d(TAG, status);
            }
        });

        // Add our login status callback to the Rave SDK Core.
        MidaLor.setLoginListener(sInstance);
    }

    /**
     * Adds each DEFAULT_KEYS entry that the configuration lacks, pairing keys and values by index;
     * existing entries are left untouched.
     */
    private static void addRaveDefaultsToConfig(Hashtable<String, Object> configuration)
    {
        for (int i = 0; i < DEFAULT_KEYS.length; ++i)
        {
            if (!configuration.containsKey(DEFAULT_KEYS[i]))
            {
                // Default config key-value doesn't exist in this configuration, set it now.
                configuration.put(DEFAULT_KEYS[i], DEFAULT_VALUES[i]);
            }
        }
    }

    public static String currentRaveDisplayName()
    {
        // Returns null before initialization completes or when there is no current user, rather
        // than querying the SDK early.
        return sharedInstance().mIsInitialized && MidaLor.getCurrentUser() != null ? MidaLor.getCurrentUser().getDisplayName() : null;
    }

    /**
     * Validates the name, pushes it to Rave, and reports the outcome to the delegate through the
     * change-display-name callbacks. Failures before the push report a RaveException made here;
     * failures from the server pass on the SDK's exception.
     */
    public static void changeRaveDisplayName(String newDisplayName)
    {
        if (newDisplayName == null)
        {
            bfgLog.e(TAG, "Attempt to change Rave display name failed, new display name cannot be null.");
            if (sharedInstance().isDelegateSet())
            {
                sharedInstance().mDelegate.bfgRaveChangeDisplayNameDidFailWithError(new RaveException("Null display name"));
            }
        }
        else if (newDisplayName.length() < 4 || newDisplayName.length() > 16)
        {
            bfgLog.e(TAG, "Rave display name must be between 4 and 16 characters");
            if (sharedInstance().isDelegateSet())
            {
                sharedInstance().mDelegate.bfgRaveChangeDisplayNameDidFailWithError(new RaveException("Display name must be 4-16 characters."));
            }
        }
        else
        {
            RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
            // Only the display name field of the change set is filled, so other user fields are
            // not part of this push.
            changes.displayName = newDisplayName.trim();
            MidaLor.usersManager.pushUserChanges(changes, new RaveCompletionListener()
            {
                @Override
                public void onComplete(RaveException e)
                {
                    if (e != null)
                    {
                        bfgLog.e(TAG, "Error: Rave display name not changed.");
                        if (sharedInstance().isDelegateSet())
                        {
                            sharedInstance().mDelegate.bfgRaveChangeDisplayNameDidFailWithError(e);
                        }
                    }
                    else
                    {
                        if (sharedInstance().isDelegateSet())
                        {
                            bfgLog.e(TAG, "BFG SDK - Rave display name changed.");
                            sharedInstance().mDelegate.bfgRaveChangeDisplayNameDidSucceed();
                        }
                    }
                }
            });
        }
    }

    /**
     * Locks the Google login state at its current value without changing it; after this,
     * setGoogleLoginEnabled always throws.
     */
    public static void finalizeGoogleLoginStatus()
    {
        sHasSetGoogleLoginState = true;
    }

    public boolean isRaveInitialized()
    {
        return mIsInitialized;
    }

    public void setupLoginStatusCallbackWithExternalCallback(RaveLoginStatusListener externalCallback)
    {
        mExternalLoginStatusListener = externalCallback;
    }

    public void setDelegate(bfgRaveDelegate delegate)
    {
        mDelegate = delegate;
    }

    /**
     * Returns true when there is no current user, so "no user" is treated the same as a guest.
     */
    public boolean isCurrentGuest()
    {
        boolean currentIsGuest = true;
        RaveUser currentUser = MidaLor.usersManager.getCurrent();
        if (currentUser != null)
        {
            currentIsGuest = currentUser.isGuest();
        }
        return currentIsGuest;
    }

    public boolean isCurrentAuthenticated()
    {
        return MidaLor.isAuthenticated();
    }

    public boolean isCurrentPersonalized()
    {
        return MidaLor.isPersonalized();
    }

    /**
     * Returns null until the Rave SDK reports it is initialized or while no user is current.
     */
    public String currentRaveId()
    {
        String currentId = null;
        if (MidaLor.isInitialized())
        {
            RaveUser currentUser = MidaLor.usersManager.getCurrent();
            currentId = currentUser != null ? currentUser.getRaveId() : null;
        }
        return currentId;
    }

    /**
     * Most recent ID in the history that differs from the current user's ID, or null when there is
     * none.
     */
    public String lastRaveId()
    {
        CachedRaveId id = lastCachedRaveId();
        return (id != null) ? id.mId : null;
    }

    public boolean isLastGuest()
    {
        CachedRaveId lastId = lastCachedRaveId();
        return (lastId != null && lastId.mGuest);
    }

    public void presentSignIn(Activity activity)
    {
        presentSignIn(activity, null);
    }

    /**
     * Shows the sign-in scene if no Rave modal is up; a request made while a modal is showing is
     * silently ignored. When Rave is not yet initialized, the delegate gets
     * bfgRaveSignInFailedWithError instead.
     */
    public void presentSignIn(Activity activity, String origin)
    {
        if (!bfgRaveInternal.sharedInstance().showingRaveModal())
        {
            // A sign-in started here is not a cross-app login, so any earlier CAL request is
            // dropped.
            mCalRequested = false; // reset our CAL flag
            Exception displayException = modalCanShow("Sign In");
            if (displayException == null)
            {
                showSignIn(activity, origin);
            }
            else if (isDelegateSet())
            {
                mDelegate.bfgRaveSignInFailedWithError(displayException);
            }
        }
    }

    public void presentProfile(Activity activity)
    {
        presentProfile(activity, null);
    }
    /**
     * Users who are logged out or are guests are sent to sign-in first with mHasProfileRedirect
     * set; everyone else goes to the profile scene.
     */
    public void presentProfile(Activity activity, String origin)
    {
        if (!bfgRaveInternal.sharedInstance().showingRaveModal() && (!MidaLor.isLoggedIn() || MidaLor.isLoggedInAsGuest()))
        {
            mHasProfileRedirect = true;
            presentSignIn(activity, origin);
        }
        else
        {
            // This branch also runs while a Rave modal is showing, in which case modalCanShow
            // reports the conflict to bfgRaveProfileFailedWithError.
            mCalRequested = false; // reset our CAL flag
            Exception displayException = modalCanShow("Profile");
            if (displayException == null)
            {
                showProfile(activity, origin);
            }
            else if (isDelegateSet())
            {
                mDelegate.bfgRaveProfileFailedWithError(displayException);
            }
        }
    }

    /**
     * Logs out only when the user is authenticated or personalized; otherwise does nothing.
     */
    public void logoutCurrentUser()
    {
        if (isCurrentAuthenticated() || isCurrentPersonalized())
        {
            MidaLor.logOut();
        }
    }
    public void logoutCurrentUserWithScene(Activity activity) throws RaveException
    {
        try
        {
            logoutCurrentUserWithScene(activity, null);
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }
    /**
     * Shows the sign-out scene for non-guest users when no Rave modal is up; a guest or an open
     * modal makes the call do nothing. A null activity throws a RaveException rather than reaching
     * the scene.
     */
    public void logoutCurrentUserWithScene(Activity activity, String origin) throws RaveException
    {
        if (activity == null)
        {
            throw new RaveException("NullPointerException: Activity instance cannot be null.");
        }

        if (!bfgRaveInternal.sharedInstance().showingRaveModal())
        {
            // Only non-guest users get the sign-out scene.
            if (!isCurrentGuest())
            {
                RaveSignOutScene scene = new RaveSignOutScene(activity);
                scene.setSceneCompleteListener(new BigFishSceneCompleteListener()
                {
                    public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData data, RaveException exception)
                    {
                        // Logs the scene result only when a delegate is set and there was no
                        // error; no delegate callback is made for sign-out.
                        if (isDelegateSet() && exception == null)
                        {
                            String logMessage = String.format("SignOut scene completed with status %s", result.toString());
                            bfgLog.debug(TAG, logMessage);
                        }

                        // Always runs, so the modal flag is cleared whatever the scene's result
                        // was.
                        finishAuthFlowReporting();
                    }
                });

                startAuthFlowReporting(scene, "sign out", origin);
                scene.show();
            }
        }
    }

    public void presentNewsletterSignUp(Activity activity)
    {
        presentNewsletterSignUp(activity, null);
    }
    /**
     * Shows the email newsletter sign-up scene for users who are not authenticated, reporting
     * through the sign-in delegate callbacks. Success also records the newsletter subscription in
     * bfgSettings.
     */
    public void presentNewsletterSignUp(Activity activity, String origin)
    {
        if (activity == null)
        {
            bfgLog.e(TAG, "Cannot present newsletter scene, activity instance cannot be null.");
            Exception exception = new RaveException("NullPointerException: Activity instance cannot be null.");
            if (isDelegateSet())
            {
                mDelegate.bfgRaveSignInFailedWithError(exception);
            }

            return;
        }

        if (!bfgRaveInternal.sharedInstance().showingRaveModal())
        {
            if (!MidaLor.isAuthenticated())
            {
                try
                {
                    RaveSignUpEmailScene newsletterScene = new RaveSignUpEmailScene(activity, "", true);
                    newsletterScene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                        public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData data, RaveException exception) {
                            // Runs before the delegate dispatch, so the modal flag is already
                            // cleared when the delegate callbacks fire.
                            finishAuthFlowReporting();

                            if (isDelegateSet()) {
                                switch (result) {
                                    case RESULT_SUCCESSFUL:
                                        setNewsletterSignedUp(true);
                                        mDelegate.bfgRaveSignInSucceeded();
                                        break;
                                    case RESULT_CANCELED:
                                        mDelegate.bfgRaveSignInCancelled();
                                        break;
                                    case RESULT_ERROR:
                                        mDelegate.bfgRaveSignInFailedWithError(exception);
                                        break;
                                }
                            }
                        }
                    });

                    startAuthFlowReporting(newsletterScene, "newsletter signup", origin);
                    newsletterScene.show();
                }
                catch (RaveAlreadyAuthenticatedException e)
                {
                    // Already authenticated, so there is nothing to show.
                    bfgLog.w(TAG, "Ignoring RaveAlreadyAuthenticatedException exception. It should never happen, but we are logged in, so OK.");
                }
                catch (Exception e)
                {
                    // startAuthFlowReporting may already have set the modal flag before show
                    // threw, so it is cleared here to allow later scenes.
                    bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
                    bfgLog.e(TAG, e.getMessage());
                    if (isDelegateSet())
                    {
                        mDelegate.bfgRaveSignInFailedWithError(e);
                    }
                }
            }
        }
    }

    /**
     * True when the stored subscription flag is set or when the user is authenticated, so
     * authenticated users always count as subscribed.
     */
    public boolean getNewsletterSignedUp()
    {
        return (bfgSettings.getBoolean("newsletter_subscribed", false)
                || isCurrentAuthenticated());
    }

    public void setNewsletterSignedUp(boolean newsletterSignedUp)
    {
        // Persisted immediately with write so the flag survives a restart.
        bfgSettings.set("newsletter_subscribed", newsletterSignedUp);
        bfgSettings.write();
    }

    /* Private Helpers */

    private CachedRaveId lastCachedRaveId()
    {
        // Walks the history from newest to oldest and stops at the first ID that differs from the
        // current one. For [A, B, C] with current C it returns B; if every entry equals the
        // current ID it returns null. When there is no current ID, the newest entry is returned.
        CachedRaveId lastId = null;

        // Walk backward to find the most recent cached ID that isn't the current user's.
        synchronized (mCachedRaveIds)
        {
            ListIterator<CachedRaveId> listIterator = mCachedRaveIds.listIterator(mCachedRaveIds.size());
            while (listIterator.hasPrevious())
            {
                lastId = listIterator.previous();
                if (!lastId.mId.equals(currentRaveId()))
                {
                    break;
                }
                else
                {
                    lastId = null;
                }
            }
        }

        return lastId;
    }

    /**
     * Reads the stored history string on an AsyncTask and appends each non-empty ":"-separated
     * entry to the list. Empty segments, such as those left by an ID with no value, are skipped.
     */
    private void loadCachedIds()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // Without a base context nothing is loaded and the history stays empty.
                if (bfgManager.getBaseContext() != null)
                {
                    SharedPreferences prefs = bfgManager.getBaseContext().getSharedPreferences(RAVE_PREFS, Context.MODE_PRIVATE);
                    String cachedIds = prefs.getString(CACHED_RAVE_IDS_KEY, "");
                    String[] rawIds = cachedIds.split(":");

                    synchronized (sInstance.mCachedRaveIds)
                    {
                        for (String rawId : rawIds)
                        {
                            if (!TextUtils.isEmpty(rawId))
                            {
                                CachedRaveId encodedId = new CachedRaveId(rawId);
                                sInstance.mCachedRaveIds.add(encodedId);
                            }
                        }
                    }
                }

                return null;
            }
        }.execute();
    }

    /**
     * Serializes the history on an AsyncTask as entries joined by ":", with no trailing separator,
     * and commits it. For [abc guest, def registered] the stored value is "abc,T:def,F".
     */
    private void saveCachedIds()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                SharedPreferences prefs = bfgManager.getBaseContext().getSharedPreferences(RAVE_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                String ids = "";

                // Building the string under the list lock keeps it from mixing two versions of the
                // history.
                synchronized (mCachedRaveIds)
                {
                    int numberOfIds = mCachedRaveIds.size();
                    for (int i = 0; i < numberOfIds; i++)
                    {
                        CachedRaveId cachedId = mCachedRaveIds.get(i);
                        ids = ids.concat(cachedId.toString());

                        if (i < numberOfIds - 1)
                            ids = ids.concat(":");
                    }
                }

                editor.putString(CACHED_RAVE_IDS_KEY, ids).commit();
                return null;
            }
        }.execute();
    }

    /**
     * Returns an exception describing why a scene cannot be shown, or null when it can; callers
     * pass it to the delegate instead of throwing. The initialization check comes first, so an
     * uninitialized SDK is reported even if a modal is up.
     */
    private Exception modalCanShow(String modalViewName)
    {
        Exception displayException = null;

        if (!mIsInitialized)
        {
            displayException = new Exception("Unable to display " + modalViewName + " modal view. Rave is not initialized.");
        }
        else if (bfgRaveInternal.sharedInstance().showingRaveModal())
        {
            displayException = new Exception("Unable to display " + modalViewName + " modal view. A Rave modal is already being displayed.");
        }

        return displayException;
    }

    /**
     * Sets mCalRequested so that the next login report carries loginViaCAL = true, then asks the
     * scene pack to check for a cross-app login. Only an error is reported here; a successful
     * login arrives through onLoginStatusChanged.
     */
    public void performCrossAppLogin(Activity activity)
    {
        mCalRequested = true;

        BigFishScenePack.checkCrossAppLogin(new RaveCompletionListener()
        {
            @Override
            public void onComplete(RaveException e)
            {
                if (e != null)
                {
                    if (isDelegateSet())
                    {
                        mDelegate.bfgRaveUserLoginError(e);
                    }
                }
            }
        });
    }

    /**
     * Shows the auth home scene for users who are not authenticated; already authenticated users
     * or an open modal make the call do nothing. The scene result goes to the sign-in delegate
     * callbacks, including the COPPA result when sign-up data is returned.
     */
    private void showSignIn(Activity activity, String origin) {
        if (activity == null) {
            bfgLog.e(TAG, "Cannot show sign in scene, activity instance cannot be null.");
            Exception exception = new RaveException("NullPointerException: Activity instance cannot be null.");
            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(exception);
            }
            return;
        }

        if (!bfgRaveInternal.sharedInstance().showingRaveModal()) {
            if (!MidaLor.isAuthenticated()) {
                RaveAuthHomeScene authHomeScene = new RaveAuthHomeScene(activity);
                authHomeScene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                    @Override
                    public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData data,
                                                RaveException exception) {
                        if (isDelegateSet()) {
                            switch (result) {
                                case RESULT_SUCCESSFUL:
                                    mDelegate.bfgRaveSignInSucceeded();
                                    bfgLog.d(TAG, "BFG SDK - Rave sign in succeeded.");
                                    if (data != null) {
                                        mDelegate.bfgRaveSignInCOPPAResult(data.passedCoppaCheck);
                                    }
                                    // Carries out the redirect that presentProfile requested
                                    // before sending the user to sign-in, then clears the flag.
                                    if (mHasProfileRedirect) {
                                        presentProfile(activity);
                                        mHasProfileRedirect = false;
                                    }
                                    break;
                                case RESULT_CANCELED:
                                    bfgLog.d(TAG, "BFG SDK - Rave sign in cancelled.");
                                    mHasProfileRedirect = false;
                                    mDelegate.bfgRaveSignInCancelled();
                                    break;
                                case RESULT_ERROR:
                                    bfgLog.d(TAG, "BFG SDK - Rave sign in failed.");
                                    mHasProfileRedirect = false;
                                    mDelegate.bfgRaveSignInFailedWithError(exception);
                                    break;
                            }
                        }

                        // Called after the delegate dispatch, so the modal flag is still set while
                        // those callbacks run.
                        finishAuthFlowReporting();
                    }
                });
                try {
                    startAuthFlowReporting(authHomeScene, "authStart", origin);
                    authHomeScene.show();
                } catch (Exception e) {
                    bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
                    bfgLog.e(TAG, "Failed to show Rave SignIn view", e);
                    if (isDelegateSet()) {
                        mDelegate.bfgRaveSignInFailedWithError(e);
                    }
                }
            }
        }
    }

    /**
     * Shows the account info scene and maps its result to the profile delegate callbacks. On
     * success it also reports a display-name change when the name differs from the one captured
     * before the scene opened.
     */
    private void showProfile(Activity activity, String origin)
    {
        if (activity == null)
        {
            bfgLog.e(TAG, "Cannot show profile scene, activity instance cannot be null.");
            Exception exception = new RaveException("NullPointerException: Activity instance cannot be null.");
            if (isDelegateSet())
            {
                mDelegate.bfgRaveProfileFailedWithError(exception);
            }
            return;
        }

        if (!bfgRaveInternal.sharedInstance().showingRaveModal())
        {
            RaveAccountInfoScene accountInfoScene = new RaveAccountInfoScene(activity);

            String xmlFilename = "AccountInfoScene.xml";
            accountInfoScene.setXmlFilename(xmlFilename);

            accountInfoScene.setSceneCompleteListener(new BigFishSceneCompleteListener()
            {
                @Override
                public void onSceneComplete(RaveCallbackResult status, BigFishSignUpData data, RaveException exception)
                {
                    if (isDelegateSet())
                    {
                        switch (status)
                        {
                            case RESULT_CANCELED:
                                mDelegate.bfgRaveProfileCanceled();
                                break;
                            case RESULT_SUCCESSFUL:
                                mDelegate.bfgRaveProfileSucceeded();
                                if (MidaLor.getCurrentUser() != null)
                                {
                                    String currentDisplayName = MidaLor.getCurrentUser().getDisplayName();
                                    // An empty name, or one equal to the snapshot taken before
                                    // show, does not count as a change.
                                    if (!TextUtils.isEmpty(currentDisplayName) && !currentDisplayName.equals(mCurrentDisplayName))
                                    {
                                        mDelegate.bfgRaveChangeDisplayNameDidSucceed();
                                    }
                                }
                                break;
                            case RESULT_ERROR:
                                mDelegate.bfgRaveProfileFailedWithError(exception);
                                break;
                        }
                    }

                    finishAuthFlowReporting();
                }
            });

            try
            {
                startAuthFlowReporting(accountInfoScene, "profile", origin);

                if (MidaLor.getCurrentUser() != null)
                {
                    // Snapshot taken after reporting starts and before show, so the comparison on
                    // success covers only edits made in this scene.
                    mCurrentDisplayName = MidaLor.getCurrentUser().getDisplayName();
                }

                accountInfoScene.show();
            }
            catch (Exception e)
            {
                bfgRaveInternal.sharedInstance().setShowingRaveModal(false);

                bfgLog.e(TAG, "Failed to show Rave Profile view", e);

                if (isDelegateSet())
                {
                    mDelegate.bfgRaveProfileFailedWithError(e);
                }
            }
        }
    }

    /* RaveLoginStatusListener Protocol Methods */

    @Override
    public void onLoginStatusChanged(RaveLoginStatus loginStatus, RaveException e)
    {
        if (MidaLor.getCurrentUser() != null)
        {
            synchronized (mCachedRaveIds)
            {
                // Appends only when the history is empty or its last entry differs from the
                // current ID, so repeated callbacks for one user add nothing.
                if (mCachedRaveIds.size() == 0 || !((bfgRaveInternal)sharedInstance()).raveId().equals(mCachedRaveIds.get(mCachedRaveIds.size() - 1).mId))
                {
                    mCachedRaveIds.add(new CachedRaveId(MidaLor.getCurrentUser()));

                    // Keep only the 10 most recently used IDs.
                    while (mCachedRaveIds.size() > MAX_CACHED_IDS)
                        mCachedRaveIds.remove(0);

                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFG_RAVE_ID_CHANGED, null), 0);

                    // Persisting and notifying happen only when the history actually changed.
                    saveCachedIds();
                }
            }
        }

        switch (loginStatus)
        {
            case ERROR:
                if (isDelegateSet())
                {
                    bfgLog.d(TAG, "BFG SDK - Rave error when login status changed.");
                    mDelegate.bfgRaveUserLoginError(e);
                }
                break;
            case LOGGED_IN:
                if (isDelegateSet())
                {
                    bfgLog.d(TAG, "BFG SDK - Rave user logged in.");
                    LoginDetails details = new LoginDetails();
                    details.loginViaCAL = mCalRequested;
                    details.previousRaveId = null;

                    // The last cached entry is the current user, so the previous one comes before it.
                    if (mCachedRaveIds.size() > 1)
                    {
                        details.previousRaveId = mCachedRaveIds.get(mCachedRaveIds.size() - 2).mId;
                    }

                    mDelegate.bfgRaveUserDidLogin(details);
                    mCalRequested = false;
                }
                break;
            case LOGGED_OUT:
                bfgLog.d(TAG, "BFG SDK - Rave user logged out.");
                if (isDelegateSet())
                {
                    mDelegate.bfgRaveUserDidLogout();
                }
                break;
            default:
                break;
        }

        if (mExternalLoginStatusListener != null)
            mExternalLoginStatusListener.onLoginStatusChanged(loginStatus, e);
    }

    /* Private Helpers */

    private boolean isDelegateSet()
    {
        boolean setupSuccessfully = true;

        if (mDelegate == null)
        {
            bfgLog.e(TAG, "bfgRaveDelegate is not set.  The bfgRaveDelegate must be set to receive any callbacks from Rave");
            setupSuccessfully = false;
        }

        return setupSuccessfully;
    }

    /* Public Helpers */

    public boolean getGoogleLoginEnabled()
    {
        return sEnableGoogleLogin;
    }

    /**
     * Sets the Google login choice once and then locks it. Any later call throws a RaveException
     * naming the locked state, for example "Rave already initialized with Google Login Enabled."
     */
    public void setGoogleLoginEnabled(boolean enabled) throws RaveException
    {
        if (sHasSetGoogleLoginState)
        {
            String errorMessage = "";
            errorMessage += "Rave already initialized with Google Login ";

            errorMessage += (sEnableGoogleLogin) ? "Enabled. " : "Disabled. ";
            errorMessage += "Cannot reset Google support after initialization.";

            throw new RaveException(errorMessage);
        }

        sEnableGoogleLogin = enabled;
        // Mirrored into the scene pack's static flag so its scenes follow the same choice.
        ModalWindowScene.HAS_ENABLED_GOOGLE_LOGIN = enabled;

        // lock the Google login state
        finalizeGoogleLoginStatus();
    }

    /**
     * One history entry: a Rave ID plus whether it belonged to a guest, stored as "id,T" or
     * "id,F".
     */
    private static class CachedRaveId
    {
        String mId;
        boolean mGuest;

        public CachedRaveId(String encodedRaveId)
        {
            String cleanedId = encodedRaveId;

            // Only a string that splits into exactly two parts is accepted; otherwise mId stays
            // null and mGuest false.
            String[] components = cleanedId.split(",");
            if (components.length == 2)
            {
                mId = components[0];
                // Anything other than "T", including "F", means not a guest.
                mGuest = components[1].equals("T");
            }
        }

        public CachedRaveId(String id, boolean guest)
        {
            mId = id;
            mGuest = guest;
        }

        public CachedRaveId(RaveUser user)
        {
            mId = user.getRaveId();
            mGuest = user.isGuest();
        }

        @Override
        public String toString()
        {
            String idString;
            // An entry with no ID serializes to an empty string, which loadCachedIds skips when
            // reading back.
            if (mId != null)
            {
                idString = mId.concat(mGuest ? ",T" : ",F");
            }
            else
            {
                idString = "";
                bfgLog.d(TAG, "Problem converting CachedRaveId to string.  id is null");
            }

            return idString;
        }
    }

    /**
     * Callbacks the app implements to receive sign-in, login, profile and display-name results;
     * they fire only while a delegate is set.
     */
    public interface bfgRaveDelegate
    {
        public void bfgRaveSignInCOPPAResult(boolean passedCOPPA);

        public void bfgRaveSignInSucceeded();

        public void bfgRaveSignInCancelled();

        public void bfgRaveSignInFailedWithError(Exception e);


        public void bfgRaveUserDidLogout();


        public void bfgRaveUserLoginError(Exception e);

        public void bfgRaveUserDidLogin(LoginDetails loginDetails);


        public void bfgRaveProfileSucceeded();

        public void bfgRaveProfileFailedWithError(Exception e);

        public void bfgRaveProfileCanceled();

        public void bfgRaveChangeDisplayNameDidSucceed();

        public void bfgRaveChangeDisplayNameDidFailWithError(Exception e);
    }

    /* Application Data Key Support */

    public static void setRaveAppDataKeyDelegate(bfgRaveAppDataKeyDelegate delegate)
    {
        if (sInstance != null)
        {
            synchronized (sInstance.mInitLock)
            {
                if (sInstance.mIsInitialized)
                {
                    sInstance.mAppDataKeyDelegate = delegate;

                    // set self as observer
                    RaveAppDataKeys.setStateObserver(sInstance);

                    // The scheduled fetch covers the case where no state change is pushed after
                    // the observer is registered.
                    sInstance.retryUpdateADKStateLater();
                }
                else
                {
                    bfgLog.d(TAG, "Attempt to register RaveAppDataKeyDelegate before Rave has been initialized. Deferring until Rave is initialized.");
                    sInstance.mPendingAppDataKeyDelegate = delegate;
                }
            }
        }
        else
        {
            bfgLog.d(TAG, "Attempt to register RaveAppDataKeyDelegate before Rave has been initialized. Delegate will not be registered.");
        }
    }

    /**
     * The delegate is read when the selection completes, not when the call is made, so whichever
     * delegate is set at that time gets the result; with none set, the result is dropped.
     */
    public static void selectRaveAppDataKey(String key)
    {
        RaveAppDataKeys.selectKey(key, new RaveCompletionListener()
        {
            @Override
            public void onComplete(RaveException e)
            {
                bfgRaveAppDataKeyDelegate delegate = sharedInstance().mAppDataKeyDelegate;

                if (delegate != null)
                {
                    if (e == null)
                    {
                        delegate.bfgRaveSelectAppDataKeyDidSucceed();
                    }
                    else
                    {
                        delegate.bfgRaveSelectAppDataKeyDidFailWithError(e);
                    }
                }
            }
        });
    }

    /**
     * Success is decided by the key alone: a null key goes to the failure callback even when no
     * exception is given.
     */
    public static void fetchCurrentAppDataKey()
    {
        RaveAppDataKeys.fetchSelected(new RaveAppDataKeysManager.AppDataKeyListener()
        {
            @Override
            public void onComplete(String key, RaveException e)
            {
                bfgRaveAppDataKeyDelegate delegate = sharedInstance().mAppDataKeyDelegate;
                if (delegate != null)
                {
                    if (key != null)
                    {
                        delegate.bfgRaveFetchCurrentAppDataKeyDidSucceed(key);
                    }
                    else
                    {
                        delegate.bfgRaveFetchCurrentAppDataKeyDidFailWithError(e);
                    }
                }
            }
        });
    }

    /**
     * Handles a pushed or polled app data key state. A selected key with nothing unresolved
     * reports a change only when it differs from the previous key; unresolved keys are reported
     * along with the current key. Both end the initial wait. A state with neither schedules a
     * retry.
     */
    @Override
    public void appDataKeyStateChanged(String selected, List<String> unresolved)
    {
        synchronized (mStateChangeRetryTimerLock)
        {
            if (selected != null && (unresolved == null || unresolved.size() == 0))
            {
                String oldKey = mCurrentAppDataKey;
                mCurrentAppDataKey = selected;

                // A repeated state with the same selected key does not notify the delegate again;
                // the first selection reports an old key of null.
                if (mAppDataKeyDelegate != null && !selected.equals(oldKey))
                {
                    mAppDataKeyDelegate.bfgRaveAppDataKeyDidChange(selected, oldKey);
                }

                noLongerWaitingForFirstADKStateChange();
            }
            else if (unresolved != null && unresolved.size() > 0)
            {
                if (mAppDataKeyDelegate != null)
                {
                    mAppDataKeyDelegate.bfgRaveAppDataKeyDidReturnUnresolvedKeys(unresolved, mCurrentAppDataKey);
                }

                noLongerWaitingForFirstADKStateChange();
            }
            else
            {
                bfgLog.d(TAG, "appDataKeyStateChanged returned null ADK and empty unresolvedKeys");

                // No usable state yet; schedule a retry unless one is already pending.
                if (mRetryUpdateADKStateTimer == null)
                {
                    retryUpdateADKStateLater();
                }
            }
        }
    }

    /**
     * Cancels any pending retry and ends the initial wait; callers hold
     * mStateChangeRetryTimerLock.
     */
    private void noLongerWaitingForFirstADKStateChange()
    {
        if (mRetryUpdateADKStateTimer != null)
        {
            mRetryUpdateADKStateTimer.cancel();
            mRetryUpdateADKStateTimer = null;
        }

        mWaitingForFirstAppDataKeyStateChanged = false;
    }

    /* Auth Flow Reporting */

    private void startAuthFlowReporting(ModalWindowScene scene, String loginSource, String origin) {
        bfgRaveInternal.sharedInstance().setShowingRaveModal(true);

        mAuthFlowReporting = scene.getAuthFlowReporting();
        mAuthFlowReporting.init();
        mAuthFlowReporting.setOrigin(origin);
        mAuthFlowReporting.logSceneShown(loginSource);

        // In case the RaveSceneViewManager is not started yet, start.
        RaveSceneViewManager sceneViewManager = MidaLor.getManager().getSceneViewManager();
        if (sceneViewManager.getState() == RaveSceneViewManager.ViewManagerState.STOPPED) {
            MidaLor.onStart(scene.getActivity());
        }
    }

    /**
     * Sends the reporting event at most once per scene and always clears the modal flag, even when
     * no reporting was started.
     */
    private void finishAuthFlowReporting() {
        if (mAuthFlowReporting != null) {
                mAuthFlowReporting.sendCustomEvent();
                mAuthFlowReporting = null;
        }
        bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
    }

    /* Backend Support */

    /**
     * Get the plugin type used to authenticate the current user. If the user
     * is not authenticated, return value signifies none.
     * @return one of: none, big_fish, facebook, google, or unknown_auth
     */
    public String getCurrentAuthenticatedPlugin()
    {
        String authPlugin = "none";

        // Checks token sources in a fixed order and the first match wins; an authenticated user
        // with no token from any of the three sources gets "unknown_auth".
        if (bfgRave.sharedInstance().isCurrentAuthenticated())
        {
            authPlugin = "unknown_auth";

            if (MidaLor.authenticationManager.getCurrentTokenFrom("BigFish", RaveConnectPlugin.RaveTokenType.ACCESS) != null)
            {
                authPlugin = "big_fish";
            }
            else if (MidaLor.authenticationManager.getCurrentTokenFrom("Facebook", RaveConnectPlugin.RaveTokenType.ACCESS) != null)
            {
                authPlugin = "facebook";
            }
            else if (MidaLor.authenticationManager.getCurrentTokenFrom("Google+", RaveConnectPlugin.RaveTokenType.ACCESS) != null)
            {
                authPlugin = "google";
            }
        }

        return authPlugin;
    }

    // Helpers

    private void retryUpdateADKStateLater()
    {
        mRetryUpdateADKStateTimer = new Timer();
        mRetryUpdateADKStateTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                RaveAppDataKeys.fetchCurrentState(new RaveAppDataKeysManager.RaveAppDataKeysStateListener()
                {
                    @Override
                    public void onComplete(String selected, List<String> rejected, List<String> unresolved, RaveException exception)
                    {
                        if (exception == null)
                        {
                            synchronized (mStateChangeRetryTimerLock)
                            {
                                // Checked under the same lock as appDataKeyStateChanged, so a real
                                // state change that already arrived makes the polled result be
                                // ignored.
                                if (mWaitingForFirstAppDataKeyStateChanged)
                                {
                                    appDataKeyStateChanged(selected, unresolved);
                                }
                            }
                        }
                        else
                        {
                            bfgLog.d(TAG, "Exception while attempting to fetch ADK state", exception);
                        }
                    }
                });
            }
        }, RETRY_UPDATE_STATE_CHANGE_DELAY_MS);
    }
}

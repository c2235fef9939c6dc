/*
 * Keeps one shared registry of placement providers and passes placement events, activity resume
 * and activity pause to each enabled provider. initialize must run first: it creates the provider
 * list, suppresses placements until a Rave id arrives, and subscribes to two resume notifications.
 * Suppression is a counter; when it drops to zero, names queued with deferPlacement are replayed
 * to their providers. The replay happens at once if the app is resumed, or on the next onResume
 * otherwise. onResume and onPause skip interstitial activities and act only when the mResumed flag
 * changes; they also drive game launch and resume logging.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.text.TextUtils;

import com.telvator.bfglib.bfgInterstitials.bfgInterstitialActivity;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class bfgPlacementsInternal extends bfgPlacements
{

    private static final String TAG = "bfgPlacementsInternal";
    public static bfgPlacementsInternal sSharedInstance = new bfgPlacementsInternal();

    /**
     * onResume, onPause and the registry's logPlacement skip providers whose isEnabled is false,
     * but deferred replays in flushDeferred call logPlacement without that check.
     */
    public static interface PlacementProvider
    {
        public boolean isEnabled();
        public boolean isPresenting();
        public void logPlacement(String placementName);
        public void onResume(Activity resumingActivity);
        public void onPause();
    }

    private List<PlacementProvider> mProviders;
    /**
     * Depth of nested suppress requests; a positive value means suppressed, and it never goes
     * below zero.
     */
    private int mSuppressed = 0;
    private boolean mResumed;
    private boolean mFlushDeferredOnResume;
    private boolean mLogGameOnResume;
    /**
     * Placement names waiting for suppression to lift, each mapped to the providers that asked for
     * it, with no provider listed twice for one name.
     */
    private Map<String, List<PlacementProvider>> mDeferredPlacements = new HashMap<String, List<PlacementProvider>>();
    /**
     * Stays null until a launch log sees a non-null UDID, and that is what makes the first log
     * game_launched rather than game_resumed.
     */
    private String mCurrBFGUDID;


    private bfgPlacementsInternal() {}

    public static synchronized void initialize()
    {
        // Every method that walks mProviders relies on this list, so each throws a
        // NullPointerException if initialize has not run.
        sSharedInstance.mProviders = new ArrayList<PlacementProvider>();
        bfgInterstitialManager.initialize();
        bfgPHPlacement.initialize();
        // Starts at suppress depth one; the Rave callback below releases it, which flushes any
        // placements deferred in the meantime.
        sSharedInstance.setSuppressPlacement(true);
        bfgRaveInternal.sharedInstance().waitForRaveId(new bfgRaveInternal.RaveIdListener() {
            @Override
            public void onComplete(String raveId) {
                bfgPlacementsInternal.sSharedInstance.setSuppressPlacement(false);
            }
        });

        // Both notifications are routed by method name to notification_app_resume on the shared
        // instance.
        NSNotificationCenter.defaultCenter().addObserver(sSharedInstance, "notification_app_resume", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
        NSNotificationCenter.defaultCenter().addObserver(sSharedInstance, "notification_app_resume", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
    }

    public static void registerProvider(PlacementProvider provider)
    {
        sSharedInstance.mProviders.add(provider);
    }

    /**
     * Repeated calls for the same name and provider queue it once; only flushDeferred replays the
     * queue.
     */
    public static void deferPlacement(String placementName, PlacementProvider provider)
    {
        List<PlacementProvider> providerNames = sSharedInstance.mDeferredPlacements.get(placementName);
        if (providerNames == null) {
            providerNames = new ArrayList<PlacementProvider>();
            sSharedInstance.mDeferredPlacements.put(placementName, providerNames);
        }
        if (!providerNames.contains(provider)) {
            providerNames.add(provider);
        }
    }

    public static boolean isPresentingPlacement()
    {
        for (PlacementProvider provider : sSharedInstance.mProviders) {
            if (provider.isPresenting()) {
                return true;
            }
        }
        return false;
    }

    public static void onResume(Activity resumingActivity)
    {
        // Interstitial activities are excluded, so opening or closing one does not count as
        // leaving or returning to the game, and mResumed turns repeated resumes into no-ops.
        if (!(resumingActivity instanceof bfgInterstitialActivity)) {
            if (!sSharedInstance.mResumed) {
                sSharedInstance.mResumed = true;
                for (PlacementProvider provider : sSharedInstance.mProviders) {
                    if (provider.isEnabled()) {
                        provider.onResume(resumingActivity);
                    }
                }
                // Launch or resume logging and deferred flushing requested while paused run here,
                // after the providers have resumed.
                if (sSharedInstance.mLogGameOnResume)
                {
                    sSharedInstance.logGameResume();
                }
                if (sSharedInstance.mFlushDeferredOnResume)
                {
                    sSharedInstance.flushDeferred();
                }
            }
        }
    }

    public static void onPause(Activity pausedActivity)
    {
        if (!(pausedActivity instanceof bfgInterstitialActivity)) {
            if (sSharedInstance.mResumed) {
                sSharedInstance.mResumed = false;
                for (PlacementProvider provider : sSharedInstance.mProviders) {
                    if (provider.isEnabled()) {
                        provider.onPause();
                    }
                }
            }
        }
    }

    public static synchronized boolean getSuppressPlacement()
    {
        return sSharedInstance.mSuppressed > 0;
    }

    public static boolean getDebugMode()
    {
        // The setting is read, but debug mode is always reported as off.
        bfgSettings.get("placementDebugMode", Boolean.FALSE);
        return false;
    }

    private void flushDeferred()
    {
        mFlushDeferredOnResume = false;
        // The map is copied and cleared before any provider is called, so a provider that defers
        // again inside logPlacement adds to the fresh map instead of changing the one being
        // iterated.
        Map<String, List<PlacementProvider>> copyMap = new HashMap<String, List<PlacementProvider>>(sSharedInstance.mDeferredPlacements);
        sSharedInstance.mDeferredPlacements.clear();
        for (Map.Entry<String, List<PlacementProvider>> entry : copyMap.entrySet()) {
            List<PlacementProvider> providers = entry.getValue();
            for (PlacementProvider provider : providers) {
                provider.logPlacement(entry.getKey());
            }
        }
    }

    private void logGameResume()
    {
        mLogGameOnResume = false;
        String placement = "game_resumed";
        String newBFGUDID = bfgUtils.bfgUDID();
        bfgManager.getBaseContext();
// Save the current BFGUDID to determine if we need to log a launch or resume.
// If there has never been a BFGUDID, this will be launch, not resume.
        if ((this.mCurrBFGUDID == null) && (newBFGUDID != null)) {
            placement = "game_launched";
            this.mCurrBFGUDID = newBFGUDID;
        }
        this.logPlacement(placement);
    }

    /**
     * While paused, this only sets a flag so that onResume logs the event later; otherwise it logs
     * at once.
     */
    public void notification_app_resume(NSNotification notification)
    {
        if (!mResumed) {
            mLogGameOnResume = true;
        } else {
            logGameResume();
        }
    }

    @Override
    public synchronized void setSuppressPlacement(boolean suppress)
    {
        boolean isSuppressed = getSuppressPlacement();
        // Example: at depth 1, suppress false gives max(0, 0) = 0; at depth 0, suppress false
        // gives max(-1, 0) = 0, so an extra release cannot push the count negative.
        mSuppressed = Math.max((suppress ? 1 : -1) + mSuppressed, 0);
        // Only a change from suppressed to unsuppressed triggers the flush; a release that leaves
        // the depth above zero, or one made at zero, does nothing.
        if (isSuppressed && !getSuppressPlacement()) {
            if (mResumed) {
                flushDeferred();
            } else {
                mFlushDeferredOnResume = true;
            }
        }
    }

    @Override
    public void logPlacement(String name) {
        // Null or empty names are logged as errors and sent to no provider.
        if (TextUtils.isEmpty(name)) {
            bfgLog.e(TAG, "Attempt to log empty placement");
        } else {
            for (PlacementProvider provider : mProviders) {
                if (provider.isEnabled()) {
                    provider.logPlacement(name);
                }
            }
        }
    }

}

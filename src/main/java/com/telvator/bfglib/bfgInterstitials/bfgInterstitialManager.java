/*
 * Shows and pre-caches server-defined interstitial scenarios for named placements, one at a time,
 * through a single shared manager instance. A show claims the presenting slot, arms a five-second
 * expiry timer and calls cachePlacement. That call waits for a game token and a Rave id, fetches
 * the scenario JSON with Volley, reduces localized values to the response language, parses the
 * result with Gson and downloads every image asset before reporting completion. The presenting
 * fields are shared by Volley, timer and activity callbacks under mInterstitialManagerLock, and
 * mPresentingId is bumped on every clear so late callbacks of a cancelled show detect they are
 * stale. initialize must run before any request is queued.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.app.Activity;
import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialTransitionParam;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgPlacementsDebugUI;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the callback target of the interstitial activity and as a placement provider
 * registered with bfgPlacementsInternal. Placements logged by the game arrive through
 * logPlacement, and user actions inside the interstitial arrive through the did... methods.
 */
public class bfgInterstitialManager implements bfgInterstitialActivity.Manager, bfgPlacementsInternal.PlacementProvider {

    private static final String TAG = "bfgInterstitialManager";

    /**
     * Created eagerly at class load; the private constructor keeps this the only instance, and the
     * static entry points forward to it.
     */
    private static bfgInterstitialManager sSharedInstance = new bfgInterstitialManager();

    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes of disk space for Volley's cache, which holds the
     * scenario images.
     */
    private static final int DISK_CACHE_SIZE = 15*1024*1024;
    /**
     * Used when the bfg_interstitial_service setting is absent.
     */
    private static final String DEFAULT_INTERSTITIAL_SERVER_URL = "https://scenario.interstitials.example/scenario/v1/scenario";
    /**
     * Per-image socket timeout of 30,000 ms, applied with no retries.
     */
    private static final int IMAGE_DOWNLOAD_TIMEOUT_MS = 30*1000;
    /**
     * 10,000 ms, used both as the transition POST timeout and as the longest wait on its future.
     */
    private static final int TRANSITION_EVENT_TIMEOUT_MS = 10*1000;
    private static final String CACHE_CONTROL_HEADER = "Cache-Control";
    /**
     * 72 * 60 * 60 = 259,200 seconds, written as max-age into image responses that carry no
     * Cache-Control header, so Volley keeps those images on disk for three days.
     */
    private static final int DEFAULT_CACHE_HEADER_EXPIRATION_S = 72*60*60;
    /**
     * 5,000 ms bounds a whole show. It sets the expiry timer, the scenario request timeout, and
     * the timeOutSeconds value of 5 sent with every error report.
     */
    private static final int SHOW_TIMEOUT_MS = 5*1000;

    /**
     * Built in initialize with its own disk cache and network; it stays null until then.
     */
    private RequestQueue mRequestQueue;

    /**
     * Non-null from the moment showPlacement claims the slot until the show is cleared;
     * isPresenting and the one-show-at-a-time check both read it.
     */
    private String mPresentingPlacement = null;
    /**
     * Set only when all assets of an in-sync show have downloaded, so an activity that attaches
     * earlier waits for onCompletion to hand the scenario over.
     */
    private bfgInterstitialScenarioParam mPresentingScenario = null;
    /**
     * The activity displaying the current scenario. Once it is set, clearing a show ends this
     * activity instead of resetting fields, and detachPresentingActivity does the reset.
     */
    private bfgInterstitialActivity mPresentingActivity = null;
    private PlacementListener mPresentingListener = null;
    /**
     * Generation counter: each show captures its value and clearPresenting increments it, so a
     * callback whose captured value differs belongs to a cancelled show.
     */
    private int mPresentingId = 0;
    /**
     * Last tracking record whose clicked field was non-zero; it is kept after the show ends and
     * read through lastClickedTracking.
     */
    private bfgInterstitialTrackingParams mLastClickedParam;

    /**
     * Guards the presenting fields and the timer. Java monitors are re-entrant, so isShowingInSync
     * and clearPresenting may be called while the lock is already held.
     */
    private Object mInterstitialManagerLock = new Object();
    /**
     * Non-null only while a show waits for its scenario; the timer task, clearPresenting and
     * onCompletion each set it back to null.
     */
    private Timer mShowExpirationTimer;

    /**
     * Callbacks for a single show. A timeout is reported from the Timer thread, while the other
     * callbacks come from request queue deliveries or from the interstitial activity.
     */
    public interface PlacementListener {
        /**
         * The interstitial for the placement has been displayed.
         * @param placementKey The key for the placement that caused this callback
         */
        void onShown(String placementKey);

        /**
         * The interstitial for the placement has been clicked.
         * @param placementKey The key for the placement that caused this callback
         */
        void onClicked(String placementKey);

        /**
         * The interstitial for the placement has been dismissed.
         * @param placementKey The key for the placement that caused this callback
         */
        void onDismissed(String placementKey);

        /**
         * The interstitial for the placement has thrown an error.
         * @param placementKey The key for the placement that caused this callback
         * @param ex The exception thrown
         */
        void onError(String placementKey, Exception ex);
    }

    /**
     * Callbacks for a public cachePlacement call, which downloads a scenario and its images
     * without showing it.
     */
    public interface CacheListener {
        /**
         * The placement has been cached.
         * @param placementKey The key for the placement that caused this callback
         */
        void onCompletion(String placementKey);

        /**
         * The placement has thrown an error.
         * @param placementKey The key for the placement that caused this callback
         * @param ex The exception thrown
         */
        void onError(String placementKey, Exception ex);
    }

    /**
     * Internal hook between the scenario fetch and the asset download. Returning false from
     * onScenarioFetched stops the flow, and then neither completion nor error follows.
     */
    private interface InternalCacheListener {
        /**
         * Called once the scenario is fetched from the server.
         * @return return {@code true} if the flow should continue to downloading the
         * graphic resources of the scenario
         */
        boolean onScenarioFetched();

        /**
         * The placement has been cached.
         * @param scenario The parsed scenario that was cached
         */
        void onCompletion(bfgInterstitialScenarioParam scenario);

        /**
         * The placement has thrown an error.
         * @param e The exception thrown
         */
        void onError(Exception e);
    }

    private bfgInterstitialManager() {}

    public static bfgInterstitialManager getInstance() {
        return sSharedInstance;
    }

    /**
     * Null until a tracking record with a click has been handled.
     */
    public static bfgInterstitialTrackingParams lastClickedTracking() {
        return sSharedInstance.mLastClickedParam;
    }

    /**
     * Public shows never defer when placements are suppressed; only logPlacement passes true.
     */
    public static void showPlacement(final String placementKey, final PlacementListener listener) {
        sSharedInstance.showPlacement(placementKey, false, listener);
    }

    /**
     * Always lets the asset download run and maps the internal callbacks to the caller's key; a
     * null listener just caches silently.
     */
    public static void cachePlacement(final String placementKey, final CacheListener listener) {
        sSharedInstance.cachePlacement(placementKey, new InternalCacheListener() {
            @Override
            public boolean onScenarioFetched() {
                return true;
            }

            @Override
            public void onCompletion(bfgInterstitialScenarioParam scenario) {
                if (listener != null) {
                    listener.onCompletion(placementKey);
                }
            }

            @Override
            public void onError(Exception ex) {
                if (listener != null) {
                    listener.onError(placementKey, ex);
                }
            }
        });
    }

    /**
     * Accepts only the first activity that attaches while a placement is pending; a later one, or
     * one arriving when nothing is pending, is ignored. On acceptance it suppresses further
     * placements and pauses the app. If the scenario is already cached it presents at once;
     * otherwise onCompletion presents it later.
     */
    protected static void attachPresentingActivity(bfgInterstitialActivity presentingActivity) {
        if (sSharedInstance.mPresentingActivity == null && sSharedInstance.mPresentingPlacement != null) {
            bfgPlacements.sharedInstance().setSuppressPlacement(true);
            bfgManager.pauseApp();
            sSharedInstance.mPresentingActivity = presentingActivity;
            if (sSharedInstance.mPresentingScenario != null) {
                presentingActivity.presentWithScenario(sSharedInstance.mPresentingScenario);
            }
        }
    }

    /**
     * Only the attached activity can release the slot. Releasing resets every presenting field and
     * undoes the pause and suppression set in attachPresentingActivity; any other activity is
     * ignored.
     */
    protected static void detachPresentingActivity(bfgInterstitialActivity presentingActivity) {
        if (presentingActivity == sSharedInstance.mPresentingActivity) {
            sSharedInstance.mPresentingActivity = null;
            sSharedInstance.mPresentingPlacement = null;
            sSharedInstance.mPresentingScenario = null;
            sSharedInstance.mPresentingListener = null;
            bfgManager.resumeApp();
            bfgPlacements.sharedInstance().setSuppressPlacement(false);
        }
    }

    /**
     * Builds a Volley queue over a disk cache in the bfginterstitials folder of the app cache
     * directory and a HurlStack network. It then subscribes to token refresh notifications, starts
     * the queue and registers as a placement provider. Without a game service id the manager still
     * initializes, but isEnabled reports false.
     */
    public static synchronized void initialize() {
        String cachePath = bfgManager.getBaseContext().getCacheDir().getAbsolutePath() + "/bfginterstitials";
        Cache cache = new DiskBasedCache(new File(cachePath), DISK_CACHE_SIZE);
        Network network = new BasicNetwork(new HurlStack());
        sSharedInstance.mRequestQueue = new RequestQueue(cache, network);
        // Registration is skipped when no default center exists, and token refreshes then never
        // cancel a show. The observer method is named by string, so it must match
        // handleTokenChangeNotification.
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().addObserver(sSharedInstance, "handleTokenChangeNotification", "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION", null);
        }
        sSharedInstance.mRequestQueue.start();
        bfgPlacementsInternal.registerProvider(sSharedInstance);

        if (bfgGameTokenManager.getGameServiceId() == null) {
            bfgLog.i(TAG, "Disabled, no game service id");
        }
    }

    /**
     * Replaces language maps with their entry for the given language, in place. For language "en",
     * {"title":{"en":"Hi","fr":"Salut"}} becomes {"title":"Hi"}. A second pass recurses into
     * objects held in arrays; an object value without the language key is left as is and is not
     * descended into. A JSON error on one key is logged, and the remaining keys are still
     * processed.
     */
    private static void flattenJSON(JSONObject json, String language) {
        Iterator<String> currentKeys = json.keys();
        while (currentKeys.hasNext()) {
            String currentKey = currentKeys.next();
            try {
                JSONObject currentObject = null;
                // Values that are not objects, or objects lacking the language key, keep their
                // current value.
                if (json.get(currentKey) instanceof JSONObject) {
                    currentObject = (JSONObject) json.get(currentKey);
                }
                if (currentObject != null && currentObject.has(language) && null != currentObject.get(language)) {
                    json.put(currentKey, currentObject.get(language));
                }
            } catch (JSONException ex) {
                bfgLog.e(TAG, "JSON flattening failed with error " + ex.getMessage());
            }
        }

        // A fresh iterator is needed because the first one is exhausted.
        currentKeys = json.keys();
        while (currentKeys.hasNext()) {
            String currentKey = currentKeys.next();

            try {
                JSONArray currentArray = null;
                if (json.get(currentKey) instanceof JSONArray) {
                    currentArray = (JSONArray) json.get(currentKey);
                }
                if (currentArray != null) {
                    // For example {"buttons":[{"label":{"en":"OK"}}]} ends with label "OK" once
                    // the recursive call flattens the array element.
                    for (int i = 0; i < currentArray.length(); i++) {
                        JSONObject currentObject = null;

                        if (currentArray.get(i) instanceof JSONObject) {
                            currentObject = (JSONObject) currentArray.get(i);
                        }
                        if (currentObject != null) {
                            flattenJSON(currentObject, language);
                        }
                    }
                }
            } catch (JSONException ex) {
                bfgLog.e(TAG, "JSON flattening failed with error " + ex.getMessage());
            }
        }
    }

    /**
     * Cancels any show in progress when the game token is refreshed; clearPresenting does nothing
     * if no show is pending.
     */
    @SuppressWarnings("unused")
    public void handleTokenChangeNotification(NSNotification notification) {
        if (mPresentingPlacement != null) {
            bfgLog.d(TAG, "Game token refreshed, cancelling " + mPresentingPlacement);
        }
        clearPresenting();
    }

    /**
     * Allows only one show at a time. While another show is pending, the listener gets onError
     * carrying the key of the placement already showing, not placementKey, and nothing else
     * changes. Otherwise the slot is claimed, the timer is armed and the scenario is fetched.
     * deferOnSuppression asks bfgPlacementsInternal to take this placement back when placements
     * are suppressed.
     */
    private void showPlacement(final String placementKey, final boolean deferOnSuppression, final PlacementListener listener) {
        if (mPresentingPlacement != null) {
            bfgLog.e(TAG, "Attempted to show " + placementKey +" while " + mPresentingPlacement + " is showing");
            if (listener != null) {
                listener.onError(mPresentingPlacement, new Exception("Already showing " + mPresentingPlacement));
            }
        } else {
            mPresentingPlacement = placementKey;
            mPresentingListener = listener;
            // Captured before any asynchronous work so that each callback below can compare it
            // with mPresentingId.
            final int showingId = mPresentingId;
            synchronized (mInterstitialManagerLock) {
                // After 5,000 ms the task clears the show and sends "Interstitial timed out after
                // 5s" to error reporting. It then reports the same exception to the listener saved
                // before clearing, because clearPresenting may null mPresentingListener.
                mShowExpirationTimer = new Timer();
                mShowExpirationTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (mInterstitialManagerLock) {
                            mShowExpirationTimer = null;
                            PlacementListener presentingListener = mPresentingListener;
                            clearPresenting();
                            Exception e = new Exception(String.format("Interstitial timed out after %ss", SHOW_TIMEOUT_MS / 1000));
                            logErrorWithMessage(placementKey, e.getMessage());
                            if (presentingListener != null) {
                                presentingListener.onError(placementKey, e);
                            }
                        }
                    }
                }, SHOW_TIMEOUT_MS);

                cachePlacement(placementKey, new InternalCacheListener() {
                    @Override
                    public boolean onScenarioFetched() {
                        // Runs once the scenario has parsed. A stale show returns false, and its
                        // listener has already been told "Placement cancelled". Under suppression
                        // the show is reported as an error, cleared and optionally deferred, and
                        // false skips the asset download. Otherwise the interstitial activity is
                        // launched right away so it can attach while images load, and true
                        // continues the download.
                        boolean shouldContinue = false;
                        synchronized (mInterstitialManagerLock) {
                            boolean showingInSync = isShowingInSync(showingId, listener);
                            if (showingInSync) {
                                if (bfgPlacementsInternal.getSuppressPlacement()) {
                                    bfgLog.debug(TAG, "Placements suppressed, not showing " + placementKey);
                                    if (deferOnSuppression) {
                                        bfgPlacementsInternal.deferPlacement(placementKey, sSharedInstance);
                                    }
                                    if (mPresentingListener != null) {
                                        mPresentingListener.onError(mPresentingPlacement, new Exception("Placements suppressed"));
                                    }
                                    clearPresenting();
                                } else {
                                    if (mShowExpirationTimer != null) {
                                        //mShowExpirationTimer being null means the timer expired already, shouldn't continue
                                        //mPresentingActivity will be null at this point and should be set after the above line from
                                        //attachPresentingActivity
                                        bfgManager.sharedInstance().showView(bfgInterstitialActivity.class);
                                    }
                                    shouldContinue = true;
                                }
                            }
                        }
                        return shouldContinue;
                    }

                    @Override
                    public void onCompletion(bfgInterstitialScenarioParam scenario) {
                        // The timer is cancelled first so it cannot time out a show whose assets
                        // are all in. An in-sync show stores the scenario, presents it if an
                        // activity is already attached and fires onShown. onShown therefore fires
                        // once assets are ready, whether or not the activity has attached yet.
                        synchronized (mInterstitialManagerLock) {
                            if (mShowExpirationTimer != null) {
                                mShowExpirationTimer.cancel();
                                mShowExpirationTimer = null;
                            }
                            if (isShowingInSync(showingId, listener)) {
                                mPresentingScenario = scenario;
                                if (mPresentingActivity != null) {
                                    //If there's an activity attached, we assume it's waiting for a scenario to display
                                    mPresentingActivity.presentWithScenario(scenario);
                                }
                                if (mPresentingListener != null) {
                                    mPresentingListener.onShown(mPresentingPlacement);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        // Only an in-sync show is cleared and reported here; a stale one was
                        // already told it was cancelled by isShowingInSync.
                        synchronized (mInterstitialManagerLock) {
                            if (isShowingInSync(showingId, listener)) {
                                //Keep the listener, clearPresenting may reset it
                                PlacementListener presentingListener = mPresentingListener;
                                String presentingPlacement = mPresentingPlacement;
                                clearPresenting();
                                if (presentingListener != null) {
                                    presentingListener.onError(presentingPlacement, ex);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns false when the show that captured showingId has been cleared since. In that case it
     * tells that listener "Placement cancelled", using the current mPresentingPlacement, which may
     * be null or another placement. Example: show A captures 0; a token refresh clears it and
     * mPresentingId becomes 1; A's later response compares 0 with 1 and is dropped.
     */
    private boolean isShowingInSync(int showingId, PlacementListener listener) {
        boolean showingInSync = true;
        synchronized (mInterstitialManagerLock) {
            if (showingId != mPresentingId) {
                showingInSync = false;
                if (listener != null) {
                    listener.onError(mPresentingPlacement, new Exception("Placement cancelled"));
                }
            }
        }
        return showingInSync;
    }

    /**
     * Does nothing when nothing is presenting. Otherwise it bumps the generation and cancels the
     * timer. With an activity attached, only endPresentation is called, and the fields stay set
     * until detachPresentingActivity runs for that activity. Without one, the fields are reset
     * here.
     */
    private void clearPresenting() {
        synchronized (mInterstitialManagerLock) {
            if (mPresentingPlacement != null) {
                mPresentingId++;
                if (mShowExpirationTimer != null) {
                    mShowExpirationTimer.cancel();
                    mShowExpirationTimer = null;
                }
                if (mPresentingActivity != null) {
                    mPresentingActivity.endPresentation();
                } else {
                    mPresentingPlacement = null;
                    mPresentingScenario = null;
                    mPresentingListener = null;
                }
            }
        }
    }

    /**
     * Chains three asynchronous steps: wait for a game token, wait for a Rave id, then GET the
     * scenario. A token failure or a network error goes straight to listener.onError. A response
     * missing "language" or failing conformsToRequirements is reported to both the listener and
     * error reporting. With a null listener the assets are always downloaded.
     */
    private void cachePlacement(final String placementKey, final InternalCacheListener listener) {
        bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener() {
            @Override
            public void onCompletion(final String token) {
                bfgRaveInternal.sharedInstance().waitForRaveId(new bfgRaveInternal.RaveIdListener() {
                    @Override
                    public void onComplete(String raveId) {
                        synchronized (mInterstitialManagerLock) {
                            String baseServiceURL = bfgSettings.getString("bfg_interstitial_service", DEFAULT_INTERSTITIAL_SERVER_URL);
                            // Builds
                            // base?user=<raveId>:raveid&gametoken=<token>&placement=<key>&timezone=<zone
                            // id>, for example ending in timezone=Europe/Paris.
                            String serviceURL = String.format("%s?user=%s:raveid&gametoken=%s&placement=%s&timezone=%s",
                                    baseServiceURL, raveId, token, placementKey, TimeZone.getDefault().getID());

                            //Generate request for scenario
                            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, serviceURL, null,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            synchronized (mInterstitialManagerLock) {
                                                String language;
                                                try {
                                                    // The response's language selects which entry of
                                                    // each localized map flattenJSON keeps.
                                                    language = response.getString("language");
                                                } catch (JSONException e) {
                                                    if (listener != null) {
                                                        listener.onError(e);
                                                    }
                                                    logErrorWithException(placementKey, e);
                                                    return;
                                                }
                                                flattenJSON(response, language);

                                                //Dynamically turn returned payload into bfgInterstitialScenarioParams
                                                Gson gson = new Gson();
                                                // Gson maps the flattened JSON onto the scenario
                                                // fields and ignores keys the class does not
                                                // declare.
                                                final bfgInterstitialScenarioParam scenario = gson.fromJson(response.toString(), bfgInterstitialScenarioParam.class);
                                                if (!scenario.conformsToRequirements()) {
                                                    Exception e = new Exception("Scenario failed to conform to requirements");
                                                    if (listener != null) {
                                                        listener.onError(e);
                                                    }
                                                    logErrorWithException(placementKey, e);
                                                } else {
                                                    if (listener == null || listener.onScenarioFetched()) {
                                                        downloadAllGraphicAssets(scenario, listener, placementKey);
                                                    }
                                                }
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                // Network failures reach the listener only and are not sent to
                                // error reporting.
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (listener != null) {
                                        listener.onError(error);
                                    }
                                }
                            }) {
                                @Override
                                public Map getHeaders() throws com.android.volley.AuthFailureError {
                                    Map<String, String> headers = new HashMap<String, String>();
                                    String credentials = "CLIENT_USER:CLIENT_PASSWORD";
                                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                                    headers.put("Authorization", auth);
                                    return headers;
                                }
                            };
                            // One attempt with a 5,000 ms timeout and no backoff. Caching is off,
                            // so each show fetches a fresh scenario.
                            request.setRetryPolicy(new DefaultRetryPolicy(SHOW_TIMEOUT_MS, 0, 0));
                            request.setShouldCache(false);
                            mRequestQueue.add(request);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                if (listener != null) {
                    listener.onError(e);
                }
            }
        });
    }

    /**
     * Downloads every asset URL of the scenario through Volley and caches each bitmap on the
     * scenario. loadRequests holds the requests still outstanding: each success removes its URL,
     * and the last one triggers onCompletion. The first failure cancels all others, empties the
     * map and reports once, so later errors find an empty map and do nothing. All requests are
     * created before any is queued, so the map cannot empty early.
     */
    private void downloadAllGraphicAssets(final bfgInterstitialScenarioParam scenario, final InternalCacheListener listener, final String placementKey) {
        final List<String> allAssetUrls = scenario.allAssets();
        final Map<String, ImageRequest> loadRequests = new HashMap<String, ImageRequest>();
        // Duplicate URLs share one map key, and put keeps only the last request. Because only map
        // values are queued, each URL downloads once.
        for (final String currentURL : allAssetUrls) {
            //Generate image request for each asset, allows Volley to do caching, etc.
            ImageRequest imageRequest = new ImageRequest(currentURL, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    synchronized (mInterstitialManagerLock) {
                        scenario.cacheImage(currentURL, response);
                        loadRequests.remove(currentURL);
                        if (loadRequests.size() == 0) {
                            if (listener != null) {
                                listener.onCompletion(scenario);
                            }
                        }
                    }
                }
            }, 0, 0, Bitmap.Config.ARGB_8888,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            synchronized (mInterstitialManagerLock) {
                                if (loadRequests.size() != 0) {
                                    loadRequests.remove(currentURL);
                                    for (Map.Entry<String, ImageRequest> requestEntry : loadRequests.entrySet()) {
                                        requestEntry.getValue().cancel();
                                    }
                                    loadRequests.clear();
                                    if (listener != null) {
                                        listener.onError(error);
                                    }
                                    logErrorWithException(placementKey, error);
                                }
                            }
                        }
                    }) {
                @Override
                protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
                    // Adding max-age=259200 before the superclass parses cache headers lets the
                    // disk cache serve the image for 72 hours instead of treating it as already
                    // expired. This is done only when the server sent no Cache-Control.
                    if (response.headers.get(CACHE_CONTROL_HEADER) == null) {
                        response.headers.put(CACHE_CONTROL_HEADER, "max-age=" + DEFAULT_CACHE_HEADER_EXPIRATION_S);
                    }
                    return super.parseNetworkResponse(response);
                }
            };
            // Zero retries and zero backoff give a single 30,000 ms attempt per image.
            imageRequest.setRetryPolicy(new DefaultRetryPolicy(IMAGE_DOWNLOAD_TIMEOUT_MS, 0, 0));
            loadRequests.put(currentURL, imageRequest);
        }

        for (ImageRequest currentRequest : loadRequests.values()) {
            mRequestQueue.add(currentRequest);
        }
    }

    /**
     * Falls back to toString when getMessage is null, as with a VolleyError built without a
     * message, so the report still names the exception class. A null exception is logged with an
     * empty message.
     */
    private static void logErrorWithException(String placementKey, Exception e) {
        if (e == null) {
            logErrorWithMessage(placementKey, "");
        } else {
            logErrorWithMessage(placementKey, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /**
     * Sends an "interstitialError" generic error with the channel, the placement, the message and
     * the 5-second show timeout. Hashtable rejects null values, so a null message is sent as an
     * empty string.
     */
    private static void logErrorWithMessage(String placementKey, String message) {
        bfgLog.e(TAG, "Logging error for " + placementKey + " error = " + message);
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("channelSource", "BFinterstitials");
        params.put("placementName", placementKey);
        params.put("message", message == null ? "" : message);
        params.put("timeOutSeconds", SHOW_TIMEOUT_MS/1000);
        bfgReporting.sharedInstance().logGenericError("interstitialError", params);
    }

    /**
     * Ignores null. A non-zero clicked flag records the click and fires onClicked; every record,
     * clicked or not, goes to reporting.
     */
    private void handleTracking(bfgInterstitialTrackingParams tracking) {
        if (tracking != null) {
            if (tracking.clicked != 0) {
                mLastClickedParam = tracking;
                if (mPresentingListener != null) {
                    mPresentingListener.onClicked(mPresentingPlacement);
                }
            }
            bfgReporting.sharedInstance().logTracking(tracking);
        }
    }

    @Override
    public void onResume(Activity resumingActivity) {

    }

    @Override
    public void onPause() {

    }

    /**
     * Only logs; the show stays active.
     */
    @Override
    public void failedToDeliverPayload(bfgInterstitialActivity activity) {
        bfgLog.e(TAG, "Payload deliver failed for " + mPresentingPlacement);
    }

    @Override
    public void didRequestPayloadDelivery(bfgInterstitialActivity activity, final String payload) {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null && payload != null) {
            nc.postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_PAYLOAD", payload), 0);
        }
    }

    @Override
    public void didShowOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams tracking) {
        handleTracking(tracking);
    }

    @Override
    public void didRequestDismissal(bfgInterstitialActivity activity, bfgInterstitialTrackingParams tracking) {
        handleTracking(tracking);
        if (sSharedInstance.mPresentingListener != null) {
            sSharedInstance.mPresentingListener.onDismissed(sSharedInstance.mPresentingPlacement);
        }
        clearPresenting();
    }

    @Override
    public void didRequestOpenReferralURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams tracking) {
        handleTracking(tracking);
        if (!TextUtils.isEmpty(url)) {
            bfgManager.sharedInstance().navigateToURL(url);
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }
        clearPresenting();
    }

    @Override
    public void didRequestOpenInternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams tracking) {
        // Opens the URL in the in-app browser rather than through navigateToURL.
        handleTracking(tracking);
        if (!TextUtils.isEmpty(url)) {
            bfgManager.sharedInstance().showWebBrowser(url);
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }
        clearPresenting();
    }

    @Override
    public void didRequestOpenDeepLink(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams tracking) {
        handleTracking(tracking);
        if (!TextUtils.isEmpty(url)) {
            // ACTION_VIEW is started from the interstitial activity. If no app handles the URL,
            // the failure is logged and the show still ends.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                bfgLog.e(TAG, "Deep linking failed for " + mPresentingPlacement + " URL:" + url);
            }
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }
        clearPresenting();
    }

    @Override
    public void didRequestOpenExternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams tracking) {
        handleTracking(tracking);
        if (!TextUtils.isEmpty(url)) {
            Uri externalUri = Uri.parse(url);
            String finalUrl = externalUri.toString();
            if (bfgUtils.googleAid() != null) {
                finalUrl = externalUri.buildUpon().appendQueryParameter("google_aid", bfgUtils.googleAid()).toString();
            } else if (bfgUtils.getUniqueIdentifier() != null) {
                finalUrl = externalUri.buildUpon().appendQueryParameter("android_id", bfgUtils.getUniqueIdentifier()).toString();
            } else {
                bfgLog.e(TAG, "Unable to add identifying query parameter to external url.");
            }
            ((bfgManagerInternal) bfgManager.sharedInstance()).navigateToURL(finalUrl, true);
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }
        clearPresenting();
    }

    @Override
    public void didRequestOpenAppStore(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams tracking) {
        handleTracking(tracking);
        if (!TextUtils.isEmpty(url)) {
            bfgManager.sharedInstance().navigateToURL(url);
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }
        clearPresenting();
    }

    @Override
    public void didRequestOpenSurvey(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams tracking) {
        handleTracking(tracking);
        if (!TextUtils.isEmpty(url)) {
            String raveId = bfgRave.sharedInstance().currentRaveId();
            String bfgUDID = bfgUtils.bfgUDID();
            String sessionId = ((bfgManagerInternal) bfgManagerInternal.sharedInstance()).playSessionId;
            String androidId = bfgUtils.getUniqueIdentifier();
            String googleAdId = bfgUtils.googleAid();
            String amazonAdId = bfgUtils.amazonAid();

            String adParam;
            if (!TextUtils.isEmpty(googleAdId)) {
                adParam = "googleAdvertisingId";
            } else {
                adParam = "amazonAdvertisingId";
            }

            Uri.Builder builder = Uri.parse(url).buildUpon()
                    .appendQueryParameter("raveID", raveId)
                    .appendQueryParameter("BFGUDID", bfgUDID)
                    .appendQueryParameter("sessionID", sessionId)
                    .appendQueryParameter("androidId", androidId);
            Uri builtUri = builder.appendQueryParameter(adParam, !TextUtils.isEmpty(googleAdId) ? googleAdId : amazonAdId).build();
            bfgManager.sharedInstance().showWebBrowser(builtUri.toString());
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }
        clearPresenting();
    }

    @Override
    public void didRequestPurchase(bfgInterstitialActivity activity, String productId, bfgInterstitialTrackingParams tracking) {
        handleTracking(tracking);
        if (!TextUtils.isEmpty(productId)) {
            if (bfgPurchase.sharedInstance().canStartPurchase(productId)) {
                bfgPurchase.sharedInstance().beginPurchase(productId);
            } else {
                bfgLog.e(TAG, "Unable to start purchase for " + productId);
            }
        } else {
            bfgLog.e(TAG, "Unable to purchase with null productId. Bad data in interstitial from server.");
        }
        clearPresenting();
    }

    @Override
    public void didTriggerOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams tracking) {
        handleTracking(tracking);
    }

    @Override
    public void willPerformTransition(bfgInterstitialActivity activity, bfgInterstitialTransitionParam transition) {
        Intent transitionIntent = new Intent(activity, TransitionDispatchService.class);
        transitionIntent.setData(Uri.parse(transition.id));
        activity.startService(transitionIntent);
    }

    @Override
    public boolean isPresenting() {
        return mPresentingPlacement != null;
    }

    @Override
    public void logPlacement(final String placementName) {
        if (bfgPlacementsInternal.getDebugMode()) {
            bfgPlacementsDebugUI.requestPlacementHandlingUserInput(placementName);
        } else {
            if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
                bfgLog.i(TAG, "Not logging placement: Rave modal is currently displaying.");
            } else {
                sSharedInstance.showPlacement(placementName, true, null);
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return bfgGameTokenManager.getGameServiceId() != null;
    }

    /**
     * IntentService handles each intent on its worker thread, one at a time. Each intent carries a
     * transition id as its data. Once a token arrives, the service POSTs to the transition
     * endpoint plus that id through the shared request queue and waits for the result, which is
     * discarded; failures are only logged.
     */
    public static class TransitionDispatchService extends IntentService {
        public TransitionDispatchService() {
            super("TransitionDispatchService");
        }

        @Override
        public void onHandleIntent(Intent intent) {
            // Reverses the Uri.parse done in willPerformTransition.
            final String transitionId = intent.getData().toString();
            bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener() {
                @Override
                public void onCompletion(String token) {
                    // The base comes from bfg_interstitial_transition_service when set. The id is
                    // appended to the path, followed by user, gametoken and timezone values shaped
                    // like those of the scenario request.
                    String serviceURL = bfgSettings.getString("bfg_interstitial_transition_service", "https://scenario.interstitials.example/scenario/v1/transitions/") + transitionId + "?user=" + bfgRave.sharedInstance().currentRaveId() + ":raveid&gametoken=" + token + "&timezone=" + TimeZone.getDefault().getID();
                    // The future serves as both success and error listener, which lets this thread
                    // block on the outcome.
                    RequestFuture<String> future = RequestFuture.newFuture();
                    StringRequest request = new StringRequest(Request.Method.POST, serviceURL, future, future) {
                        @Override
                        public Map getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<String, String>();
                            String credentials = "CLIENT_USER:CLIENT_PASSWORD";
                            String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                            headers.put("Authorization", auth);
                            return headers;
                        }
                    };
                    request.setRetryPolicy(new DefaultRetryPolicy(TRANSITION_EVENT_TIMEOUT_MS, 0, 0));
                    request.setShouldCache(false);
                    // Relies on initialize having created the shared queue.
                    sSharedInstance.mRequestQueue.add(request);

                    try {
                        // Blocks for up to 10,000 ms. An HTTP or network failure surfaces as
                        // ExecutionException, and a wait past the limit as TimeoutException.
                        String ret = future.get(TRANSITION_EVENT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        bfgLog.e(TAG, "Dispatch for transition " + transitionId + "interrupted");
                    } catch (ExecutionException e) {
                        bfgLog.e(TAG, "Execution exception for dispatch of transition " + transitionId);
                    } catch (TimeoutException e) {
                        bfgLog.e(TAG, "Dispatch of transition " + transitionId + "timed out");
                    }
                }

                @Override
                public void onError(Exception e) {
                    // Without a token nothing is sent.
                    bfgLog.e(TAG, "Dispatch for transition " + transitionId + " failed due to " + e.getMessage());
                }
            });
        }
    }
}

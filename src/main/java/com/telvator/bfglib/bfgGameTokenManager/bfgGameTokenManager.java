/*
 * Static token cache with a single in-flight refresh. initialize drops a stored token whose
 * environment differs from the manifest's and starts a refresh when none is stored. waitForToken
 * either answers at once or queues its listener and starts the refresh if none is running. The
 * Volley callback stores the token with its environment and then drains the queue through
 * refreshEnded. sWaitingListeners' monitor guards both the queue and the sRefreshing flag, so two
 * callers can never start two requests.
 */
package com.telvator.bfglib.bfgGameTokenManager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the game token that the game's services (interstitials) are called with. The game is known to the
 * game token service by its game service id (setting game_service_identifier); without one there are no
 * tokens. A token is kept in the settings with the environment it was issued for (the manifest's
 * com.telvator.BFGEnviron); a missing token, or one of another environment, is fetched anew, and
 * BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION is posted as the refresh starts.
 */
public class bfgGameTokenManager {

    /**
     * Posted with a null object when a refresh starts, before the request is queued.
     */
    public static final String BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION = "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION";

    private static final String TAG = bfgGameTokenManager.class.getSimpleName();
    /**
     * The game service id is appended, for example id "abc" gives
     * ".../gametoken/v1/VAR_BUNDLE_ID/abc", before standardizeGetURL builds the final URL.
     */
    private static final String GAME_TOKEN_SERVICE = "VAR_SERVER/gametoken/v1/VAR_BUNDLE_ID/";
    private static final String ENVIRONMENT_METADATA_KEY = "com.telvator.BFGEnviron";
    /**
     * Used when the manifest has no environment meta-data or the package info can't be read.
     */
    private static final String DEFAULT_ENVIRONMENT = "prod";

    /** Told the token once there is one, or why there is none. */
    public interface TokenListener {
        void onCompletion(String token);

        void onError(Exception e);
    }

    /**
     * Listeners waiting on the current refresh; it is emptied by refreshEnded.
     */
    private static final List<TokenListener> sWaitingListeners = new ArrayList<TokenListener>();
    /**
     * True from the start of refreshToken until refreshEnded; it is read and written only under
     * the sWaitingListeners lock.
     */
    private static boolean sRefreshing;

    public static void initialize()
    {
        if (getGameServiceId() == null)
        {
            bfgLog.i(TAG, "No game service id: no game tokens.");
            return;
        }

        // currentEnvironment never returns null, so a missing stored environment (a first run)
        // counts as a mismatch and clears the token, forcing a fetch.
        if (!currentEnvironment().equals(bfgSettings.getString(bfgSettings.BFG_SETTING_GAME_SERVICE_TOKEN_ENVIRONMENT, null)))
        {
            bfgSettings.set(bfgSettings.BFG_SETTING_GAME_SERVICE_TOKEN, null);
        }

        if (bfgSettings.getString(bfgSettings.BFG_SETTING_GAME_SERVICE_TOKEN, null) == null)
        {
            synchronized (sWaitingListeners)
            {
                if (!sRefreshing)
                {
                    refreshToken();
                }
            }
        }
    }

    public static String getGameServiceId()
    {
        return bfgSettings.getString(bfgSettings.BFG_SETTING_GAME_SERVICE_IDENTIFIER, null);
    }

    /** Calls the listener with the token at once when there is one, else once the refresh ends. */
    public static void waitForToken(TokenListener listener)
    {
        synchronized (sWaitingListeners)
        {
            String token = bfgSettings.getString(bfgSettings.BFG_SETTING_GAME_SERVICE_TOKEN, null);
            // While a refresh runs, even a stored token is held back, so the listener gets the new
            // one.
            if (token == null || sRefreshing)
            {
                // Checked before queueing so that no request is ever built with a null id; the
                // listener gets its error synchronously.
                if (getGameServiceId() == null)
                {
                    listener.onError(new IllegalStateException("No game service id"));
                    return;
                }

                sWaitingListeners.add(listener);
                if (!sRefreshing)
                {
                    refreshToken();
                }
                return;
            }
        }
        // Runs outside the lock on the caller's thread and rereads the setting, which a refresh
        // finishing in between may have replaced.
        listener.onCompletion(bfgSettings.getString(bfgSettings.BFG_SETTING_GAME_SERVICE_TOKEN, null));
    }

    private static void refreshToken()
    {
        sRefreshing = true;
        bfgLog.d(TAG, "Refreshing the game token.");

        NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
        if (notificationCenter != null)
        {
            notificationCenter.postNotification(NSNotification.notificationWithName(BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION, null), 0);
        }

        String url = bfgUtils.standardizeGetURL(bfgSettings.BFG_SETTING_MOBILE_SERVICE_DBG, bfgConsts.BFGCONST_MOBILE_SERVER,
                GAME_TOKEN_SERVICE + getGameServiceId());
        // Captured now so the token is stored with the environment it was requested for, even if
        // the response arrives later.
        final String environment = currentEnvironment();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                String token = response.optString(bfgConsts.BFGCONST_TOKEN, null);
                // A missing or empty "token" field is treated like a network failure, and the
                // stored token is left unchanged.
                if (token == null || token.isEmpty())
                {
                    refreshEnded(null, new IllegalStateException("The game token service answered no token"));
                    return;
                }
                bfgSettings.set(bfgSettings.BFG_SETTING_GAME_SERVICE_TOKEN, token);
                bfgSettings.set(bfgSettings.BFG_SETTING_GAME_SERVICE_TOKEN_ENVIRONMENT, environment);
                // Persists the token and its environment, so initialize in a later run finds them
                // matching and skips the fetch.
                bfgSettings.write();
                refreshEnded(token, null);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                refreshEnded(null, error);
            }
        });
        bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(request);
    }

    /**
     * Both completion paths lead here. The flag is cleared and the queue is copied and emptied
     * under the lock, and listeners run after it is released, so a listener that calls
     * waitForToken gets the stored token at once or starts a new refresh instead of joining a
     * drained queue.
     */
    private static void refreshEnded(String token, Exception error)
    {
        List<TokenListener> listeners;
        synchronized (sWaitingListeners)
        {
            sRefreshing = false;
            listeners = new ArrayList<TokenListener>(sWaitingListeners);
            sWaitingListeners.clear();
        }

        if (error != null)
        {
            bfgLog.e(TAG, "Game token refresh failed: " + error);
        }
        for (TokenListener listener : listeners)
        {
            if (token != null)
            {
                listener.onCompletion(token);
            }
            else
            {
                // The error is non-null whenever the token is null, because both callers pass one.
                listener.onError(error);
            }
        }
    }

    private static String currentEnvironment()
    {
        Context context = bfgManager.getBaseContext();
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Meta-data missing entirely or lacking the key both fall through to "prod".
            if (metaData != null && metaData.getString(ENVIRONMENT_METADATA_KEY) != null)
            {
                return metaData.getString(ENVIRONMENT_METADATA_KEY);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            bfgLog.w(TAG, "No application info for " + context.getPackageName());
        }
        return DEFAULT_ENVIRONMENT;
    }
}

/*
 * Tracks internet reachability in a static status that other code reads without querying the
 * system. startMonitoringConnectivity computes the status once and then registers this receiver
 * for connectivity broadcasts, and each broadcast recomputes it. Only a real change is stored and
 * announced with BFG_REACHABILITY_CHANGED_NOTIFICATION. Until monitoring starts, the status reads
 * NOT_REACHABLE.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Internet reachability checker.
 * <p/>
 *
 */
public class bfgReachability extends BroadcastReceiver {

    /**
     * Tag used to identify where the log message came from.
     */
    private static final String TAG = bfgReachability.class.getSimpleName();

    /**
     * Reachability Notification constant.
     */
    public static final String BFG_REACHABILITY_CHANGED_NOTIFICATION = "BFG_REACHABILITY_CHANGED_NOTIFICATION";

    /**
     * Network is not reachable.
     */
    public static final int BFG_NETWORK_NOT_REACHABLE = 0;

    /**
     * Network is reachable on WIFI.
     */
    public static final int BFG_NETWORK_REACHABLE_VIA_WIFI = 1;

    /**
     * Network is reachable on 3G, LTE, etc.
     */
    public static final int BFG_NETWORK_REACHABLE_VIA_WWAN = 2;

    /**
     * Flag to remember if we currently have network connectivity.
     */
    private static int sReachabilityStatus = BFG_NETWORK_NOT_REACHABLE;

    /**
     * Determines if device is connected to the internet.
     * <p/>
     * @return Returns an int which represents network status.
     * bfgReachibility can equal one of  BFG_NETWORK_NOT_REACHABLE, BFG_NETWORK_REACHABLE_VIA_WIFI,
     * or BFG_NETWORK_REACHABLE_VIA_WWAN.
     */
    public static int reachabilityForInternetConnection() {
        // Returns the value cached by the last update; if monitoring never started, that value is
        // NOT_REACHABLE.
        return sReachabilityStatus;
    }

    /**
     * Kicks off the monitor for the lifetime of the application.
     *
     * @param context The baseline from which an Application context is created.
     * @return Returns a reference to a bfgReachability BroadcastReceiver object.
     */
    public static bfgReachability startMonitoringConnectivity(final Context context) {
        // The status is read once before registering, so callers see a real value right away; a
        // change from the initial NOT_REACHABLE also posts the notification when the center
        // exists.
        updateConnectivity(context, false);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        bfgReachability broadcastReceiver = new bfgReachability();
        // Registered on the context that was passed in and returned, so the caller keeps the
        // receiver for the rest of the app's run.
        context.registerReceiver(broadcastReceiver, filter);

        return broadcastReceiver;
    }

    /**
     * Updates connectivity status and sends an BFG_REACHABILITY_CHANGED_NOTIFICATION when detected.
     *
     * @param context     The baseline from which an Application context is created.
     * @param networkDown True if connectivity is down.
     */
    private static void updateConnectivity(Context context, boolean networkDown) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Starts from the current value, so a connected network that is neither mobile nor wifi
        // keeps the previous status. For example, from WIFI it stays WIFI, and from NOT_REACHABLE
        // it stays NOT_REACHABLE.
        int reachabilityStatusCheck = sReachabilityStatus;

        // The broadcast's no-connectivity flag overrides whatever the connectivity manager
        // reports, and a null network counts as down.
        if (networkDown || networkInfo == null || !networkInfo.isConnected()) {
            reachabilityStatusCheck = BFG_NETWORK_NOT_REACHABLE;
        } else {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                reachabilityStatusCheck = BFG_NETWORK_REACHABLE_VIA_WWAN;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                reachabilityStatusCheck = BFG_NETWORK_REACHABLE_VIA_WIFI;
            }
        }

        // Stores and notifies only on change, so repeated broadcasts with the same state post
        // nothing.
        if (reachabilityStatusCheck != sReachabilityStatus) {
            sReachabilityStatus = reachabilityStatusCheck;
            // The notification center may not be available yet.
            if (NSNotificationCenter.defaultCenter() != null) {
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFG_REACHABILITY_CHANGED_NOTIFICATION, null), 0);
            }
        }
    }

    /**
     * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context The baseline from which an Application context is created
     * @param intent  Provides access to intent messages.
     */
    public void onReceive(Context context, Intent intent) {

        // Other actions are ignored; when the no-connectivity extra is absent it defaults to
        // false, and the active network decides the status.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                    false);
            updateConnectivity(context, noConnectivity);
        }
    }
}

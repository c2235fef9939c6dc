/*
 * Simulated in-app purchasing for debug builds, held as one lazily created instance. buy clears
 * the bought flag and opens DebugPurchaseActivity from a worker thread via the UI thread. That
 * activity's Yes or No posts the debug succeeded or failed notification. The observers registered
 * in the constructor turn those into _isBought. restore later reads _isBought and posts restore
 * notifications on a background thread with 500 ms gaps.
 */
package com.telbelor;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

public class DebugPurchase {
    private static final String TAG = "DebugPurchase";
    private static DebugPurchase _instance = null;
    /**
     * Intent extra key under which buy passes the sku to DebugPurchaseActivity.
     */
    public static String BUY_PRODUCT = "Buy product";
    /**
     * These strings serve as notification names shared with DebugPurchaseActivity, so both sides
     * must use the same fields.
     */
    public static String DEBUG_NOTIFICATION_PURCHASE_COMPLETE = "Purchase product is completed";
    public static String DEBUG_NOTIFICATION_PURCHASE_SUCCEEDED = "Purchase product is succeeded";
    public static String DEBUG_NOTIFICATION_PURCHASE_FAILED = "Purchase product is failed";
    private Boolean _isBought = false;

    public static DebugPurchase getInstance() {
        if (_instance == null) {
            _instance = new DebugPurchase();
        }
        return _instance;
    }

    /**
     * The handler names are passed as strings and must stay in step with the two public methods at
     * the end of this class.
     */
    private DebugPurchase() {
        try {
            NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseProductSucceeded", DEBUG_NOTIFICATION_PURCHASE_SUCCEEDED, null);
            NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseProductFailed", DEBUG_NOTIFICATION_PURCHASE_FAILED, null);
        } catch (Exception e) {
            Log.e(TAG, " error:" + (e.getMessage() == null ? "onCreate failed!" : e.getMessage()));
        }
    }

    public Boolean isBought() {
        return this._isBought;
    }

    /**
     * Timeline: after 500 ms it posts restore succeeded or failed, depending on _isBought; after
     * another 500 ms it posts restore completed. An interrupt prints the stack trace and posts
     * nothing further.
     */
    public void restore(final String sProductId) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(500L);
                    if (DebugPurchase.this._isBought.booleanValue()) {
                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", sProductId), 0L);
                        sleep(500L);
                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", sProductId), 0L);
                    } else {
                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", sProductId), 0L);
                        sleep(500L);
                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", sProductId), 0L);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    public void buy(final Activity activity, final String sku) {
        Log.d(TAG, "buy sku = " + sku);
        // Cleared before the dialog, so unless the user confirms, a later restore reports failure.
        this._isBought = false;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // The short delay runs off the UI thread; the activity start itself must
                    // happen on the UI thread, hence runOnUiThread.
                    sleep(100L);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(DebugPurchase.TAG, "buy::runOnUiThread sku = " + sku);
                            Intent intent = new Intent(activity, DebugPurchaseActivity.class);
                            intent.putExtra(DebugPurchase.BUY_PRODUCT, sku);
                            activity.startActivity(intent);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * Triggered by the debug succeeded notification that DebugPurchaseActivity's Yes button posts.
     */
    public void onPurchaseProductSucceeded(NSNotification notification) {
        Log.d(TAG, "onPurchaseProductSucceeded");
        this._isBought = true;
    }

    public void onPurchaseProductFailed(NSNotification notification) {
        Log.d(TAG, "onPurchaseProductFailed");
        this._isBought = false;
    }
}

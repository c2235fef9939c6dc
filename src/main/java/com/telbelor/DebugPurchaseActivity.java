/*
 * Debug-only activity that asks the user to confirm buying the sku passed in its intent. It stands
 * in for a store purchase flow. Yes posts the debug succeeded notification, then the public
 * purchase succeeded notification, then the debug complete one. No does the same with the failed
 * ones. The complete notification returns to onPurchaseProductCompleted, which finishes the
 * activity on the UI thread. That closes the round trip started by DebugPurchase.buy.
 */
package com.telbelor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

public class DebugPurchaseActivity extends FragmentActivity {
    private static final String TAG = "DebugPurchaseActivity";
    /**
     * Static pointer to the latest instance, used as the dialog context and for runOnUiThread.
     */
    private static DebugPurchaseActivity _activity = null;
    private String sProductId = "";
    private Boolean bPurchaseSucceeded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        _activity = this;
        try {
            Intent intent = getIntent();
            // Null if the extra is missing, and the dialog then reads "null" as the product name.
            this.sProductId = intent.getStringExtra(DebugPurchase.BUY_PRODUCT);
            Log.d(TAG, "onCreate sProductId = " + this.sProductId);
            // Subscribes to completion before any dialog exists, so the notification posted by
            // either button always finds this observer.
            NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseProductCompleted", DebugPurchase.DEBUG_NOTIFICATION_PURCHASE_COMPLETE, null);
        } catch (Exception e) {
            Log.e(TAG, " - onCreate:" + (e.getMessage() == null ? "onCreate failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        try {
            super.onStart();
        } catch (Exception e) {
            Log.e(TAG, " - onStart:" + (e.getMessage() == null ? "onStart failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        try {
            super.onResume();
            Log.d(TAG, "onResume sProductId = " + this.sProductId);
            // Built in onResume, so each time the activity returns to the foreground a new
            // confirmation dialog is created.
            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
            builder.setMessage("Do you buy \"" + this.sProductId + "\"?");
            builder.setTitle("Debug purchase");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    DebugPurchaseActivity.this.bPurchaseSucceeded = true;
                    // The debug notification goes first so DebugPurchase sets its flag before the
                    // public success notification reaches other listeners.
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(DebugPurchase.DEBUG_NOTIFICATION_PURCHASE_SUCCEEDED, DebugPurchaseActivity.this.sProductId), 0L);
                    NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", DebugPurchaseActivity.this.sProductId);
                    NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
                    // Posted last; its handler finishes this activity, so the result notifications
                    // must precede it.
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(DebugPurchase.DEBUG_NOTIFICATION_PURCHASE_COMPLETE, DebugPurchaseActivity.this.sProductId), 0L);
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    DebugPurchaseActivity.this.bPurchaseSucceeded = false;
                    // Mirrors the Yes path: DebugPurchase clears its flag, then the public failure
                    // and the completion are posted.
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(DebugPurchase.DEBUG_NOTIFICATION_PURCHASE_FAILED, DebugPurchaseActivity.this.sProductId), 0L);
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", DebugPurchaseActivity.this.sProductId), 0L);
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(DebugPurchase.DEBUG_NOTIFICATION_PURCHASE_COMPLETE, DebugPurchaseActivity.this.sProductId), 0L);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            Log.e(TAG, " - onResume:" + (e.getMessage() == null ? "onResume failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        try {
            super.onPause();
        } catch (Exception e) {
            Log.e(TAG, " - onPause:" + (e.getMessage() == null ? "onPause failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        try {
            Log.d(TAG, "On destroy - Destroy Activity");
            super.onDestroy();
        } catch (Exception e) {
            Log.e(TAG, " - onDestroy:" + (e.getMessage() == null ? "onDestroy failed!" : e.getMessage()));
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        try {
            if (this.bPurchaseSucceeded.booleanValue()) {
            }
            super.onStop();
        } catch (Exception e) {
            Log.e(TAG, " - onStop:" + (e.getMessage() == null ? "onStop failed!" : e.getMessage()));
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
        if (hasFocus) {
            Log.d(TAG, "onWindowFocusChanged");
        }
    }

    /**
     * The notification's object is the sku the buttons attached; the cast assumes it is a String.
     */
    public void onPurchaseProductCompleted(NSNotification notification) {
        Log.d(TAG, "onPurchaseProductCompleted");
        String sku = (String) notification.getObject();
        Log.d(TAG, "onPurchaseProductCompleted sku = " + sku);
        // finish is posted to the UI thread because the notification may be delivered on another
        // thread.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugPurchaseActivity.this.finish();
            }
        });
    }
}

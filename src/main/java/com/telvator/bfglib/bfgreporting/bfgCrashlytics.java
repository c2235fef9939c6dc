package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.crashlytics.android.Crashlytics;

public class bfgCrashlytics {

    private static final String TAG = "bfgCrashlytics";

    private static bfgCrashlytics sSharedInstance = null;

    // If not already created, initializes the singleton instance
    public static void initialize() {
        bfgCrashlytics.sharedInstance();
    }

    public static synchronized bfgCrashlytics sharedInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new bfgCrashlytics();
        }
        return sSharedInstance;
    }

    // Sets a string key value pair
    public void setString(String key, String value) {
        if (canSetCustomKey(key)) {
            Crashlytics.setString(key, value);
        }
    }

    // Sets a boolean key value pair
    public void setBoolean(String key, boolean value) {
        if (canSetCustomKey(key)) {
            Crashlytics.setBool(key, value);
        }
    }

    // Sets a float key value pair
    public void setFloat(String key, float value) {
        if (canSetCustomKey(key)) {
            Crashlytics.setFloat(key, value);
        }
    }

    // Sets an integer key value pair
    public void setInt(String key, int value) {
        if (canSetCustomKey(key)) {
            Crashlytics.setInt(key, value);
        }
    }

    // Sets a double key value pair
    public void setDouble(String key, double value) {
        if (canSetCustomKey(key)) {
            Crashlytics.setDouble(key, value);
        }
    }

    /**
     * Checks if we can set a custom key value pair. Returns true if Crashlytics has been properly integrated
     * into the app and if KeyValueKey is not empty. Returns false otherwise.
     * @param KeyValueKey Key in key value pair
     * @Returns true if we can set custom key value pair, false otherwise
     */
    private boolean canSetCustomKey(String KeyValueKey) {
        if (Crashlytics.getInstance() == null) {
            bfgLog.e(TAG, "Crashlytics instance is null, cannot set custom key value pair.");
            return false;
        }
        else if (TextUtils.isEmpty(KeyValueKey)) {
            bfgLog.e(TAG, "Key value required in order to set key value pair.");
            return false;
        }
        else {
            return true;
        }
    }

}

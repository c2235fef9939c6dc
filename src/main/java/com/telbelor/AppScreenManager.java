/*
 * Reads the display size once when constructed and reports the device's size class and orientation
 * as strings. It also switches the window into full-screen modes with the navigation bar hidden.
 * The constructor stores the activity and its decor view, and hideNavigation and run reuse both.
 * run picks the path: non-tablets only get hideNavigation; tablets on SDK 19+ also get the window
 * full-screen flag; older tablets get one of two visibility values chosen by
 * setUiFlagLayoutHideNavigation. A null activity leaves both sizes at 0 and the view fields null.
 */
package com.telbelor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;

import com.telvator.bfglib.bfgutils.bfgUtils;

public class AppScreenManager {
    private static final String TAG = "AppScreenManager";
    /**
     * Null when the constructor gets null. The later methods then fail, and only getParadigm,
     * getOrientation and hideNavigation catch that.
     */
    private Activity appActivity = null;
    private View mDecorView = null;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Boxed flag read only by run, on tablets below SDK 19; defaults to true.
     */
    private Boolean bUiFlagLayoutHideNavigation = true;

    public AppScreenManager(Activity activity) {
        this.appActivity = activity;
        if (this.appActivity != null) {
            Window currentWindow = this.appActivity.getWindow();
            this.mDecorView = currentWindow.getDecorView();
            Display display = this.appActivity.getWindowManager().getDefaultDisplay();
            // getRealSize exists from API 17 and includes system bars. Older versions use
            // getMetrics, which reports the area available to the app.
            if (Build.VERSION.SDK_INT < 17) {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                this.screenWidth = metrics.widthPixels;
                this.screenHeight = metrics.heightPixels;
                Log.d(TAG, "onCreate metrics.widthPixels = " + metrics.widthPixels + "; metrics.heightPixels = " + metrics.heightPixels);
            } else {
                try {
                    Point displaySize = new Point();
                    display.getRealSize(displaySize);
                    Log.d(TAG, "displaySize.x = " + displaySize.x + "; displaySize.y = " + displaySize.y);
                    this.screenWidth = displaySize.x;
                    this.screenHeight = displaySize.y;
                } catch (NoSuchMethodError e) {
                    Log.e("error", "display.getRealSize can't work");
                    Point size = new Point();
                    display.getSize(size);
                    this.screenWidth = size.x;
                    this.screenHeight = size.y;
                }
            }
            Log.d(TAG, "screenWidth = " + this.screenWidth + "; screenHeight = " + this.screenHeight);
        }
    }

    /**
     * Returns the width captured in the constructor; it is not refreshed on rotation or resize.
     */
    public int GetWidth() {
        return this.screenWidth;
    }

    public int GetHeight() {
        return this.screenHeight;
    }

    /**
     * Exact, case-sensitive match: only the string "tablet" counts.
     */
    public boolean isTablet() {
        String sDeviceIdiom = bfgUtils.getDeviceIdiom();
        Log.i(TAG, "isTablet: sDeviceIdiom = " + sDeviceIdiom);
        return sDeviceIdiom.compareTo("tablet") == 0;
    }

    /**
     * Masks screenLayout to its lowest four bits and maps values 1 to 4 to names; for example
     * screenLayout 18 & 15 = 2 gives "normal". Any other value, or an exception such as a null
     * activity, gives "undefined".
     */
    public String getParadigm() {
        String res = "undefined";
        try {
            Context context = this.appActivity;
            // screen size class from the low bits of screenLayout
            switch (context.getResources().getConfiguration().screenLayout & 15) {
                case 1:
                    res = "small";
                    break;
                case 2:
                    res = "normal";
                    break;
                case 3:
                    res = "large";
                    break;
                case 4:
                    res = "xlarge";
                    break;
                default:
                    res = "undefined";
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "getParadigm:" + (e.getMessage() == null ? "getParadigm failed!" : e.getMessage()));
            res = "undefined";
        }
        return res;
    }

    /**
     * Maps configuration orientation 1, 2 and 3 to names, and anything else to "undefined".
     * Exceptions are logged and also give "undefined".
     */
    public String getOrientation() {
        String res = "undefined";
        try {
            Context context = this.appActivity;
            switch (context.getResources().getConfiguration().orientation) {
                case 1:
                    res = "portrait";
                    break;
                case 2:
                    res = "landscape";
                    break;
                case 3:
                    res = "square";
                    break;
                default:
                    res = "undefined";
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "getOrientation:" + (e.getMessage() == null ? "getOrientation failed!" : e.getMessage()));
            res = "undefined";
        }
        return res;
    }

    /**
     * Takes effect only on the next run call, and only on a tablet below SDK 19.
     */
    public void setUiFlagLayoutHideNavigation(Boolean _bUiFlagLayoutHideNavigation) {
        this.bUiFlagLayoutHideNavigation = _bUiFlagLayoutHideNavigation;
    }

    /**
     * Any exception, including a null decor view, is logged and swallowed, so callers get no
     * failure signal.
     */
    public void hideNavigation() {
        Log.d(TAG, "hideNavigation");
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            Log.d(TAG, "sdkInt = " + sdkInt);
            if (sdkInt >= 19) {
                // full screen, hidden navigation, immersive sticky
                this.mDecorView.setSystemUiVisibility(5894);
            } else {
                // full screen, hidden navigation
                this.mDecorView.setSystemUiVisibility(1798);
            }
            // getActionBar exists from API 11; the null check covers themes without an action bar.
            if (sdkInt >= 11) {
                ActionBar actionBar = this.appActivity.getActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "hideNavigation:" + (e.getMessage() == null ? "hideNavigation failed!" : e.getMessage()));
        }
    }

    /**
     * Non-tablets return right after hideNavigation, so the flag and the window flags apply only
     * to tablets.
     */
    public void run() {
        if (!isTablet()) {
            hideNavigation();
            return;
        }
        Log.d(TAG, "run bUiFlagLayoutHideNavigation = " + this.bUiFlagLayoutHideNavigation);
        int sdkInt = Build.VERSION.SDK_INT;
        Log.d(TAG, "sdkInt = " + sdkInt);
        if (sdkInt >= 19) {
            Log.d(TAG, "super full screen is set bUiFlagLayoutHideNavigation = " + this.bUiFlagLayoutHideNavigation);
            // window full screen flag
            this.appActivity.getWindow().addFlags(1024);
            // Forces the full-screen bit on even if addFlags above was overridden, then
            // hideNavigation also applies the decor view visibility.
            this.appActivity.getWindow().setFlags(1024, 1024);
            hideNavigation();
        } else if (this.bUiFlagLayoutHideNavigation.booleanValue()) {
            this.mDecorView.setSystemUiVisibility(1796);
        } else {
            this.mDecorView.setSystemUiVisibility(1284);
        }
    }
}

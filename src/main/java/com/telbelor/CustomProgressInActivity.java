/*
 * Replaces the given activity's whole content view with the progress_loading layout as soon as it
 * is constructed. show and hide then toggle only that layout's ProgressBar. The bar is held
 * statically, so constructing a second instance rebinds the bar that every instance shows or
 * hides.
 */
package com.telbelor;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.telvator.hauntedsilentwatersgoog.R;

public class CustomProgressInActivity implements IProgress {
    private static final String TAG = "CustomProgressInActivity";
    private static ProgressBar progressBar = null;
    private Activity sNeActivity = null;
    private String sName = "";

    public CustomProgressInActivity(Activity activity, String name) {
        Log.d(TAG, "CustomProgressInActivity name = " + name);
        this.sNeActivity = activity;
        this.sName = name;
        // Any views the activity showed before are replaced; the activity must be non-null.
        this.sNeActivity.setContentView(R.layout.progress_loading);
        progressBar = (ProgressBar) this.sNeActivity.findViewById(R.id.progressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            progressBar.setFocusable(true);
            progressBar.bringToFront();
        }
    }

    @Override
    public void show() {
        Log.d(TAG, "show sName = " + this.sName);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide() {
        Log.d(TAG, "hide sName = " + this.sName);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}

/*
 * A ProgressDialog subclass that shows the progress_loading layout and keeps its ProgressBar in a
 * static field. show, hide, setVisible and setInVisible toggle that bar. The first show triggers
 * onCreate, which binds the bar. onStart caches the window's decor view. onWindowFocusChanged
 * later uses that view to center the bar. Because the bar and the decor view are static, the most
 * recently created dialog's views are the ones every instance acts on.
 */
package com.telbelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.telvator.hauntedsilentwatersgoog.R;

public class CustomProgressDialog extends ProgressDialog implements IProgress {
    private static final String TAG = "CustomProgressDialog";
    private static Window currentWindow;
    private static View mDecorView;
    /**
     * Shared by all instances; null until onCreate runs, and every accessor checks for null.
     */
    private static ProgressBar progressBar = null;
    private static CustomProgressDialog _instance = null;
    private Activity sActivity = null;
    private String sName = "";

    public CustomProgressDialog(Context context, String name, Activity activity) {
        super(context);
        this.sActivity = activity;
        Log.d(TAG, "CustomProgressDialog name = " + name);
        this.sName = name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate sName = " + this.sName);
        super.onCreate(savedInstanceState);
        // Static reference to the newest created instance, overwritten by each onCreate.
        _instance = this;
        setContentView(R.layout.progress_loading);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        if (progressBar != null) {
            // Toggling GONE then VISIBLE leaves the bar visible and forces a visibility change on
            // it.
            progressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            progressBar.setFocusable(true);
            progressBar.bringToFront();
        }
        // Not cancelable, so back and outside taps do not close the dialog; only hide does.
        setCancelable(false);
        Log.d(TAG, "onCreate end");
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart sName = " + this.sName);
        currentWindow = getWindow();
        // mDecorView must be set here before focus arrives, because onWindowFocusChanged reads it
        // without a null check.
        mDecorView = currentWindow.getDecorView();
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged sName = " + this.sName + "; hasFocus = " + hasFocus);
        if (hasFocus) {
            Log.d(TAG, "onWindowFocusChanged mDecorView.getWidth() = " + mDecorView.getWidth() + " mDecorView.getHeight() = " + mDecorView.getHeight());
            if (progressBar != null) {
                // center the progress bar in the dialog window
                progressBar.setTranslationX((mDecorView.getWidth() - progressBar.getWidth()) / 2);
                progressBar.setTranslationY((mDecorView.getHeight() - progressBar.getHeight()) / 2);
            }
        }
    }

    public void setVisible() {
        Log.d(TAG, "setVisible sName = " + this.sName);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void setInVisible() {
        Log.d(TAG, "setInVisible sName = " + this.sName);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        Log.d(TAG, "show sName = " + this.sName);
        // The first super.show runs onCreate, which binds progressBar before the check below.
        super.show();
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
        // dismiss removes the window rather than just hiding it; the isShowing guard skips it when
        // the dialog was never shown or is already gone.
        if (isShowing()) {
            super.dismiss();
        }
    }
}

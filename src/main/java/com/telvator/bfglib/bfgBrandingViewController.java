/*
 * Shows a full-screen sequence of drawables, named by a string list from the intent extras,
 * sliding each one in from the right. mUpdateBitmapRunnable calls updateBitmap, which adds the
 * next image and starts a slide; onAnimationEnd then schedules the next run, so each step takes
 * ANIM_TIME plus TIME_PER_IMAGE. When the index passes the end, or the invisible full-screen
 * button is tapped, complete finishes the activity. The app and placements stay paused from
 * onCreate until onDestroy, which also posts BFGBRANDING_NOTIFICATION_COMPLETED.
 */
package com.telvator.bfglib;

import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.List;

public class bfgBrandingViewController extends bfgActivity implements android.view.View.OnClickListener, Animation.AnimationListener
{
    public static final String BFGBRANDING_NOTIFICATION_COMPLETED = "BFGBRANDING_NOTIFICATION_COMPLETED";
    public static final String BFGBRANDING_BRANDING_RULES = "branding";
    public static final String BRANDING_LIST_EXTRA_KEY = "brandingList";

    private static final String SAVED_STATE_CURRENT_IMAGE = "SavedStateCurrentImage";
    private static final int TIME_PER_IMAGE = 500;
    private static final int ANIM_TIME = 1000;

    private List<String> mBrandinglist;
    /**
     * Index of the image shown or sliding in; saved across recreation.
     */
    private int mCurrentImage;
    private boolean mIsRunning = false;
    private Button mKillbutton;
    private TranslateAnimation mAnimIn;
    private TranslateAnimation mAnimOut;
    private ImageView mPreviousImageView;
    private ImageView mCurrentImageView;
    private ImageView mNextImageView;
    private ViewGroup.LayoutParams mDefaultParams;
    /**
     * Null once the image pump has been stopped.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        bfgPlacements.sharedInstance().setSuppressPlacement(true);

        // Paired with resumeApp in onDestroy, which also runs when onCreate finishes early.
        bfgManager.pauseApp();

        mCurrentImage = 0;// Initialize

        if (state != null) {
            // Check if we have a saved instance state
            mCurrentImage = state.getInt(SAVED_STATE_CURRENT_IMAGE);
            if (mCurrentImage < 0) {
                mCurrentImage = 0;
            }
        }
        mHandler = new Handler();

        // Get the resources that we will need
        Bundle extras = getIntent().getExtras();
        // Try to get the branding list
        if (extras != null) {
            mBrandinglist = (List<String>)extras.getSerializable(BRANDING_LIST_EXTRA_KEY);
        }
        // If that has failed, leave the activity
        if (mBrandinglist == null) {
            bfgLog.debug("bfgBrandingViewController", "Failed to retrieve resources or branding list");
            finish();
        } else {
            // A saved index past the end resumes at the last image, so 5 with three names gives 2;
            // an empty list gives -1 here.
            if(mCurrentImage > mBrandinglist.size() - 1) {
                mCurrentImage = mBrandinglist.size() - 1;
            }

            mDefaultParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            try {
                if(mBrandinglist.get(mCurrentImage) == null) {
                    bfgLog.debug("bfgBrandingViewController", "Branding list contained null entry at index " + mCurrentImage);
                    finish();
                    return;
                }
                // Setup first image
                mCurrentImageView = new ImageView(this);
                setBrandingLogo(mCurrentImageView, mCurrentImage);
                mCurrentImageView.invalidate();
                addContentView(mCurrentImageView, mDefaultParams);
            }
            catch(ArrayIndexOutOfBoundsException aiobe) {
                // Leave if there are 0 items in the branding list
                bfgLog.debug("bfgBrandingViewController", "Branding list contains no entries");
                finish();
                return;
            }

            // Setup button to exit activity
            mKillbutton = new Button(this);
            // With no background the button is invisible but still covers the screen; added after
            // the image, it sits on top and catches taps.
            mKillbutton.setBackgroundResource(0);
            mKillbutton.setOnClickListener(this);
            addContentView(mKillbutton, mDefaultParams);

            // Timeline with three names: slides start at 500 ms and 2000 ms, and at 3500 ms
            // updateBitmap passes the end and completes.
            mHandler.postDelayed(mUpdateBitmapRunnable, TIME_PER_IMAGE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current image index
        outState.putInt(SAVED_STATE_CURRENT_IMAGE, mCurrentImage);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateBitmapRunnable);
            mHandler = null;
        }
        // Notify the manager that the activity was finished
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            NSNotification msg = NSNotification.notificationWithName(BFGBRANDING_NOTIFICATION_COMPLETED, null);
            // A delay of 0 queues the notification on the center's handler, so observers run after
            // this method returns.
            nc.postNotification(msg, 0);
        }

        bfgManager.resumeApp();
        bfgPlacements.sharedInstance().setSuppressPlacement(false);
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Only mAnimIn has this listener and both animations last ANIM_TIME, so this runs once per
        // slide.
        mAnimIn.reset();
        mAnimOut.reset();

        mNextImageView.setAnimation(null);
        mCurrentImageView.setAnimation(null);

        // Unref the previous
        mPreviousImageView = mCurrentImageView;
        // Setup Current
        mCurrentImageView = mNextImageView;

        // The outgoing view, now in mPreviousImageView, stays attached until the next updateBitmap
        // removes it and clears its bitmap.
        mNextImageView = null;

        // Skipped after onClick or onDestroy has nulled the handler, so no further slide starts.
        if (mHandler != null) {
            mHandler.postDelayed(mUpdateBitmapRunnable, TIME_PER_IMAGE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
        // Will never happen because we want to see each animation
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        // Nothing to do...images are already loaded
    }

    private Runnable mUpdateBitmapRunnable = new Runnable() {
        public void run() {
            mIsRunning = true;
            updateBitmap();
        }
    };

    /**
     * The index is advanced first, so reaching the list size means the last image has already been
     * shown.
     */
    public void updateBitmap()
    {
        // Increment the current image count
        mCurrentImage++;

        // Try to grab the next resource
        if (mCurrentImage >= mBrandinglist.size()){
            complete();
        }
        else {
            // Dereference and clear the previous immediately
            if (mPreviousImageView != null) {
                // Remove the view from it's super
                ((ViewGroup)mPreviousImageView.getParent()).removeView(mPreviousImageView);
                // Unref the previous bitmap
                mPreviousImageView.setImageBitmap(null);
                // Clear the reference
                mPreviousImageView = null;
            }

            // Setup Next
            mNextImageView = new ImageView(this);
            setBrandingLogo(mNextImageView, mCurrentImage);
            addContentView(mNextImageView, mDefaultParams);

            // Remove button; add button
            ((ViewGroup)mKillbutton.getParent()).removeView(mKillbutton);
            // Re-adding the button after the new image keeps it topmost, so taps still reach it.
            addContentView(mKillbutton, mDefaultParams);

            // Setup Animations
            Display display = this.getWindowManager().getDefaultDisplay();
            // The new view moves from x = width to 0 while the current one moves from 0 to -width,
            // both over ANIM_TIME ms.
            int width = display.getWidth();
            mAnimIn = new TranslateAnimation(width, 0, 0, 0);
            mAnimIn.setDuration(ANIM_TIME);
            mAnimIn.setAnimationListener(this);
            mAnimIn.setRepeatCount(0);

            mAnimOut = new TranslateAnimation(0, -width, 0, 0);
            mAnimOut.setDuration(ANIM_TIME);
            mAnimOut.setRepeatCount(0);

            //Start Animation
            mNextImageView.startAnimation(mAnimIn);
            mCurrentImageView.startAnimation(mAnimOut);
        }
    }

    /**
     * Each name is also the drawable resource name. "bfg_logo", in any case, gets the bfgblue
     * background and 50/60/50/40 pixel padding; any other name gets black.
     */
    public void setBrandingLogo(ImageView iv, int currentImage){
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if(mBrandinglist.get(currentImage).equalsIgnoreCase("bfg_logo")){
            iv.setBackgroundColor(bfgUtils.getColorFromRes("bfgblue"));
            iv.setPadding(50, 60, 50, 40);
        } else {
            iv.setBackgroundColor(bfgUtils.getColorFromRes("black"));
        }
        iv.setImageResource(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", mBrandinglist.get(currentImage)));
    }

    /**
     * Reached at the end of the list and from the button; after finish it cancels any running
     * slide, while stopping the handler is left to onClick and onDestroy.
     */
    public void complete() {
        // Kill the activity
        finish();

        // Destroy animations
        if (mAnimIn != null) {
            mAnimIn.cancel();
        }
        if (mAnimOut != null) {
            mAnimOut.cancel();
        }

        mIsRunning = false;
    }

    @Override
    public void onClick(View v) {
        // If the close button was clicked, kill image pump
        if (mHandler != null) {
            // Dropping pending runs and nulling the handler stops onAnimationEnd from scheduling
            // another step after a tap in mid-slide.
            mHandler.removeCallbacks(mUpdateBitmapRunnable);
            mHandler = null;
        }

        complete();
    }
}

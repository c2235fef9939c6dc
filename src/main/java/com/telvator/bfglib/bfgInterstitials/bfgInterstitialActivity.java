package com.telvator.bfglib.bfgInterstitials;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Guideline;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialHitboxParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialHotspotParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialOverlayParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialTransitionParam;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgInterstitialActivity extends bfgActivity
{

    protected static final String TAG = "bfgInterstitialActivity";
    private static final int OVERLAY_BACKGROUND_COLOR = 0x55000000;

    public interface Manager
    {
        /**
         * Delivers a payload to the back end (only called if the payload is a valid JSON string)
         * @param delegate The interstitial activity in which the transition was performed.
         * @param payload The string representation of the payload associated with the transition.
         */
        void didRequestPayloadDelivery(bfgInterstitialActivity delegate, String payload);

        /**
         * Partially handles opening of an external URL.  It is the responsibility of the app to open the URL.
         * Subclasses MUST call client code so that client can open the URL.
         * @param delegate From bfgInterstitialActivity view controller.
         * @param url A URL external to the application (ie. opens in device browser).
         * @param trackingParams An encapsulated parameters describing the current overlay and the
         *                       transition whose result is currently being handled.
         */
        void didRequestOpenExternalURL(bfgInterstitialActivity delegate, String url, bfgInterstitialTrackingParams trackingParams);

        /**
         * Partially handles opening of an app-store URL.  It is the responsibility of the parent app to open the URL.
         * Subclasses MUST call client code so that client can open the URL.
         * @param delegate From bfgInterstitialActivity view controller.
         * @param url An app-store-specific URL corresponding to the application.
         * @param trackingParams An encapsulated parameters describing the current overlay and the
         *                       transition whose result is currently being handled.
         */
        void didRequestOpenAppStore(bfgInterstitialActivity delegate, String url, bfgInterstitialTrackingParams trackingParams);

        /**
         * Partially handles opening of a referral URL.  It is the responsibility of the parent app to open the URL.
         * Subclasses MUST call client code so that client can open the URL.
         * @param delegate From bfgInterstitialActivity view controller
         * @param url A URL containing a referral code associated with the current user.
         * @param trackingParams An encapsulated parameters describing the current overlay and the
         *                       transition whose result is currently being handled.
         */
        void didRequestOpenReferralURL(bfgInterstitialActivity delegate, String url, bfgInterstitialTrackingParams trackingParams);

        /**
         * Called when deep linking into the application.
         * @param delegate From bfgInterstitialActivity view controller
         * @param url A hard-coded URL in the deep link will be provided
         * @param trackingParams An encapsulated parameters describing the current overlay and the
         *                       transition whose result is currently being handled.
         */
        void didRequestOpenDeepLink(bfgInterstitialActivity delegate, String url, bfgInterstitialTrackingParams trackingParams);

        /**
         * Called when launching a native survey
         */
        void didRequestOpenSurvey(bfgInterstitialActivity delegate, String url, bfgInterstitialTrackingParams trackingParams);

        /**
         * Partially handles opening of an internal webview.
         * Subclasses MUST call client code so that client can open the webview.
         * @param delegate From bfgInterstitialActivity view controller.
         * @param url A URL to open inside the application.
         * @param trackingParams An encapsulated parameters describing the current overlay and the
         *                       transition whose result is currently being handled.
         */
        void didRequestOpenInternalURL(bfgInterstitialActivity delegate, String url, bfgInterstitialTrackingParams trackingParams);

        /**
         * Initiates a purchase, if this is allowed.
         */
        void didRequestPurchase(bfgInterstitialActivity delegate, String sku, bfgInterstitialTrackingParams trackingParams);

        /**
         * Called when dismissal of the presented overlay is requested by the user.
         * @param delegate the child interstitial requesting dismissal.
         */
        void didRequestDismissal(bfgInterstitialActivity delegate, bfgInterstitialTrackingParams trackingParams);

        /**
         * Called to display a new overlay.
         * @param delegate the child interstitial triggering the overlay.
         */
        void didTriggerOverlay(bfgInterstitialActivity delegate, bfgInterstitialTrackingParams trackingParams);

        /**
         * Called when entering an overlay.
         * @param delegate the child interstitial showing an overlay.
         */
        void didShowOverlay(bfgInterstitialActivity delegate, bfgInterstitialTrackingParams trackingParams);

        /**
         * Called when transitioning between overlays.
         * @param delegate the child interstitial performing the transition.
         */
        void willPerformTransition(bfgInterstitialActivity delegate, bfgInterstitialTransitionParam transition);

        /**
         * Called when a payload cannot be sent back to the server.
         * @param interstitialActivity the child interstitial performing the transition.
         */
        void failedToDeliverPayload(bfgInterstitialActivity interstitialActivity);
    }

    private bfgInterstitialScenarioParam mScenarioParam;
    private Map<String, bfgInterstitialTransitionParam> mTransitionMap;
    private Map<String, bfgInterstitialOverlayParam> mOverlayMap;
    private ConstraintLayout mRootLayout;
    private ProgressBar mSpinner;
    private boolean mKillOnResume;

    private Map<String, OverlayLayout> mOverlayLayoutMap = new HashMap<>();
    private int mViewId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //
        // Create activity's root layout. There will only be one.
        //
        mRootLayout = new ConstraintLayout(this);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mRootLayout.setBackgroundColor(OVERLAY_BACKGROUND_COLOR);

        // Create spinner to indicate user to wait until the scenario is laid out.

        mSpinner = new ProgressBar(this);
        mSpinner.setId(getUniqueViewId());
        mSpinner.setIndeterminate(true);
        ConstraintLayout.LayoutParams constraintLayoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        constraintLayoutParams.topToTop = ConstraintSet.PARENT_ID;
        constraintLayoutParams.bottomToBottom = ConstraintSet.PARENT_ID;
        constraintLayoutParams.leftToLeft = ConstraintSet.PARENT_ID;
        constraintLayoutParams.rightToRight = ConstraintSet.PARENT_ID;
        constraintLayoutParams.validate();
        mSpinner.setLayoutParams(constraintLayoutParams);
        mRootLayout.addView(mSpinner);

        // Set content view.

        this.setContentView(mRootLayout, params);

        // Connect us up to the manager
        bfgInterstitialManager.attachPresentingActivity(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // If onPause() was called previously, finish the activity.
        if (mKillOnResume) {
            this.finish();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Once paused, the activity finishes when it is resumed again.
        mKillOnResume = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        bfgInterstitialManager.detachPresentingActivity(this);
    }

    @Override
    public void onBackPressed()
    {
        bfgInterstitialManager.getInstance().didRequestDismissal(this, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Update container/overlay visibility based on the new orientation.
        updateLayoutOrientations(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? true : false);
    }

    /**
     * Lays out the given scenario on the UI thread, or finishes the activity if it is null.
     * @param scenario the scenario to present.
     */
    public void presentWithScenario(final bfgInterstitialScenarioParam scenario)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (scenario == null) {
                    // Have the activity remove itself.
                    bfgInterstitialActivity.this.finish();

                } else {
                    layoutWithScenario(scenario);
                }
            }
        });
    }

    public void endPresentation()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Have the activity remove itself.
                bfgInterstitialActivity.this.finish();
            }
        });
    }

    private void layoutWithScenario(final bfgInterstitialScenarioParam scenario)
    {
        // Hide spinner.
        mSpinner.setVisibility(View.GONE);

        // Update scenario-related member variables.
        mScenarioParam = scenario;
        mTransitionMap = mScenarioParam.transitionMap();
        mOverlayMap = mScenarioParam.overlayMap();

        // Determine actual gutter percent to use for screen.
        float gutterPercent = 0.0f;
        if (mScenarioParam.clientProperties != null && mScenarioParam.clientProperties.gutterPercent != null) {
            gutterPercent = mScenarioParam.clientProperties.gutterPercent / 100.0f;
        }

        // Create button to invisibly cover the entire screen
        // so the player can interact with the screen to close it if they wish.

        Button closeModalsButton = new Button(bfgInterstitialActivity.this);
        closeModalsButton.setId(getUniqueViewId());
        closeModalsButton.setBackgroundColor(Color.TRANSPARENT);
        closeModalsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bfgInterstitialActivity parentActivity = (bfgInterstitialActivity)view.getContext();
                bfgInterstitialManager.getInstance().didRequestDismissal(parentActivity, /* tracking */ null);
            }
        });
        ConstraintLayout.LayoutParams closeModalsLayoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        closeModalsLayoutParams.validate();
        closeModalsButton.setLayoutParams(closeModalsLayoutParams);
        mRootLayout.addView(closeModalsButton);

        // Step through each overlay and set up a layout so it can be shown when needed.
        for (bfgInterstitialOverlayParam overlayParam : mScenarioParam.overlays) {
            OverlayLayout overlay = new OverlayLayout(this, overlayParam, gutterPercent);

            mRootLayout.addView(overlay);
            overlay.setVisibility(View.GONE); // Everything starts as invisible.
            mOverlayLayoutMap.put(overlayParam.id, overlay);
        }

        // Update visibility of layout orientations.
        boolean rootViewIsPortrait = false;
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            rootViewIsPortrait = true;
        }

        updateLayoutOrientations(rootViewIsPortrait);

        // Trigger the start transition.

        bfgInterstitialTransitionParam startTransition = mScenarioParam.startTransition();
        handleWillPerformTransition(startTransition);

        bfgInterstitialOverlayParam firstOverlay = mOverlayMap.get(startTransition.toOverlayId);
        showOverlay(firstOverlay, true);
    }

    // Update layout orientation of each overlay based on the provided isPortrait boolean.
    private void updateLayoutOrientations(boolean isPortrait)
    {
        for (Map.Entry<String, OverlayLayout> entry : mOverlayLayoutMap.entrySet()) {
            OverlayLayout overlayLayout = entry.getValue();

            if (overlayLayout.mPortrait == overlayLayout.mLandscape) {

                // This overlay only has one orientation so show it.
                overlayLayout.mPortrait.setVisibility(View.VISIBLE);

            } else {
                overlayLayout.mPortrait.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
                overlayLayout.mLandscape.setVisibility(isPortrait ? View.GONE : View.VISIBLE);
            }
        }
    }

    // UNIQUE METHODS

    private int getUniqueViewId()
    {
        return ++mViewId;
    }

    // DATA HANDLING METHODS

    private void handleMetaDataForTransition(bfgInterstitialOverlayParam overlay, bfgInterstitialTransitionParam transition)
    {
        // There is no meta data or the transition does not trigger a payload so return.
        if (overlay.metadata == null || overlay.metadata.length() == 0 || !transition.triggersPayload()) {
            return;
        }

        JSONObject payload = null;
        try {
            payload = new JSONObject(overlay.metadata);
        } catch (JSONException ex) {
            bfgLog.e(TAG, "Failed to parse payload for " + mScenarioParam.id + " due to " + ex.getMessage());

            // Let the parent app know that we failed to send back the results.
            bfgInterstitialManager.getInstance().failedToDeliverPayload(this);
            return;
        }
        bfgInterstitialManager.getInstance().didRequestPayloadDelivery(this, payload.toString());
    }

    // Notify the parent of the event. Note that if the transition is not tracked it is not reported.
    private void handleWillPerformTransition(bfgInterstitialTransitionParam transition)
    {
        if (transition.isTracked()) {
            bfgInterstitialManager.getInstance().willPerformTransition(this, transition);
        }
    }

    private void handleHotspotClick(bfgInterstitialOverlayParam overlay,
                                    bfgInterstitialTransitionParam transition)
    {
        // Notify the parent of the event. Note that if the transition is not tracked it is not reported.
        handleWillPerformTransition(transition);

        // If there is meta data then deliver it to the parent for dispatch to the back end.
        handleMetaDataForTransition(overlay, transition);

        // Create tracking structure.
        bfgInterstitialTrackingParams trackingParams = new bfgInterstitialTrackingParams(mScenarioParam.id);
        trackingParams.clicked = 1;
        trackingParams.overlayId = overlay.immutableId;
        trackingParams.hotspotTransitionId = transition.immutableId;

        // See if the current store is Google.

        boolean bIsGoogle = bfgPurchase.sharedInstance().getAppstoreName().equals("Google");

        // Process and handle hotspot type.
        switch(transition.type) {
            case "OPEN_APPSTORE":

                bfgInterstitialManager.getInstance().
                        didRequestOpenAppStore(
                                this,
                                bIsGoogle ? transition.triggerURL.play : transition.triggerURL.amazon,
                                trackingParams);
                break;

            case "OPEN_DEEPLINK":

                bfgInterstitialManager.getInstance().
                        didRequestOpenDeepLink(
                                this,
                                bIsGoogle ? transition.triggerURL.play : transition.triggerURL.amazon,
                                trackingParams);
                break;

            case "OPEN_EXTERNAL_URL":

                bfgInterstitialManager.getInstance().
                        didRequestOpenExternalURL(
                                this,
                                bIsGoogle ? transition.triggerURL.play : transition.triggerURL.amazon,
                                trackingParams);
                break;

            case "OPEN_INTERNAL_URL":

                bfgInterstitialManager.getInstance().
                        didRequestOpenInternalURL(
                                this,
                                bIsGoogle ? transition.triggerURL.play : transition.triggerURL.amazon,
                                trackingParams);
                break;

            case "OPEN_REFERRAL_URL":

                bfgInterstitialManager.getInstance().
                        didRequestOpenReferralURL(
                                this,
                                bIsGoogle ? transition.triggerURL.play : transition.triggerURL.amazon,
                                trackingParams);
                break;

            case "OPEN_SURVEY":
                bfgInterstitialManager.getInstance().
                        didRequestOpenSurvey(
                                this,
                                bIsGoogle ? transition.triggerURL.play : transition.triggerURL.amazon,
                                trackingParams);
                break;

            case "TRIGGER_OVERLAY":

                bfgInterstitialManager.getInstance().
                        didTriggerOverlay(this, trackingParams);

                bfgInterstitialOverlayParam nextOverlay = mOverlayMap.get(transition.toOverlayId);
                showOverlay(nextOverlay, true);
                break;

            case "TRIGGER_PURCHASE":

                // Initiate a purchase with the parent.
                bfgInterstitialManager.getInstance().didRequestPurchase(
                        this,
                        bIsGoogle ? transition.sku.play : transition.sku.amazon,
                        trackingParams);
                break;

            case "HARD_CLOSE":

                // Call through to the parent and let it do the closing.
                bfgInterstitialManager.getInstance().didRequestDismissal(this, null);
                break;

            default:
                // We don't know how to handle this transition type so ignore it.
                break;
        }
    }

    private void showOverlay(bfgInterstitialOverlayParam overlay, boolean fireTracking)
    {
        // Show only the requested overlay and, if requested, report the "show" to the parent.
        for (Map.Entry<String, OverlayLayout> entry : mOverlayLayoutMap.entrySet()) {
            OverlayLayout overlayLayout = entry.getValue();
            overlayLayout.setVisibility(entry.getKey().equals(overlay.id) ? View.VISIBLE : View.GONE);

            if (fireTracking && entry.getKey().equals(overlay.id)) {
                bfgInterstitialTrackingParams trackingParams = new bfgInterstitialTrackingParams(mScenarioParam.id);
                trackingParams.shown = 1;
                trackingParams.overlayId = overlay.immutableId;
                bfgInterstitialManager.getInstance().didShowOverlay(this, trackingParams);
            }
        }
    }

    // Use this guy to represent one set of layouts for a single overlay (portrait/landscape).
    private class OverlayLayout extends ConstraintLayout
    {
        public ConstraintLayout mPortrait;
        public ConstraintLayout mLandscape;

        private Guideline mGutterTopGuide;
        private Guideline mGutterBottomGuide;
        private Guideline mGutterLeftGuide;
        private Guideline mGutterRightGuide;

        public OverlayLayout(Activity activity, final bfgInterstitialOverlayParam overlay, float gutterPercent)
        {
            super(activity);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Create gutter guides. These guides are shared by both orientation layouts of this overlay.
            setupGutters(gutterPercent);

            // Determine what layout parts to create.
            if (overlay.assets.HDL != null) {
                mLandscape = layoutForOrientation(false, overlay);
                addView(mLandscape);
            }

            if (overlay.assets.HDP != null) {
                mPortrait = layoutForOrientation(true, overlay);
                addView(mPortrait);
            }

            // If only one orientation exists, use it for both.
            if (mPortrait != null && mLandscape == null) {
                mLandscape = mPortrait;

            } else if (mPortrait == null && mLandscape != null) {
                mPortrait = mLandscape;
            }

            layoutParams.validate();
            setLayoutParams(layoutParams);
        }

        private void setupGutters(float gutterPercent)
        {
            // Top guideline
            mGutterTopGuide = new Guideline(getContext());
            mGutterTopGuide.setId(getUniqueViewId());
            LayoutParams guiTopParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            guiTopParams.guidePercent = gutterPercent;
            guiTopParams.orientation = LayoutParams.HORIZONTAL;
            guiTopParams.validate();
            mGutterTopGuide.setLayoutParams(guiTopParams);
            addView(mGutterTopGuide);

            // Bottom guideline
            mGutterBottomGuide = new Guideline(getContext());
            mGutterBottomGuide.setId(getUniqueViewId());
            LayoutParams guiBottomParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            guiBottomParams.guidePercent = 1.0f - gutterPercent;
            guiBottomParams.orientation = LayoutParams.HORIZONTAL;
            guiBottomParams.validate();
            mGutterBottomGuide.setLayoutParams(guiBottomParams);
            addView(mGutterBottomGuide);

            // Left guideline
            mGutterLeftGuide = new Guideline(getContext());
            mGutterLeftGuide.setId(getUniqueViewId());
            LayoutParams guiLeftParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            guiLeftParams.guidePercent = gutterPercent;
            guiLeftParams.orientation = LayoutParams.VERTICAL;
            guiLeftParams.validate();
            mGutterLeftGuide.setLayoutParams(guiLeftParams);
            addView(mGutterLeftGuide);

            // Right guideline
            mGutterRightGuide = new Guideline(getContext());
            mGutterRightGuide.setId(getUniqueViewId());
            LayoutParams guiRightParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            guiRightParams.guidePercent = 1.0f - gutterPercent;
            guiRightParams.orientation = LayoutParams.VERTICAL;
            guiRightParams.validate();
            mGutterRightGuide.setLayoutParams(guiRightParams);
            addView(mGutterRightGuide);
        }

        private ConstraintLayout layoutForOrientation(final boolean isPortrait, final bfgInterstitialOverlayParam overlay)
        {
            ConstraintLayout orientationLayout = new ConstraintLayout(getContext());
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, 0);

            // If the overlay is for portrait load the portrait layout, otherwise load the layout defined in HDL.
            String imageUrl = null;
            if (isPortrait && overlay.assets.HDP != null) {
                imageUrl = overlay.assets.HDP.backgroundImageURL;
            } else if (overlay.assets.HDL != null) {
                imageUrl = overlay.assets.HDL.backgroundImageURL;
            }

            // We couldn't find anything so try again in opposite orientation, as a backstop.
            if (imageUrl == null) {
                if (overlay.assets.HDP != null) {
                    imageUrl = overlay.assets.HDP.backgroundImageURL;
                } else {
                    imageUrl = overlay.assets.HDL.backgroundImageURL;
                }
            }

            // Set the background image and use the image bounds to adjust overlay layout.
            Bitmap bitmap = mScenarioParam.getImage(imageUrl);
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();

            layoutParams.dimensionRatio = String.valueOf(width / height);
            layoutParams.topToTop = mGutterTopGuide.getId();
            layoutParams.bottomToBottom = mGutterBottomGuide.getId();
            layoutParams.leftToLeft = mGutterLeftGuide.getId();
            layoutParams.rightToRight = mGutterRightGuide.getId();

            ImageView backgroundView = new ImageView(getContext());
            backgroundView.setImageBitmap(bitmap);
            backgroundView.setId(getUniqueViewId());
            ConstraintLayout.LayoutParams imgLayoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imgLayoutParams.validate();
            backgroundView.setLayoutParams(imgLayoutParams);
            orientationLayout.addView(backgroundView);

            // Create hotspots.
            for (bfgInterstitialHotspotParam hotspot : overlay.hotspots) {
                addHotspotToOverlay(orientationLayout, overlay, hotspot, width, height, isPortrait);
            }

            // Add layout as set of views for this overlay. This way layout-sets available for each orientation.
            layoutParams.validate();
            orientationLayout.setLayoutParams(layoutParams);
            orientationLayout.setClickable(true); // Keeps clicks on the overlay from reaching the dismiss button behind it.

            return orientationLayout;
        }

        private void addHotspotToOverlay(ConstraintLayout orientationLayout, final bfgInterstitialOverlayParam overlay, final bfgInterstitialHotspotParam hotspot, float overlayWidth, float overlayHeight, boolean isPortrait)
        {
            // Determine hitbox frames to use.
            bfgInterstitialHitboxParam hitbox;
            if (isPortrait) {
                hitbox = hotspot.frames.HDP;
            } else {
                hitbox = hotspot.frames.HDL;
            }

            // Set up simple guidelines.
            Guideline guiTop = new Guideline(getContext());
            guiTop.setId(getUniqueViewId());
            LayoutParams guiTopParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            guiTopParams.orientation = LayoutParams.HORIZONTAL;
            guiTopParams.guidePercent = hitbox.y1 / overlayHeight;
            guiTopParams.validate();
            guiTop.setLayoutParams(guiTopParams);
            orientationLayout.addView(guiTop);

            Guideline guiBottom = new Guideline(getContext());
            guiBottom.setId(getUniqueViewId());
            LayoutParams guiBottomParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            guiBottomParams.orientation = LayoutParams.HORIZONTAL;
            guiBottomParams.guidePercent = hitbox.y2 / overlayHeight;
            guiBottomParams.validate();
            guiBottom.setLayoutParams(guiBottomParams);
            orientationLayout.addView(guiBottom);

            Guideline guiLeft = new Guideline(getContext());
            guiLeft.setId(getUniqueViewId());
            LayoutParams guiLeftParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            guiLeftParams.orientation = LayoutParams.VERTICAL;
            guiLeftParams.guidePercent = hitbox.x1 / overlayWidth;
            guiLeftParams.validate();
            guiLeft.setLayoutParams(guiLeftParams);
            orientationLayout.addView(guiLeft);

            Guideline guiRight = new Guideline(getContext());
            guiRight.setId(getUniqueViewId());
            LayoutParams guiRightParams = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            guiRightParams.orientation = LayoutParams.VERTICAL;
            guiRightParams.guidePercent = hitbox.x2 / overlayWidth;
            guiRightParams.validate();
            guiRight.setLayoutParams(guiRightParams);
            orientationLayout.addView(guiRight);

            // Create the hotspot itself.
            Button hotspotButton = new Button(getContext());
            hotspotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bfgInterstitialTransitionParam transition = mTransitionMap.get(hotspot.transitionId);
                    if (transition == null) {
                        bfgLog.e(TAG, "No transition for id " + hotspot.transitionId);
                    } else {
                        handleHotspotClick(overlay, transition);
                    }
                }
            });
            hotspotButton.setBackgroundColor(Color.TRANSPARENT);
            hotspotButton.setId(getUniqueViewId());
            ConstraintLayout.LayoutParams hotspotLayoutParams = new ConstraintLayout.LayoutParams(0, 0);
            hotspotLayoutParams.topToTop = guiTop.getId();
            hotspotLayoutParams.bottomToBottom = guiBottom.getId();
            hotspotLayoutParams.leftToLeft = guiLeft.getId();
            hotspotLayoutParams.rightToRight = guiRight.getId();
            hotspotLayoutParams.validate();
            hotspotButton.setLayoutParams(hotspotLayoutParams);

            orientationLayout.addView(hotspotButton);
        }
    }
}

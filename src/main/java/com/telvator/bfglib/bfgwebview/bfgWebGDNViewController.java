package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Primary controller for the web GDN dashboard.
 *
 * This class is an activity with a custom view.
 */
public class bfgWebGDNViewController extends bfgActivity implements bfgWebViewClient.OnWebClientInteraction {

    private static final String TAG = "bfgWebGDN";

    private static final String BFG_QUERY_PARAM_APP_STORE = "appStore";
    private static final String BFG_QUERY_PARAM_APP_VERSION = "appVersion";
    private static final String BFG_QUERY_PARAM_COUNTRY_CODE = "countryCode";
    private static final String BFG_QUERY_PARAM_BFGLIB = "bfglib";
    private static final String BFG_QUERY_PARAM_BFGUDID = "bfgudid";
    private static final String BFG_QUERY_PARAM_BUNDLE_ID = "bundleID";
    private static final String BFG_QUERY_PARAM_DEVICE_CARRIER = "deviceCarrier";
    private static final String BFG_QUERY_PARAM_LANGUAGE = "language";
    private static final String BFG_QUERY_PARAM_OS_VERSION = "osVersion";
    private static final String BFG_QUERY_PARAM_API_LEVEL = "apiLevel";
    private static final String BFG_QUERY_PARAM_PLATFORM = "platform";
    private static final String BFG_QUERY_PARAM_RESOLUTION = "resolution";
    private static final String BFG_QUERY_PARAM_USER_ID = "userID";
    private static final String BFG_QUERY_PARAM_DEVICE_BRAND = "deviceBrand";
    private static final String BFG_QUERY_PARAM_DEVICE_MODEL = "deviceModel";

    private static final String NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT = "bfgWebGDNViewControllerInterface";

    protected WebView mWebView;
    protected WebView mBackgroundWebView;
    protected WebView mCacheCheckWebView;
    private String mStaticGdnUrl;
    private String mDynamicGdnUrl;

    private ProgressDialog mProgressDialog = null;
    protected Timer mTimer = null;

    /**
     * The dashboard's address (setting gdn_serverdomain); its static page is under static/.
     */
    public static String gdnUrl() {
        return bfgSettings.getString("gdn_serverdomain", bfgConsts.BFGCONST_GDN_SERVER);
    }

    /**
     * Construct and return an URL for a web view with information about the app and the current
     * device.
     * @param rawurl    Raw URL to process.
     */
    public static String buildFullUrl(String rawurl) {
        Uri url = Uri.parse(rawurl);

        url = url.buildUpon()
            // App Store to which this app was submitted, lowercased.
            .appendQueryParameter(BFG_QUERY_PARAM_APP_STORE, bfgPurchase.sharedInstance().getAppstoreName().toLowerCase(Locale.getDefault()))

            // The app's version code.
            .appendQueryParameter(BFG_QUERY_PARAM_APP_VERSION, bfgUtils.getAppVersionCode())

            // The country code of the current device's default locale.
            .appendQueryParameter(BFG_QUERY_PARAM_COUNTRY_CODE, Locale.getDefault().getCountry())

            // Version of the BFGLib running in this app, as 8 hex digits.
            .appendQueryParameter(BFG_QUERY_PARAM_BFGLIB, String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT))

            // BFG Unique Device Identifier.  This is effectively an old-fashioned UDID value that
            // uniquely identifies the device.
            .appendQueryParameter(BFG_QUERY_PARAM_BFGUDID, bfgUtils.bfgUDID())

            // The app's identifier.
            .appendQueryParameter(BFG_QUERY_PARAM_BUNDLE_ID, bfgUtils.getAppIdentifier())

            // Device's carrier.
            .appendQueryParameter(BFG_QUERY_PARAM_DEVICE_CARRIER, bfgUtils.getDeviceCarrier())

            // User's preferred language.
            .appendQueryParameter(BFG_QUERY_PARAM_LANGUAGE, bfgUtils.userPreferredLanguage())

            // Version of the device's operating system.
            .appendQueryParameter(BFG_QUERY_PARAM_OS_VERSION, String.valueOf(android.os.Build.VERSION.RELEASE))

            // API level of the device's operating system.
            .appendQueryParameter(BFG_QUERY_PARAM_API_LEVEL, String.valueOf(android.os.Build.VERSION.SDK_INT))

            // Always the string "android" here.
            .appendQueryParameter(BFG_QUERY_PARAM_PLATFORM, "android")

            // Width × height resolution of the device
            .appendQueryParameter(BFG_QUERY_PARAM_RESOLUTION, bfgUtils.getResolution(true))

            // Current Big Fish UserID.
            .appendQueryParameter(BFG_QUERY_PARAM_USER_ID, String.valueOf(bfgManager.sharedInstance().userID()))

            // Device brand (like samsung or other)
            .appendQueryParameter(BFG_QUERY_PARAM_DEVICE_BRAND, android.os.Build.MANUFACTURER)

            // Device model (like SM-G900V)
            .appendQueryParameter(BFG_QUERY_PARAM_DEVICE_MODEL, android.os.Build.MODEL)

            .build();

        bfgLog.debug(TAG, "Built web GDN URL: " + url.toString());

        return url.toString();
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!bfgManager.isInitialized()) {
            /* We don't create the view if the manager isn't initialized. */
            finish();
            return;
        }

        bfgUtils.initialize();
        if (bfgUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        try{
            File httpCacheDir = new File(getCacheDir(), "http");
            HttpResponseCache.install(httpCacheDir, bfgConsts.BFGCONST_HTTP_RESPONSE_CACHE_SIZE);
        } catch (IOException e) {
            bfgLog.debug(TAG, "HttpResponseCache not available.");
        }

        setContentView(R.layout.web_loading);

        onInit();

        attemptToShowGdn();
    }

    public void onInit() {
        bfgManager.sharedInstance().setWindowed(!bfgManager.sharedInstance().isColdStarting());
        bfgManager.pauseApp();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Seconds since the epoch.
        bfgSettings.set("dashboard_last_shown_dtm", new Date().getTime() / 1000);
    }


    /**
     * Attempt to show the GDN.  If the attempt succeeds, the GDN will be shown asynchronously; if
     * loading the web GDN fails immediately, this controller is finished.
     */
    public void attemptToShowGdn() {
        /* If the view didn't come up, don't bother showing a loading spinner. */
        if (attemptToLoadWeb()) {
            try {
                int spinner_layout_id = bfgUtils.getResourceId(this, "layout", "centered_progress_layout");
                mProgressDialog = ProgressDialog.show(this, null, null, true, false);
                mProgressDialog.setContentView(spinner_layout_id);
            }
            catch (Exception e){
                //nothing we can do here.
            }

            String STRING_GDN_LOAD_DELAY = "6000";
            if ("bfg_gdn" != null) {
                STRING_GDN_LOAD_DELAY = String.valueOf(bfgSettings.get("gdnt", STRING_GDN_LOAD_DELAY));
            }
            int MAX_GDN_LOAD_DELAY;

            try {
                MAX_GDN_LOAD_DELAY = Integer.parseInt(STRING_GDN_LOAD_DELAY);
            } catch (NumberFormatException e) {
                MAX_GDN_LOAD_DELAY = Integer.parseInt("6000");
            }

            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    bfgLog.debug(TAG, "Web GDN has timed out.");

                    ProgressDialog dialog = mProgressDialog;
                    mProgressDialog = null;
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    bfgReporting.sharedInstance().recordGDNNotShown();
                    finish();
                }
            }, MAX_GDN_LOAD_DELAY);
        } else {
            finish();
        }

    }


    /**
     * Attempt to load the web view and if this succeeds, show it and return immediately but if this
     * fails, do nothing and simply return immediately.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public boolean attemptToLoadWeb() {
        boolean rt = false;  // assume it fails

        try {
            bfgWebViewClient webViewClient = new bfgWebViewClient(this);

            mWebView = new WebView(this);
            mWebView.setWebViewClient(webViewClient);
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));

            // Render with a software layer.
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(this, mWebView), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);

            String GDN_URL = gdnUrl();
            String GDN_STATIC_URL = GDN_URL + "static/";
            mStaticGdnUrl = buildFullUrl(GDN_STATIC_URL);
            mDynamicGdnUrl = buildFullUrl(GDN_URL);

            if (isCached(mDynamicGdnUrl)) {
                bfgLog.debug(TAG, "Page is cached");

                mWebView.loadUrl(mDynamicGdnUrl);
                setContentView(mWebView);
            } else {
                if (isCached(mStaticGdnUrl)) {
                    bfgLog.debug(TAG, "We are using the static_gdn");
                    mWebView.loadUrl(mStaticGdnUrl);

                    RelativeLayout rl = new RelativeLayout(this);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    rl.addView(mWebView, params);

                    // The dynamic GDN loads in the background over the static one.
                    mBackgroundWebView = new WebView(this);
                    mBackgroundWebView.setWebViewClient(webViewClient);
                    mBackgroundWebView.setVisibility(View.INVISIBLE);
                    mBackgroundWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));

                    // Render with a software layer where supported.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        mBackgroundWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    else
                        mBackgroundWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                    mBackgroundWebView.getSettings().setJavaScriptEnabled(true);
                    mBackgroundWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(this, mBackgroundWebView), NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);
                    mBackgroundWebView.loadUrl(mDynamicGdnUrl);

                    rl.addView(mBackgroundWebView, params);

                    setContentView(rl);
                } else {
                    bfgLog.debug(TAG, "Nothing is cached");
                    bfgReporting.sharedInstance().recordGDNNotShown();
                    finish();
                    return rt;
                }
            }

            rt = true;  // Success
        } catch (Exception e) {
            bfgLog.e(TAG, "attemptToLoadWeb() Exception: " + e);
            bfgReporting.sharedInstance().recordGDNNotShown();
        }

        return rt;
    }

    private boolean isCached(String urlStr) {
        bfgLog.debug(TAG, "isCached() called with: url = [" + urlStr + "]");

        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.addRequestProperty("Cache-Control", "only-if-cached");
            connection.setUseCaches(true);
            connection.connect();

            InputStream cached = connection.getInputStream();
            cached.close();

        } catch (FileNotFoundException e) {
            bfgLog.debug(TAG, "isCached() FileNotFoundException. Not cached.");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            bfgLog.e(TAG, "isCached() Exception: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return true;
    }

    /**
     * Create and show the frame and the buttons.
     *
     * This is async called after web view page validation.
     */
    protected void createViews (WebView LoadedWebView) {
        bfgLog.debug(TAG, "GDN page load succeeded.  Web view controller displaying web view.");

        // The dynamic GDN is already showing; keep the static view hidden.
        if (LoadedWebView == mWebView && mBackgroundWebView != null && mBackgroundWebView.getVisibility() == View.VISIBLE) {
            return;
        }

        // Select the button matching how the app is starting.
        bfgLog.debug(TAG, "Injecting Javascript to select button.");
        if (bfgManager.sharedInstance().isColdStarting()) {
            LoadedWebView.loadUrl("javascript:$('#btn-resume').removeClass('active');");
            LoadedWebView.loadUrl("javascript:$('#btn-continue').addClass('active');");
            LoadedWebView.setBackgroundColor(bfgUtils.getColorFromRes("bfgbluegdn"));
        } else {
            LoadedWebView.loadUrl("javascript:$('#btn-continue').removeClass('active');");
            LoadedWebView.loadUrl("javascript:$('#btn-resume').addClass('active');");
        }

        if (LoadedWebView == mBackgroundWebView){
            mWebView.setVisibility(View.GONE);
            mWebView.stopLoading();
            mWebView.removeAllViews();
            bfgReporting.sharedInstance().recordGDNDynamicShown();
        }


        LoadedWebView.setVisibility(View.VISIBLE);
        // Frame and buttons is all included within the web view.
        if(mWebView.getVisibility() == View.VISIBLE) {
            String originalUrl = mWebView.getOriginalUrl();

            if (originalUrl != null) {
                if (originalUrl.equalsIgnoreCase(mStaticGdnUrl)) {
                    if (!bfgManager.removeDuplicateActivity(this)) {
                        bfgReporting.sharedInstance().recordGDNStaticShown();
                    }

                    bfgLog.d(TAG, "BFG SDK - Showing static GDN.");
                } else if (originalUrl.equals(mDynamicGdnUrl)) {
                    if (!bfgManager.removeDuplicateActivity(this)) {
                        bfgReporting.sharedInstance().recordGDNDynamicShown();
                    }

                    bfgLog.d(TAG, "BFG SDK - Showing dynamic GDN.");
                }

            } else {
                bfgLog.d(TAG, "BFG SDK - Invalid GDN web view loaded");
            }
        }
    }


    /**
     * Clean up and release resources before allowing the activity's view to be removed from the
     * screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        ProgressDialog dialog = mProgressDialog;
        mProgressDialog = null;
        if (dialog != null) {
            dialog.dismiss();
        }

        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        if (mBackgroundWebView != null) {
            mBackgroundWebView.stopLoading();
            mBackgroundWebView.removeAllViews();
            mBackgroundWebView.destroy();
            mBackgroundWebView = null;
        }

        if (mCacheCheckWebView != null){
            mCacheCheckWebView.stopLoading();
            mCacheCheckWebView.removeAllViews();
            mCacheCheckWebView.destroy();
            mCacheCheckWebView = null;
        }

        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }

        /*
         * Send a "continue" to the SDK if there is a top-most view controller.
         */
        final bfgManager bfgInst = bfgManager.sharedInstance();
        if (bfgInst != null) {
            if (bfgInst.getTopMostViewController() != null) {
                ((bfgManagerInternal)bfgInst).sendContinueMessage();
            }
        }
        bfgManager.resumeApp();
        bfgPlacements.sharedInstance().setSuppressPlacement(false);
    }


    /**
     * Action to take if the page's page load or page verification timer expires.
     */
    public void onTimerFinishedNotification() {
        bfgLog.debug(TAG, "WebView page load or verification timed out.");

        cancelLoadingState();

        bfgReporting.sharedInstance().recordGDNNotShown();
        finish();
    }


    /**
     * Cancel the page load or page validation timer and dismiss the loading spinner if either
     * currently exist.
     */
    void cancelLoadingState() {
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }

        ProgressDialog dialog = mProgressDialog;
        mProgressDialog = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    /**
     * Perform page validation and set JavaScript to indicate success (or failure).
     *
     * Pages loaded in the webview must be validated by the controller before they are presented to
     * the user.
     */
    public void onPageLoadFinishedNotification(WebView finishedWebView) {
        bfgLog.debug(TAG, "Page load completed.  Injecting Javascript to verify page.");

        finishedWebView.loadUrl("javascript:(document.getElementsByClassName('gdn-webview').length != 0) ? bfgWebGDNViewControllerInterface.ReportPageValid()" +
                ": bfgWebGDNViewControllerInterface.ReportPageInvalid()");
    }


    public void onReceivedError(WebView failedWebView) {
        onPageLoadFailure(failedWebView);
    }


    /**
     * Respond to a web-view-initiated request by the loaded page to close itself.
     */
    public void onWebViewRequestsClose() {
        bfgLog.debug(TAG, "Web view controller handling web-view-initiated shut down request.");
        finish();
    }

    /**
     * Handle an error in loading the page by closing the controller, unless the error came from
     * the background web view.
     */
    void onPageLoadFailure(WebView failedWebView) {
        bfgLog.debug(TAG, "Web view controller handling page load failure.");

        if (mBackgroundWebView != failedWebView) {
            finish();
        }
    }


    /**
     * Handle a page verification failure by closing the controller, unless the failure came from
     * the background web view.
     */
    void onInvalidPageLoaded(WebView reportedWebView) {
        bfgLog.debug(TAG, "Web view controller handling invalid page loaded.");

        if (mBackgroundWebView != reportedWebView) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        bfgManager.closeAllActivities();
    }

    /**
     * Report to the activity that page validation has completed.  The activity will either show
     * the web views or cancel them depending on the result of validation.
     */
    final void ReportPageVerification(final boolean result, final WebView reportedWebView) {
        /*
         * This is likely called from the asynchronous JavaScript thread.  We should do any and all
         * UI-related work on the main thread, so submit a job to that effect.
         */
        runOnUiThread(new Runnable() {
            public void run() {
                bfgLog.debug(TAG, "ReportPageVerification called. " + (result ? "(SUCCESS)" : "(FAILURE)"));

                cancelLoadingState();

                if (result) {
                    createViews(reportedWebView);
                    reportedWebView.loadUrl("javascript:sdkReady();");
                } else {
                    onInvalidPageLoaded(reportedWebView);
                }
            }
        });
    }

}

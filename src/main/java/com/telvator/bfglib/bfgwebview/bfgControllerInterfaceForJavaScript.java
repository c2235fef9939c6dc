package com.telvator.bfglib.bfgwebview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Controller interface presented to JavaScript on loaded web pages.
 */
final class bfgControllerInterfaceForJavaScript {
    private static final String TAG = "bfgControllerInterfaceForJavaScript";

    bfgWebGDNViewController mParentController = null;
    WebView mWebView = null;


    bfgControllerInterfaceForJavaScript(bfgWebGDNViewController parentController, WebView webView) {
        mWebView = webView;
        mParentController = parentController;
    }


    /**
     * Called by the GDN to indicate that the loaded web view is valid.
     */
    @JavascriptInterface
    public final void ReportPageValid() {
        bfgLog.debug(TAG, "WebView thread reporting valid page.");
        mParentController.ReportPageVerification(true, mWebView);
    }


    /**
     * Called by the GDN to indicate that the loaded web view is invalid.
     */
    @JavascriptInterface
    public final void ReportPageInvalid() {
        bfgLog.debug(TAG, "WebView thread reporting invalid page.");
        mParentController.ReportPageVerification(false, mWebView);
    }
}

/*
 * Serves http and https requests through the installed response cache and drives the GDN page
 * sequence. shouldInterceptRequest first asks the cache for the page's ETag, then makes a
 * conditional request and hands the open connection's body stream to the WebView, reporting
 * response codes for the static and dynamic GDN addresses. onPageFinished flushes the cache and,
 * after the first page, loads the static GDN address and records it for that reporting. Both
 * addresses live in static fields shared by every instance.
 */
package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.net.http.HttpResponseCache;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * A webview interface that caches a webpage
 **/
public class bfgCacheWebViewClient extends WebViewClient {

    private static final String TAG = "bfgCacheWebViewClient";
    public int timesLoaded = 0;
    private static String sGdnStaticUrl = "";
    private static String sGdnDynamicUrl = "";

    public void setGDNStaticUrl(String gdnStaticUrl) {
        sGdnStaticUrl = gdnStaticUrl;
    }

    public void setGDNDynamicUrl(String gdnDynamicUrl) {
        sGdnDynamicUrl = gdnDynamicUrl;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        bfgLog.e(TAG, "Page Load Error.  Code: " + Integer.toString(errorCode) + "  Description: " + description + "  URL: " + failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError error) {
        bfgLog.e(TAG, "Page Load Error.  Ssl Error");
        if (sslErrorHandler != null) {
            // Cancelling makes the WebView abandon the load instead of proceeding past the
            // certificate problem.
            sslErrorHandler.cancel();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
       timesLoaded++;

       HttpResponseCache cache =  HttpResponseCache.getInstalled();
       // Flushing writes buffered entries to the file system, so later cache-only lookups can see
       // what this load stored.
       cache.flush();
        // The static page loaded in case 1 also bumps the count: first finish gives 1, sdkReady
        // runs and the static page loads; its finish gives 2 and sdkReady runs again; from 3 on
        // nothing happens.
        switch(timesLoaded) {
            case 1 :
                view.loadUrl("javascript:sdkReady();");
                String GDN_URL = bfgWebGDNViewController.gdnUrl();
                String GDN_STATIC_URL = GDN_URL + "static/";
                String fullurl = bfgWebGDNViewController.buildFullUrl(GDN_STATIC_URL);
                view.loadUrl(fullurl);
                setGDNStaticUrl(fullurl);
                break;

            case 2:
                view.loadUrl("javascript:sdkReady();");
                break;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return super.shouldOverrideUrlLoading(webView, url);
    }

    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        WebResourceResponse returnVal = null;

        // Returning null lets the WebView handle schemes such as javascript: or data: itself.
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            return returnVal;

        if (ResponseCache.getDefault() == null)
            return returnVal;

        String etag = null;

        // Pre-additional request to update etag field from cache
        HttpURLConnection httpcon1 = null;
        try {
            bfgLog.debug(TAG, "Reloading Cached Page " + url);
            httpcon1 = (HttpURLConnection) new URL(url).openConnection();
            httpcon1.addRequestProperty("Cache-Control", "only-if-cached");
            if (Build.VERSION.SDK_INT >= 21)
                httpcon1.addRequestProperty("Accept-Encoding", "gzip");
            httpcon1.setUseCaches(true);

            // Reading a header sends the cache-only request; etag stays null when no header comes
            // back.
            etag = httpcon1.getHeaderField("Etag");
        } catch (Exception e){
            bfgLog.debug(TAG, "Could not load Cached page " + e);
        } finally {
            if (httpcon1 != null)
                httpcon1.disconnect();
        }

        HttpURLConnection httpcon2 = null;
        // Stays true until the body stream is handed to the WebResourceResponse, so the finally
        // block disconnects only connections whose stream nobody will read.
        boolean bClose = true;
        try {
            httpcon2 = (HttpURLConnection) new URL(url).openConnection();
            if (etag != null && !etag.isEmpty()) {
                httpcon2.addRequestProperty("If-None-Match", etag);
            }
            if (Build.VERSION.SDK_INT >= 21)
                httpcon2.addRequestProperty("Accept-Encoding", "gzip");
            httpcon2.setUseCaches(true);

            if (url.equalsIgnoreCase(sGdnStaticUrl)){
                bfgReporting.sharedInstance().setStaticInProgress();
            }else if (url.equalsIgnoreCase(sGdnDynamicUrl)) {
                bfgReporting.sharedInstance().setDynamicInProgress();
            }
            // This call sends the request, so the in-progress marks above come before any response
            // code is known.
            String type = httpcon2.getContentType();
            //Save response code.
            try {
                // A failure reading the response code is ignored so reporting never stops the body
                // from being served.
                if (url.equalsIgnoreCase(sGdnStaticUrl)){
                    bfgReporting.sharedInstance().setGDNStaticResponseCode(httpcon2.getResponseCode());
                }else if (url.equalsIgnoreCase(sGdnDynamicUrl)){
                    bfgReporting.sharedInstance().setGDNDynamicResponseCode(httpcon2.getResponseCode());
                }
            }
            catch(IOException e){
            }
            // The connection stays open while the WebView reads the response stream.
            bClose = false;
            // Accept-Encoding was set by hand, so HttpURLConnection leaves the body compressed; a
            // gzip Content-Encoding is unwrapped here before the WebView reads it.
            if (Build.VERSION.SDK_INT >= 21) {
                InputStream is = httpcon2.getInputStream();
                String encoding = httpcon2.getHeaderField("Content-Encoding");
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    is = new BufferedInputStream(new GZIPInputStream(is));
                }
                returnVal = new WebResourceResponse(type, "UTF-8", is);
            } else {
                returnVal = new WebResourceResponse(type, "UTF-8", httpcon2.getInputStream());
            }
        } catch (Exception e){
            bfgLog.debug(TAG, "Could not load Cached page " + e);
            // A failure after the stream was handed over still leaves disconnecting to the finally
            // block.
            bClose = true;
            // A response with no data gives the WebView an empty resource instead of letting it
            // fetch the URL itself.
            returnVal = new WebResourceResponse("", "", null);
        } finally {
            if ( bClose && httpcon2 != null )
               httpcon2.disconnect();
        }

        return returnVal;
    }
}

package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.net.http.HttpResponseCache;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ResponseCache;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class bfgWebViewClient extends WebViewClient {

    public interface OnWebClientInteraction {
        void onWebViewRequestsClose();

        void onReceivedError(WebView view);

        void onPageLoadFinishedNotification(WebView view);
    }

    private OnWebClientInteraction mListener;
    private static final String TAG = "bfgWebViewClient";

    public bfgWebViewClient(OnWebClientInteraction listener) {
        mListener = listener;
    }

    public void setOnWebClientInteractionListener(
            OnWebClientInteraction listener) {
        mListener = listener;
    }

    @SuppressLint("NewApi")
    @Override
    public void onPageFinished(WebView view, String url) {
        mListener.onPageLoadFinishedNotification(view);

        // We don't have an Http Connection Cache on API 13 and below, so don't
        // need to flush it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                cache.flush();
            }
        }

        bfgLog.d(TAG, "Finished Loading Cached Page");
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        // The failing URL may be one of our hidden message URLs used to pass
        // information back to the app, in which case it is not an error
        boolean ignore_error = false;

        bfgWebMessageHandler msg_handler = new bfgWebMessageHandler(mListener);
        ignore_error = msg_handler.handleMessage(failingUrl);

        if (!ignore_error) {
            // This is a real load error, handle it.
            bfgLog.e(TAG, "Page Load Error.  Code: "
                    + Integer.toString(errorCode) + "  Description: "
                    + description + "  URL: " + failingUrl);

            // This is a critical error of some sort, close the view.
            mListener.onReceivedError(view);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                   SslError error) {
        bfgLog.e(TAG, "Page Load Error.  Ssl Error");

        if (handler != null) {
            // Never load a page with an SSL error
            handler.cancel();
        }

        // This is a critical error of some sort, close the view.
        mListener.onReceivedError(view);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Trap the special bfg URLs that we can have inside of webview content (scripts and what-not)
        bfgWebMessageHandler msg_handler = new bfgWebMessageHandler(mListener);
        return msg_handler.handleMessage(url);
    }


    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view_to_load, String url_to_load) {
        WebResourceResponse response = null;

        // Some URLs just get passed through, so make sure we
        // can cache this
        if ((!url_to_load.startsWith("http://") && !url_to_load
                .startsWith("https://")) || ResponseCache.getDefault() == null) {
            // This is already a local file or not using a default caching
            // system
            return null;
        }

        HttpURLConnection connection = null;
        // The connection is only closed here if it failed before a response could be built
        boolean shouldCloseSocket = true;

        try {
            // Open the connection
            connection = (HttpURLConnection) (new URL(url_to_load)
                    .openConnection());

            // GDN content is only served from the cache
            if (url_to_load.contains(bfgWebGDNViewController.gdnUrl())) {
                connection.addRequestProperty("Cache-Control", "only-if-cached");
            }

            // On Android 5 and up, explicitly accept gzip encoded content
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connection.addRequestProperty("Accept-Encoding", "gzip");
            }

            connection.setUseCaches(true);
            connection.connect();

            // Try and grab the content type (we figure out how to interpret
            // binary, text and numbers via the type so this is really
            // important for rendering the stuff we cache)
            String contentType = connection.getContentType();
            shouldCloseSocket = false;
            InputStream is = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                is = connection.getInputStream();
                String encoding = connection.getHeaderField("Content-Encoding");
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    GZIPInputStream go = new GZIPInputStream(is);
                    is = new BufferedInputStream(go);
                }
                response = new WebResourceResponse(contentType, "UTF-8", is);
            } else {
                // Create a response by reading the Cached Input Stream (We assume all cached responses are in UTF-8)
                response = new WebResourceResponse(contentType, "UTF-8",
                        connection.getInputStream());
            }

        } catch (FileNotFoundException e) {
            // Not available (or not cached); let the WebView load it itself
            bfgLog.debug(TAG, "Url not found or not in cache! URL: " + url_to_load);
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (shouldCloseSocket && connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

}

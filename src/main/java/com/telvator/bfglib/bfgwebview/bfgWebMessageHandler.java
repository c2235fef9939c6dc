package com.telvator.bfglib.bfgwebview;

import android.net.Uri;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;

/**
 * Handles the hidden URL message interface for the GDN (used in the Links,
 * Profile, etc)
 */
public class bfgWebMessageHandler {

    public final String BFG_MESSAGE_TAP_CONTINUE = "/bfgTapContinue";
    public final String BFG_MESSAGE_TAP_RESUME = "/bfgTapResume";
    public final String BFG_MESSAGE_TAP_LIST_HEADER = "/bfgTapListHeader";
    public final String BFG_MESSAGE_OPEN_URL = "/bfgOpenUrl";
    public final String BFG_ANDROID_HOST_NAME = "bfg_android_sdk";

    /**
     * Inline hidden messages, ie: After completing a player code, after hitting
     * close on a 'get wild card' window, go continue to profile (or add your app
     * for wildcard) ...etc
     */

    private bfgWebViewClient.OnWebClientInteraction mWebEventCallback = null;

    // Messages handled here always use BFG_ANDROID_HOST_NAME as the host.
    // data inside of the message is in a key value pair contained after the url
    // such as:
    // http://bfg_android_sdk/bfgOpenUrl?myKey=myValue

    public bfgWebMessageHandler(bfgWebViewClient.OnWebClientInteraction listener) {
        mWebEventCallback = listener;
    }

    public boolean handleMessage(String url) {
        boolean response = false;

        Uri url_to_parse = Uri.parse(url);

        // Only messages sent to our own host are handled
        String event_source = url_to_parse.getHost();
        if (event_source != null && event_source.equalsIgnoreCase(BFG_ANDROID_HOST_NAME)) {
            // then assume that is for us

            String path_name = url_to_parse.getPath();
            if (path_name.equalsIgnoreCase(BFG_MESSAGE_TAP_CONTINUE)) {
                _handleTapContinue();
                response = true;
            } else if (path_name.equalsIgnoreCase(BFG_MESSAGE_TAP_RESUME)) {
                _handleTapResume();
                response = true;
            } else if (path_name.equalsIgnoreCase(BFG_MESSAGE_TAP_LIST_HEADER)) {
                _handleTapListHeader(bfgUtils.uriToQueryHashtable(url_to_parse));
                response = true;
            } else if (path_name.equalsIgnoreCase(BFG_MESSAGE_OPEN_URL)) {
                _handleOpenUrl(bfgUtils.uriToQueryHashtable(url_to_parse));
                response = true;
            }
        }

        return response;
    }

    /***********************************************************************************************
     * _private handlers for trapped message events
     */
    private void _handleTapContinue() {
        (this.mWebEventCallback).onWebViewRequestsClose();
    }

    private void _handleTapResume() {
        (this.mWebEventCallback).onWebViewRequestsClose();
    }

    private void _handleTapListHeader(Hashtable<String, Object> params) {
        bfgReporting.sharedInstance().incrementGDNTabTapCount();
    }

    private void _handleOpenUrl(Hashtable<String, Object> params) {
        // contains the url to open along with an optional element returned to
        // us.
        bfgManager.sharedInstance().navigateToURL(params.get("url").toString());

        // Depending on the property and element keys splits up the type of tap
        // we got
        if (params.containsKey("element")) {
            // this is a feature tap
            bfgReporting.sharedInstance().incrementGDNFeatureTapCount();
        } else {
            // Something else, so most likely an icon tap
            bfgReporting.sharedInstance().incrementGDNIconTapCount();
        }
    }
}

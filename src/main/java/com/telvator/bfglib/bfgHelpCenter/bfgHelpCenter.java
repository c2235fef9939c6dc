package com.telvator.bfglib.bfgHelpCenter;

import android.app.Activity;
import android.content.Intent;

import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews.bfgHelpCenterActivity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

public class bfgHelpCenter {
    private static bfgHelpCenter sInstance;

    public static synchronized bfgHelpCenter getInstance() {
        if (sInstance == null) {
            sInstance = new bfgHelpCenter();
        }
        return sInstance;
    }

    /**
     * Opens the help centre's landing page over the given activity, setting up the Zendesk SDK first
     * when it is not set up yet. The help centre itself tells the player when the SDK is not ready.
     *
     * @param activity the activity the help centre opens over.
     */
    public void showHelpCenterLandingPage(Activity activity) {
        if (!ZendeskConfig.INSTANCE.isInitialized()) {
            bfgZendeskManager.initialize(activity.getApplicationContext());
        }

        activity.startActivity(new Intent(activity, bfgHelpCenterActivity.class));
    }
}

package com.telvator.bfglib.bfgHelpCenter;

import android.content.Context;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

public class bfgZendeskManager {
    private static final String TAG = bfgZendeskManager.class.getSimpleName();

    /**
     * Sets up the Zendesk SDK with the help desk the settings name, and gives this device an
     * anonymous identity the first time (the contact form adds the player's e-mail to it). The help
     * centre's landing page fetches the help desk's mobile settings when they are missing.
     *
     * @param context the application context.
     */
    static void initialize(Context context) {
        ZendeskConfig.INSTANCE.init(context,
                bfgSettings.getString(bfgHelpCenterConst.BFG_SETTING_ZENDESK_URL, bfgHelpCenterConst.BFG_ZENDESK_DEFAULT_URL),
                bfgSettings.getString(bfgHelpCenterConst.BFG_SETTING_ZENDESK_APP_ID, ""),
                bfgSettings.getString(bfgHelpCenterConst.BFG_SETTING_ZENDESK_CLIENT_ID, ""));

        if (!ZendeskConfig.INSTANCE.isInitialized()) {
            bfgLog.w(TAG, "Zendesk SDK could not be initialized: the help desk url, app id and client id settings are needed.");
            return;
        }

        if (ZendeskConfig.INSTANCE.storage().identityStorage().getIdentity() == null) {
            ZendeskConfig.INSTANCE.setIdentity(new AnonymousIdentity.Builder().build());
        }
    }

    /**
     * Fetches the help desk's mobile SDK settings (attachments, tags, ticket form); the SDK keeps
     * them in its settings storage.
     */
    public static void fetchZendeskMobileSettings() {
        if (!ZendeskConfig.INSTANCE.isInitialized()) {
            bfgLog.w(TAG, "Zendesk SDK is not initialized, cannot fetch the mobile SDK settings.");
            return;
        }

        ZendeskConfig.INSTANCE.provider().sdkSettingsProvider().getSettings(new ZendeskCallback<SafeMobileSettings>() {
            @Override
            public void onSuccess(SafeMobileSettings safeMobileSettings) {
                bfgLog.d(TAG, "Zendesk mobile SDK settings fetched");
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                bfgLog.e(TAG, "Zendesk mobile SDK settings fetch failed: " + errorResponse.getStatus() + " " + errorResponse.getReason());
            }
        });
    }
}

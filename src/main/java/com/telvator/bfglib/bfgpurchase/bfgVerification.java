/*
 * Base class for store-specific purchase verification that keeps the verification mode, a buffered
 * server transaction time and the current SKU, and posts verification and purchase notifications
 * through the NSNotificationCenter default center. Subclasses implement setup and
 * client_verification. In the Amazon flow, a health-check result feeds storeServerTime, the
 * finished purchase is stamped with that time, and sendSDKPurchaseServicesRequest reports it to
 * the server. The reporting success or failure notifications are then decoded with
 * getPurchaseParamsFromNotification to post the verification-ended notification.
 */
package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;
import com.telvator.bfglib.bfgreporting.bfgMTSWrapperParams;
import com.telvator.bfglib.bfgreporting.bfgPurchaseParams;
import com.telvator.bfglib.bfgreporting.bfgReportableEvent;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;

public abstract class bfgVerification {

    /**
     * Holds server time in seconds as a decimal string, already reduced by the 10-minute buffer.
     */
    protected String mServer_tx_time;
    /**
     * Stays 1 unless setVMode finds a stored value matching the mode-4 value.
     */
    protected int mVmode = 1;
    protected String mCurrent_sku;

    // notification names
    public static final String NOTIFICATION_VERIFICATION_STARTED      = "NOTIFICATION_VERIFICATION_STARTED";
    public static final String NOTIFICATION_VERIFICATION_FAILED       = "NOTIFICATION_VERIFICATION_FAILED";
    public static final String NOTIFICATION_VERIFICATION_SUCCEEDED    = "NOTIFICATION_VERIFICATION_SUCCEEDED";


    /**
     * Each notification helper posts only when a default center exists; otherwise the event is
     * silently dropped.
     */
    protected void sendVerificationStartedNotification(String productid) {
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_VERIFICATION_STARTED, productid), 0L);
        }
    }

    protected void sendVerificationEndedNotification(boolean success, String productid) {
        if (NSNotificationCenter.defaultCenter() != null) {
            String msg = (success) ? NOTIFICATION_VERIFICATION_SUCCEEDED : NOTIFICATION_VERIFICATION_FAILED;
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(msg, productid), 0L);
        }
    }

    protected void sendPurchaseNotification(boolean purchase_verified, String product_id) {
        if (NSNotificationCenter.defaultCenter() != null) {
            String msg = (purchase_verified) ? "NOTIFICATION_PURCHASE_SUCCEEDED" : "NOTIFICATION_PURCHASE_FAILED";
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(msg, product_id), 0L);
        }
    }


    /**
     * Only a verified purchase produces the with-receipt notification; an unverified one posts
     * nothing here.
     */
    protected void sendPurchaseNotificationWithReceipt(boolean purchase_verified, Purchase purchase) {
        if (NSNotificationCenter.defaultCenter() != null) {
            if (purchase_verified) {
                String msg = "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT";
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(msg, purchase), 0L);
            }
        }
    }

    protected void storeServerTime(String server_time) {
        // Store the server time (in seconds)
        mServer_tx_time = server_time;

        // subtract a 10 minute buffer
        int original_tx_time = Integer.parseInt(mServer_tx_time);
        // Example: "1000000000" becomes 999999400. Integer.parseInt throws on non-numeric input or
        // values above 2147483647, and in that case the field keeps the raw, unbuffered string.
        int new_tx_time = original_tx_time - (10 * 60);
        mServer_tx_time = Integer.toString(new_tx_time);
    }

    public void setVMode()
    {
        // A stored value that matches neither derived value, including the "not_set" default,
        // leaves mVmode as it was.
        String vmode = bfgSettings.getString("vmode", "not_set");

        bfgCrypto cryptor = new bfgCrypto();

        // Both candidates come from the app identifier and are turned into Strings with the
        // platform default charset, so they can be compared directly with the stored setting.
        String set_vmode_one    = new String(cryptor.genVmodeOne(bfgUtils.getAppIdentifier().getBytes(),  bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY));

        String set_vmode_four   = new String(cryptor.genVmodeFour(bfgUtils.getAppIdentifier().getBytes(), bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY));

        if (vmode.equals(set_vmode_one)) {
            mVmode = 1;
        } else if (vmode.equals(set_vmode_four)) {
            mVmode = 4;
        }
    }

    protected abstract void setup();

    protected abstract boolean client_verification( Purchase purchase, String sku );

    /**
     * Send a purchase to the Server Side purchase management server.
     */
    protected void sendSDKPurchaseServicesRequest(Purchase purchase) {
        // Every report is a "purchase" event built on the default parameter values.
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();

        params.eventType = "purchase";

        bfgInterstitialTrackingParams lastClickedTrackingId = bfgInterstitialManager.lastClickedTracking();
        bfgPurchaseParams data = null;

        String url = "";
        // generate purchase params object
        if (purchase instanceof AmazonPurchase) {
            //fill in server_tx_time if missing
            if(purchase.getServerTxTime() == null)
            {
                // An Amazon purchase without a server time gets the current wall-clock time in
                // milliseconds as a string.
                long nowMs = (new Date()).getTime();
                purchase.setServerTxTime(Long.toString(nowMs));
            }

            data = new bfgPurchaseParams((AmazonPurchase) purchase);
            params.data = data;

            // change url to '/purchase' path for amazon
            url = bfgReporting.urlForEndpoint("/purchase", "/amazon/v1/");
        } else {
            // Any purchase that is not an AmazonPurchase is cast to GooglePurchase; any other type
            // would throw ClassCastException.
            data = new bfgPurchaseParams((GooglePurchase) purchase);
            params.data = data;

            // change url to '/purchase' path for google
            url = bfgReporting.urlForEndpoint("/purchase", "/google/v1/");
        }
        // add tracking id to event
        data.setTracking(lastClickedTrackingId);

        // send the event
        bfgReporting.sharedInstance().sendEventImmediately(params, url, true);
    }

    /**
     * Convenience method to attempt to extract of the purchase params from the notification. Returns null if purchase params cannot be found.
     */
    protected bfgPurchaseParams getPurchaseParamsFromNotification(NSNotification notification) {
        // Both casts are guarded, so a notification whose object is not a reportable event, or
        // whose event data is not purchase params, gives null, and callers skip it. A null object
        // casts to null and also gives null.
        bfgReportableEvent event = null;
        bfgPurchaseParams params = null;

        try {
            event = (bfgReportableEvent) notification.getObject();
        } catch (ClassCastException exception) {
            // do nothing
        }
        if (event != null) {
            try {
                params = (bfgPurchaseParams) event.getParams().data;
            } catch (ClassCastException exception) {
                // do nothing
            }
        }

        return params;
    }
}

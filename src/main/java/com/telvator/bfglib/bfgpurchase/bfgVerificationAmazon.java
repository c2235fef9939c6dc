package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgreporting.bfgPurchaseParams;
import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgVerificationAmazon extends bfgVerification {
    private static final String TAG = "bfgVerificationAmazon";
    private static bfgVerificationAmazon sInstance = null;

    private bfgVerificationAmazon() {} // no external instantiation


    public static synchronized bfgVerificationAmazon sharedInstance(){
        if (sInstance == null) {
            sInstance = new bfgVerificationAmazon();
            sInstance.setup();
        }
        return sInstance;
    }

    @Override
    protected void setup() {
        // For Amazon, we must wait for a health check to complet before starting the purchase.
        // So, we must add observers for the notifications.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check_successful", "NOTIFICATION_HEALTH_CHECK_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check_failed", "NOTIFICATION_HEALTH_CHECK_FAILED", null);

        NSNotificationCenter.defaultCenter().addObserver(this, "notification_reporting_event_failed", "reporting_event_failed", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_reporting_event_succeeded", "reporting_event_succeeded", null);

        setVMode();

    }


    public void start(String sku)
    {
        // We kick off a health check. Eventually we'll either get a notification that the health check worked, or that it failed.
        bfgPurchaseHealthCheck.sharedInstance().sendHealthCheckRequest();

        //record what we are doing
        mCurrent_sku = sku;
    }

    @Override
    protected boolean client_verification( Purchase purchase, String sku ) {
        // always treated as valid
        return true;
    }

    public void onPurchaseFinished(AmazonPurchase purchase) {
        bfgLog.d("bfgVerificationAmazon", "BFG SDK - Purchase succeeded: " + purchase.getItemString());
        // Send notification
        sendVerificationStartedNotification(mCurrent_sku);

        //add info to purchase
        purchase.setServerTxTime(mServer_tx_time);
        purchase.setPlaySessionId((String) bfgSettings.get("session_id", ""));

        //cancel the pending purchase for this sku
        ((bfgPurchaseAmazon)bfgPurchaseAmazon.sharedInstance()).cancelPurchase(purchase.getSku());

        //report local purchase result depending on the verification mode
        if (mVmode == 1) {
            boolean purchaseVerified = client_verification(purchase, "");
            sendPurchaseNotification(purchaseVerified, purchase.getSku());
            sendPurchaseNotificationWithReceipt(purchaseVerified, purchase);
        } else if (mVmode == 4) {
            sendPurchaseNotification(true, purchase.getSku());
            sendPurchaseNotificationWithReceipt(true, purchase);
        }

        // Either way, we will send a purchase message to the server side purchase management platform. We will receive notifications for these events as well.
        sendSDKPurchaseServicesRequest(purchase);
    }


    // purchase tracking

    public void notification_reporting_event_failed(NSNotification notification) {
        bfgPurchaseParams params = getPurchaseParamsFromNotification(notification);
        if (params != null) {
            sendVerificationEndedNotification(false, params.productId);
        }
    }

    public void notification_reporting_event_succeeded(NSNotification notification) {
        bfgPurchaseParams params = getPurchaseParamsFromNotification(notification);
        if (params != null) {
            sendVerificationEndedNotification(true, params.productId);
        }
    }


    public void notification_health_check_successful(NSNotification notification) {
        ((bfgPurchaseAmazon)bfgPurchaseAmazon.sharedInstance())._beginPurchase(mCurrent_sku);
        storeServerTime((String) notification.getObject());
    }

    public void notification_health_check_failed(NSNotification notification) {
        ((bfgPurchaseAmazon)bfgPurchaseAmazon.sharedInstance())._beginPurchase(mCurrent_sku);
        storeServerTime(String.valueOf(bfgTimeManager.adjustedNowMs() / 1000L));
    }

}

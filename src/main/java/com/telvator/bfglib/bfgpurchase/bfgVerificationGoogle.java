/*
 * Runs Google Play purchase verification around a single current SKU. start records the SKU and
 * sends a health check; either health-check observer then begins the purchase and stores a server
 * time, taken from the notification on success or from the local clock on failure.
 * onPurchaseFinished stamps that time on the purchase, runs the client-side checks, then consumes
 * the purchase or posts purchase notifications depending on the SKU and mVmode, and hands the
 * purchase to sendSDKPurchaseServicesRequest. The reporting observers end verification for the
 * product named in the event's purchase params. mCurrent_sku is shared state that the later
 * callbacks read, so start must run before them.
 */
package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgreporting.bfgPurchaseParams;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgVerificationGoogle extends bfgVerification {

    private static final String TAG = "bfgVerificationGoogle";

    private static bfgVerificationGoogle sInstance = null;

    /**
     * Creates the instance on first call and runs setup only then, so the observers are registered
     * once; synchronized stops two first callers from each building an instance.
     */
    public static synchronized bfgVerificationGoogle sharedInstance() {
        if(sInstance == null) {
            sInstance = new bfgVerificationGoogle();
            sInstance.setup();
        }
        return sInstance;
    }

    private bfgVerificationGoogle() {}

    @Override
    protected void setup() {
        // NOTIFICATION_HEALTH_CHECK_SUCCEEDED
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check_successful", "NOTIFICATION_HEALTH_CHECK_SUCCEEDED", null);

        // NOTIFICATION_HEALTH_CHECK_FAILED
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check_failed", "NOTIFICATION_HEALTH_CHECK_FAILED", null);

        // Reporting event failed
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_reporting_event_failed", "reporting_event_failed", null);

        // Reporting event succeeded
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_reporting_event_succeeded", "reporting_event_succeeded", null);

        // Set vmode
        setVMode();
    }

    public void start(String productid) {
        // Read later by both health-check observers, which pass it to _beginPurchase, and by
        // client_verification for its error reports and SKU check.
        mCurrent_sku = productid;

        bfgPurchaseHealthCheck.sharedInstance().sendHealthCheckRequest();
    }

    // Client-side verification
    @Override
    protected boolean client_verification(Purchase purchase, String expectedPayload) {
        // A purchase of any other type makes this cast throw ClassCastException.
        GooglePurchase g_purchase = (GooglePurchase) purchase;

        // The developer payload received from the IAB store callback.
        String developerPayload = g_purchase.getDeveloperPayload();

        try {
            // Compares the "bfg" field of the received payload with that of the expected payload,
            // ignoring case; a payload that is not JSON, or lacks "bfg", throws and is reported
            // with code 14.
            JSONObject oDeveloperPayload = new JSONObject(developerPayload);
            JSONObject oInputDevPayload = new JSONObject(expectedPayload);
            String expectedBfgPayload = oDeveloperPayload.getString("bfg");
            String actualBfgPayload = oInputDevPayload.getString("bfg");
            if (!expectedBfgPayload.equalsIgnoreCase(actualBfgPayload)) {
                bfgLog.e(TAG, "Developer payload does not match.");
                bfgReporting.sharedInstance().logPurchaseError(13, -1, 5, g_purchase.getSku(), mCurrent_sku);
                return false;
            }
        } catch (JSONException e) {
            bfgLog.e(TAG, "Bad developer payload.");
            bfgReporting.sharedInstance().logPurchaseError(14, -1, 5, g_purchase.getSku(), mCurrent_sku);
            return false;
        }

        boolean result = true;

        // Check signature, then order id, then SKU; only the first failure is reported.
        if (g_purchase.getSignature() == null) {
            bfgReporting.sharedInstance().logPurchaseError(15, -1, 5, g_purchase.getSku(), mCurrent_sku);
            bfgLog.e(TAG, "Missing signature.");
            result = false;
        }
        else if (g_purchase.getOrderId() == null) {
            bfgReporting.sharedInstance().logPurchaseError(16, -1, 5, g_purchase.getSku(), mCurrent_sku);
            bfgLog.e(TAG, "Missing order id.");
            result = false;
        }
        else if (!mCurrent_sku.equalsIgnoreCase(g_purchase.getSku())) {
            bfgReporting.sharedInstance().logPurchaseError(6, -1, 5, g_purchase.getSku(), mCurrent_sku);
            bfgLog.e(TAG, "SKU mismatch.");
            result = false;
        }

        return result;
    }

    public void onPurchaseFinished(GooglePurchase purchase, String expectedDeveloperPayload) {
        // Verification started
        sendVerificationStartedNotification(mCurrent_sku);

        // mServer_tx_time is the value the health-check observer stored before the purchase began.
        purchase.setServerTxTime(mServer_tx_time);
        boolean isValidFromClient = client_verification(purchase, expectedDeveloperPayload);
        
        bfgLog.d(TAG, String.format("BFG SDK - Purchase succeeded: %s", purchase.getSku()));

        // Auto-consumable SKUs are consumed whatever the client result, and no purchase
        // notification is sent for them here; only when verification fails in mode 1 is the SKU
        // first removed from mJailedSKUs.
        if (((bfgPurchaseGoogle) bfgPurchase.sharedInstance()).mAutoConsumableSkus.contains(purchase.getSku())) {
            if (!isValidFromClient) {
                if (mVmode == 1) {
                    ((bfgPurchaseGoogle) bfgPurchase.sharedInstance()).mJailedSKUs.remove(purchase.getSku());
                }
            }
            bfgPurchase.sharedInstance().consumePurchase(purchase.getSku());
        } else if (mVmode == 1) {
            sendPurchaseNotification(isValidFromClient, purchase.getSku());
            sendPurchaseNotificationWithReceipt(isValidFromClient, purchase);
        } else if (mVmode == 4) {
            sendPurchaseNotification(true, purchase.getSku());
            sendPurchaseNotificationWithReceipt(true, purchase);
        }

        // Runs on every path, including after a failed client check.
        sendSDKPurchaseServicesRequest(purchase);
    }

    // Observers
    public void notification_health_check_successful(NSNotification notification) {
        ((bfgPurchaseGoogle) bfgPurchaseGoogle.sharedInstance())._beginPurchase(mCurrent_sku);

        // Grab server time
        storeServerTime((String) notification.getObject());
    }

    public void notification_health_check_failed(NSNotification notification) {
        ((bfgPurchaseGoogle) bfgPurchaseGoogle.sharedInstance())._beginPurchase(mCurrent_sku);

        // No server time available, use the current time in seconds instead.
        storeServerTime(String.valueOf(bfgTimeManager.adjustedNowMs() / 1000));
    }

    public void notification_reporting_event_failed(NSNotification notification) {
        bfgPurchaseParams purchaseParams = getPurchaseParamsFromNotification(notification);
        if (purchaseParams != null) {
            sendVerificationEndedNotification(false, purchaseParams.productId);
        }
    }

    public void notification_reporting_event_succeeded(NSNotification notification) {
        bfgPurchaseParams purchaseParams = getPurchaseParamsFromNotification(notification);
        if (purchaseParams != null) {
            sendVerificationEndedNotification(true, purchaseParams.productId);
        }
    }
}

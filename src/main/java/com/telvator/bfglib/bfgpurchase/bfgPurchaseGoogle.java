/*
 * Billing state lives in this object and gates every call: mHelper exists once billing started,
 * and mBillingReady holds the setup result. mPurchasingSku allows one open purchase screen at a
 * time, and mActiveRestores holds the products whose restore is still waiting for the store.
 * Consumables bought but not yet consumed are kept in mJailedSKUs and saved to settings, so they
 * outlive a restart. mInventory lives in memory only and holds just what this run has learned.
 * Every outcome reaches the game as a notification posted through post, never as a return value.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * The Google Play store, over the in-app billing helper (bfgIabHelper queues its calls).
 * The store key (setting android_store_key, fetched from the server by bfgUtils.getAndroidStoreKey)
 * is the RSA key the helper checks each purchase's signature with: billing starts once the key's
 * fetch has answered, and without a key no purchase passes that check.
 * A purchase: canStartPurchase, beginPurchase (the health check of bfgVerificationGoogle, then
 * _beginPurchase posts NOTIFICATION_PURCHASE_ASKUSER), completePurchase (the store's purchase
 * screen), then bfgVerificationGoogle.onPurchaseFinished posts the result.
 */
public class bfgPurchaseGoogle extends bfgPurchaseInternal {
    /**
     * The store name getAppstoreName returns, as a public constant.
     */
    public static final String appstoreName = "Google";
    /** Request code of the store's purchase screen, handed back through handleActivityResult. */
    static final int PURCHASE_REQUEST_CODE = 0xbf9;
    /**
     * The queue limit handed to bfgIabHelper when it is built in startBilling.
     */
    private static final int MAX_QUEUED_CALLS = 16;
    private static final String TAG = "bfgPurchaseGoogle";

    /** Consumable SKUs: consumed as soon as they are bought. */
    Set<String> mAutoConsumableSkus = Collections.synchronizedSet(new HashSet<String>());
    /** Consumable SKUs bought but not consumed yet; their success is posted once consumed (setting jailed_skus). */
    Set<String> mJailedSKUs;

    private Activity mActivity = null;
    private bfgIabHelper mHelper = null;
    private boolean mBillingReady = false;
    private boolean mWaitingForKey = false;
    /**
     * Filled from the store's answers in this run and never saved; getVolatileInventory hands out
     * this same object.
     */
    private final Inventory mInventory = new Inventory();
    /**
     * Synchronized because the store's callbacks remove entries that the calling thread adds.
     */
    private final Set<String> mActiveRestores = Collections.synchronizedSet(new HashSet<String>());
    private String mPurchasingSku = null;
    private String mPurchasePayload = null;

    /**
     * The jailed SKUs are read back from settings, so a consumable bought in an earlier run is
     * still consumed by a later restorePurchase.
     */
    bfgPurchaseGoogle() {
        mDefaultProductId = bfgSettings.getString(bfgSettings.BFG_SETTING_DEFAULT_IAP_APPID, null);
        mJailedSKUs = Collections.synchronizedSet(new HashSet<String>(
                bfgSettings.getStringVector(bfgSettings.BFG_SETTING_JAILED_SKUS, new Vector<String>())));
    }

    @Override
    public String getAppstoreName() {
        return appstoreName;
    }

    @Override
    public String getSupportURL() {
        return "";
    }

    @Override
    public void setupService(Activity activity) {
        mActivity = activity;
    }

    /**
     Starts billing once the store key is known; if it is not, asks the server for it first.
     The outcome is posted as NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED or _FAILED.
     */
    @Override
    public boolean startUsingService() {
        // Returns true on every path, also while the key is still being fetched, so a true result
        // does not mean billing is ready. This guard stops a second helper or a second pair of
        // observers when the method is called again.
        if (mHelper != null || mWaitingForKey) {
            return true;
        }
        String key = bfgSettings.getString(bfgSettings.BFG_SETTING_STORE_KEY, null);
        if (key != null) {
            startBilling(key);
        } else {
            mWaitingForKey = true;
            // The observers are added before the fetch starts, so an answer posted during
            // getAndroidStoreKey is not missed.
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_succeeded", "NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_failed", "NOTIFICATION_IAB_KEY_DECRYPT_FAILED", null);
            bfgUtils.getAndroidStoreKey();
        }
        return true;
    }

    public void notification_iab_key_succeeded(NSNotification notification) {
        stopWaitingForKey();
        startBilling((String) notification.getObject());
    }

    public void notification_iab_key_failed(NSNotification notification) {
        stopWaitingForKey();
        bfgLog.e(TAG, "No store key: no purchase can be verified.");
        // Billing still starts without a key, so products can be queried, but purchases fail the
        // signature check.
        startBilling(null);
    }

    /**
     * Both observers are removed whichever answer came, so a later answer cannot start billing a
     * second time.
     */
    private void stopWaitingForKey() {
        mWaitingForKey = false;
        NSNotificationCenter.defaultCenter().removeObserver(this, "NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().removeObserver(this, "NOTIFICATION_IAB_KEY_DECRYPT_FAILED", null);
    }

    private void startBilling(String key) {
        if (mHelper != null) {
            return;
        }
        // Falls back to the base context when setupService has not run yet.
        mHelper = new bfgIabHelper(mActivity != null ? mActivity : bfgManager.getBaseContext(), key, MAX_QUEUED_CALLS);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // Every query, purchase, restore and consume checks this flag, so until setup
                // answers they refuse or fail.
                mBillingReady = result.isSuccess();
                bfgLog.d(TAG, "Billing setup: " + result);
                post(mBillingReady ? "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED" : "NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
            }
        });
    }

    @Override
    public void resumeUsingService() {
        bfgLog.d(TAG, "resumeUsingService: billing " + (mBillingReady ? "ready" : "not ready"));
    }

    /** Billing stays connected while the game is paused; cleanupService ends it. */
    @Override
    public void stopUsingService() {
        bfgLog.d(TAG, "stopUsingService called");
    }

    @Override
    public void cleanupService() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        // After cleanup, startUsingService builds a new helper, because mHelper is null again.
        mBillingReady = false;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False when billing never started, so the caller can hand the result on elsewhere.
        return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean acquireProductInformation(String productid) {
        List<String> productids = new ArrayList<String>();
        productids.add(productid);
        return acquireProductInformation(productids);
    }

    /**
     Asks the store for the products' price, title and description; posts
     NOTIFICATION_PURCHASE_PRODUCTINFORMATION (or _FAILED) when it answers.
     @return false when offline (retried when the network is back) or when billing is not set up.
     */
    @Override
    public boolean acquireProductInformation(final List<String> productids) {
        // When offline, the request is registered for a retry and nothing is posted now.
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            registerForProductInfoRetry(productids);
            return false;
        }
        if (!mBillingReady) {
            bfgLog.w(TAG, "acquireProductInformation: billing is not set up.");
            return false;
        }
        // The flag is true here and false in restorePurchase, which reads only purchases from the
        // result.
        mHelper.queryInventoryAsync(true, productids, new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isFailure()) {
                    bfgLog.e(TAG, "Product information failed: " + result);
                    post("NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
                    return;
                }
                // Only the requested ids are read. For example, when asking for [a, b] and the
                // store knows only a, a gets its details, b is logged, and one success
                // notification is still posted.
                for (String productid : productids) {
                    SkuDetails details = inv.getSkuDetails(productid);
                    if (details == null) {
                        bfgLog.w(TAG, "The store has no product " + productid);
                        continue;
                    }
                    mInventory.addSkuDetails(details);
                    Hashtable<String, String> info = new Hashtable<String, String>();
                    info.put("price", details.getPrice());
                    // The micro-units are kept as text; a price of 0.99 arrives as 990000.
                    info.put("priceMicros", String.valueOf(details.getPriceAmountMicros()));
                    info.put("currency", details.getPriceCurrencyCode());
                    info.put("title", details.getTitle());
                    info.put("description", details.getDescription());
                    mProductInformation.put(productid, info);
                }
                post("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
            }
        });
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Hashtable<String, Object> productInformation(String productid) {
        // A null id returns null, because a Hashtable lookup with a null key throws.
        return productid == null ? null : (Hashtable<String, Object>) mProductInformation.get(productid);
    }

    @Override
    public Hashtable<String, Object> productInformation() {
        return productInformation(mDefaultProductId);
    }

    @Override
    public boolean canStartPurchase() {
        return mDefaultProductId != null && canStartPurchase(mDefaultProductId);
    }

    /**
     A purchase can start when online, with billing set up, no purchase screen open, no restore
     running for the product and the product's information known.
     */
    @Override
    public boolean canStartPurchase(String productid) {
        // The checks run in order, and the first that fails decides what is logged and reported.
        boolean bReturn = false;
        if (bfgReachability.reachabilityForInternetConnection() == 0) {
            bfgLog.d(TAG, "The device is not connected to the internet.");
        } else if (!mBillingReady) {
            bfgLog.d(TAG, "Billing is not set up.");
        } else if (mPurchasingSku != null) {
            bfgLog.d(TAG, "A purchase is in progress: " + mPurchasingSku);
        } else if (mActiveRestores.contains(productid)) {
            bfgLog.d(TAG, "bfgPurchase is actively restoring " + productid);
            bfgReporting.sharedInstance().logPurchaseError(1, -1, 1, "", productid);
        } else if (!mProductInformation.containsKey(productid)) {
            bfgLog.d(TAG, "No product information for " + productid);
            bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", productid);
        } else {
            bReturn = true;
        }
        return bReturn;
    }

    @Override
    public boolean beginPurchase() {
        return mDefaultProductId != null && beginPurchase(mDefaultProductId);
    }

    /**
     Starts a purchase: the health check runs first, then NOTIFICATION_PURCHASE_ASKUSER is posted
     and the game answers with completePurchase.
     */
    @Override
    public boolean beginPurchase(String productid) {
        if (!canStartPurchase(productid)) {
            bfgLog.d(TAG, "beginPurchase aborted: canStartPurchase returned false.");
            return false;
        }
        // Returns true once the check has started; what follows arrives only as notifications.
        bfgVerificationGoogle.sharedInstance().start(productid);
        return true;
    }

    @Override
    public boolean _beginPurchase(String productid) {
        // This only asks the game to confirm; the purchase screen opens when the game calls
        // completePurchase.
        post("NOTIFICATION_PURCHASE_ASKUSER", productid);
        return true;
    }

    /** Opens the store's purchase screen; posts NOTIFICATION_PURCHASE_STARTED, or _FAILED when it can't. */
    @Override
    public void completePurchase(String productid) {
        if (productid == null) {
            productid = mDefaultProductId;
        }
        // canStartPurchase is checked again because a restore or another purchase may have started
        // since beginPurchase.
        if (productid == null || !canStartPurchase(productid)) {
            bfgReporting.sharedInstance().logPurchaseError(8, -1, 4, "", productid);
            post("NOTIFICATION_PURCHASE_FAILED", productid);
            return;
        }
        try {
            // Each purchase gets a fresh payload, a JSON object with one random UUID under "bfg".
            // It goes to the store with the purchase and, with the result, to
            // bfgVerificationGoogle.onPurchaseFinished.
            mPurchasePayload = new JSONObject().put("bfg", UUID.randomUUID().toString()).toString();
            // Set before the screen opens, so canStartPurchase refuses a second purchase until the
            // listener clears it.
            mPurchasingSku = productid;
            mHelper.launchPurchaseFlow(mActivity, productid, IabHelper.ITEM_TYPE_INAPP, PURCHASE_REQUEST_CODE, mPurchaseFinishedListener, mPurchasePayload);
        } catch (JSONException | IllegalStateException e) {
            bfgLog.e(TAG, "Could not open the purchase screen for " + productid, e);
            // Cleared again so a screen that failed to open does not block every later purchase.
            mPurchasingSku = null;
            bfgReporting.sharedInstance().logPurchaseError(8, -1, 4, "", productid);
            post("NOTIFICATION_PURCHASE_FAILED", productid);
            return;
        }
        post("NOTIFICATION_PURCHASE_STARTED", productid);
    }

    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, GooglePurchase purchase) {
            // Both fields are copied and cleared before anything else, so any outcome frees
            // canStartPurchase for the next purchase.
            String productid = mPurchasingSku;
            String payload = mPurchasePayload;
            mPurchasingSku = null;
            mPurchasePayload = null;
            if (result.isFailure()) {
                bfgLog.d(TAG, "Purchase of " + productid + " ended: " + result);
                // A cancel posts NOTIFICATION_PURCHASE_CANCELLED and is not reported as an error.
                // The FAILED notification that follows goes out for every failure, cancels
                // included.
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                    post("NOTIFICATION_PURCHASE_CANCELLED", productid);
                } else {
                    bfgReporting.sharedInstance().logPurchaseError(5, result.getResponse(), 4, "", productid);
                }
                post("NOTIFICATION_PURCHASE_FAILED", productid);
                return;
            }
            SkuDetails details = mInventory.getSkuDetails(purchase.getSku());
            if (details != null) {
                purchase.setPrice(details.getPrice());
                purchase.setPriceMicros(String.valueOf(details.getPriceAmountMicros()));
                // Micro-units become the price; for example, 1990000 gives 1.99.
                purchase.setPriceDouble(details.getPriceAmountMicros() / 1000000.0);
                purchase.setCurrencyCode(details.getPriceCurrencyCode());
            }
            purchase.setPlaySessionId(bfgSettings.getString(bfgSettings.BFG_SETTING_SESSION_ID, ""));
            mInventory.addPurchase(purchase);
            // A consumable goes into the jailed set and is saved before verification runs. After a
            // restart, restorePurchase then consumes it instead of reporting it restored.
            if (mAutoConsumableSkus.contains(purchase.getSku())) {
                mJailedSKUs.add(purchase.getSku());
                saveJailedSkus();
            }
            bfgVerificationGoogle.sharedInstance().onPurchaseFinished(purchase, payload);
        }
    };

    /** Nothing to finish in this store: consumables are consumed through consumePurchase. */
    @Override
    public void finishPurchase(String productid) {
    }

    @Override
    public void restorePurchase() {
        if (mDefaultProductId == null) {
            // The message names where the default product id is expected to be set.
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
        } else {
            restorePurchase(mDefaultProductId);
        }
    }

    @Override
    public void restorePurchase(String productid) {
        // A null id does nothing, and no notification is posted.
        if (productid != null) {
            List<String> productids = new ArrayList<String>();
            productids.add(productid);
            restorePurchase(productids);
        }
    }

    /**
     Asks the store which of the products the user owns: NOTIFICATION_RESTORE_SUCCEEDED for each owned
     one, then NOTIFICATION_RESTORE_COMPLETED; NOTIFICATION_RESTORE_FAILED when the store can't answer.
     A consumable still waiting to be consumed is consumed instead.
     */
    @Override
    public void restorePurchase(final List<String> productids) {
        // An empty or null list also posts nothing.
        if (productids == null || productids.isEmpty()) {
            return;
        }
        if (!mBillingReady) {
            bfgLog.d(TAG, "restorePurchase: billing is not set up.");
            post("NOTIFICATION_RESTORE_FAILED", null);
            return;
        }
        // If any requested product is already being restored, the whole call is dropped without a
        // notification; restoring [a] and then asking for [a, b] does nothing.
        for (String productid : productids) {
            if (mActiveRestores.contains(productid)) {
                return;
            }
        }
        // Marked before the query, so canStartPurchase refuses these products until the store
        // answers.
        mActiveRestores.addAll(productids);
        mHelper.queryInventoryAsync(false, productids, new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                // Removed before the result is checked, so a failed restore frees the products
                // too.
                mActiveRestores.removeAll(productids);
                if (result.isFailure()) {
                    bfgLog.e(TAG, "Restore failed: " + result);
                    post("NOTIFICATION_RESTORE_FAILED", null);
                    return;
                }
                for (String productid : productids) {
                    GooglePurchase purchase = (GooglePurchase) inv.getPurchase(productid);
                    if (purchase == null) {
                        continue;
                    }
                    mInventory.addPurchase(purchase);
                    if (mJailedSKUs.contains(productid)) {
                        // A jailed product is consumed; its success then comes as
                        // NOTIFICATION_PURCHASE_SUCCEEDED, not as a restore.
                        consumePurchase(productid);
                    } else {
                        post("NOTIFICATION_RESTORE_SUCCEEDED", productid);
                    }
                }
                // Posted after the loop even when the user owns none of the products; consumptions
                // started in the loop finish later.
                post("NOTIFICATION_RESTORE_COMPLETED", null);
            }
        });
    }

    /**
     Consumes the user's purchase of a product so it can be bought again; posts
     NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED or _FAILED. A consumable bought and waiting here
     gets its NOTIFICATION_PURCHASE_SUCCEEDED once consumed.
     */
    @Override
    public void consumePurchase(String productid) {
        // Only purchases recorded in mInventory during this run, by a purchase or a restore, can
        // be consumed.
        Purchase purchase = mInventory.getPurchase(productid);
        if (!mBillingReady || purchase == null) {
            bfgLog.d(TAG, "consumePurchase: the user owns no " + productid);
            post("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productid);
            return;
        }
        mHelper.consumeAsync((GooglePurchase) purchase, new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(GooglePurchase consumed, IabResult result) {
                String sku = consumed.getSku();
                if (result.isFailure()) {
                    bfgLog.e(TAG, "Consumption of " + sku + " failed: " + result);
                    post("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", sku);
                    return;
                }
                // Erased first, so the product no longer shows as owned and can be bought again.
                mInventory.erasePurchase(sku);
                post("NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", sku);
                // remove returns true only for a jailed SKU, so NOTIFICATION_PURCHASE_SUCCEEDED is
                // posted once per jailed purchase.
                if (mJailedSKUs.remove(sku)) {
                    saveJailedSkus();
                    post("NOTIFICATION_PURCHASE_SUCCEEDED", sku);
                }
            }
        });
    }

    private void saveJailedSkus() {
        // The set is copied into a Vector, the type the constructor reads back.
        bfgSettings.set(bfgSettings.BFG_SETTING_JAILED_SKUS, new Vector<String>(mJailedSKUs));
        bfgSettings.write();
    }

    @Override
    public void setCurrentUser(String currentUser) {
        // Stored in the base class's field only; nothing else changes in this store.
        mCurrentUserId = currentUser;
    }

    @Override
    public void setCurrentUserMarketplace(String userMarketplace) {
        mCurrentUserMarketplace = userMarketplace;
    }

    @Override
    public PublicInventory getVolatileInventory() {
        return mInventory;
    }

    @Override
    public void defineConsumableSKUs(Set<String> consumableSKUs) {
        // Replaces the earlier set, and a null argument leaves no consumables.
        mAutoConsumableSkus.clear();
        if (consumableSKUs != null) {
            mAutoConsumableSkus.addAll(consumableSKUs);
        }
    }

    /** Nothing is posted for this store. */
    @Override
    public boolean postCurrentInventory() {
        return true;
    }

    /**
     * Every notification of this store goes through here, on the default center.
     */
    private static void post(String name, Object object) {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), 0);
    }
}

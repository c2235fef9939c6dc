package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgPurchaseAmazon extends bfgPurchaseInternal {
    public static final String appstoreName = "Amazon";

    private Activity mActivity = null;
    private bfgPurchasingObserver mObserver = null;
    private Set<String> mActiveRestores = null;
    private Hashtable<String, String> mActivePurchases = null;
    private AmazonInventory mInventory = null;
    private String mAmazonDefaultProductId = null;

    bfgPurchaseAmazon() {
        mObserver = null;
        mActivePurchases = new Hashtable<String, String>();
        mActiveRestores = Collections.synchronizedSet(new HashSet<String>());
        mInventory = new AmazonInventory();
        mAmazonDefaultProductId = (String) bfgSettings.getString("iap_default_product_id", null);
        if (mAmazonDefaultProductId != null) {
            mAmazonDefaultProductId = mAmazonDefaultProductId.toLowerCase(Locale.getDefault());
        }
    }

    public static String findKeyForValue(Hashtable<String, String> table, String strFind) {
        Set<String> keys = table.keySet();
        Iterator<String> it = keys.iterator();
        String strReturn = null;
        while(it.hasNext()) {
           String strKey = it.next();
           String strValue = (String) table.get(strKey);
           if (strValue.equals(strFind)) {
             strReturn = strKey;
             break;
           }
        }
        return strReturn;
    }

    /**
     The activity handed down here is usually the main game activity.
     This will be used to initialize and setup the service.
     @param activity The activity that is requesting service setup.
     */
    public void setupService(Activity activity) {
        mActivity = activity;
    }

    /**
     This is where the service begins actively using the appstore API.
     */
    public boolean startUsingService() {
        // establish the communication channel with the framework
        mObserver = new bfgPurchasingObserver(mActivity);
        PurchasingService.registerListener(mActivity, mObserver);
        bfgLog.debug("bfgPurchase", "SandBox Mode is: " + String.valueOf(PurchasingService.IS_SANDBOX_MODE));
        ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onSdkAvailable();
        return true;
    }

    /**
     Requests the current user data from the appstore.
     */
    public void resumeUsingService() {
        PurchasingService.getUserData();
    }

    /**
     This is where the service should stop actively using the appstore API.
     */
    public void stopUsingService() {
    }

    public void cleanupService() {
    }

    /**
     Call to cleanup this class before destructor is called.
     */
    public void destroy() {
        super.destroy();
        mActivePurchases.clear();
        mActivePurchases = null;
        mActiveRestores.clear();
        mActiveRestores = null;
    }

    /**
     @return Return a string to identify the local appstore.
     */
    public String getAppstoreName() {
        return appstoreName;
    }

    /**
     @return Return the URL of the support article for this appstore.
     */
    public String getSupportURL() {
        String articleID = bfgUtils.getStringFromRes("BFGCONST_AMAZON_SUPPORT_ID");
        String articleURL = "http://support.example/VAR_COUNTRY_CODE/help/index.html?rn=VAR_SUPPORT_ID&style=mobile";
        articleURL = articleURL.replace("VAR_SUPPORT_ID", articleID);
        return articleURL;
    }

    /**
     Retrieves product price and other information from the appstore.
     You must call this first to get marketplace key values before asking for a sale price.
     @param productid Amazon's unique identifier for the product.
     @return Return true if the request was sent.  Return false if request will not work.
     */
    public boolean acquireProductInformation(String productid) {
        List<String> productids = new ArrayList<String>();
        productids.add(productid);
        return acquireProductInformation(productids);
    }

    /**
     Retrieves product price and other information from the appstore.
     You must call this first to get marketplace key values before asking for a sale price.
     @param productids Store's unique identifier for the products.
     @return Return true if the request was sent.  Return false if request will not work.
     */
    public boolean acquireProductInformation(List<String> productids) {
        boolean bReturn = true;
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            bReturn = false;
            registerForProductInfoRetry(productids);
        } else {
            Set<String> skus = new HashSet<String>();
            for (String productid : productids) {
                skus.add(productid);
            }
            PurchasingService.getProductData(skus);
        }
        return bReturn;
    }

    /**
     Returns the stored product information.
     @return Return a Hashtable of the product's information if it is available.  Return null if it is not available.
     */
    public Hashtable<String, Object> productInformation() {
        if (mAmazonDefaultProductId == null) {
            bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
        }
        return this.productInformation(mAmazonDefaultProductId);
    }

    /**
     Returns the stored product information.
     @param productid Amazon's unique identifier for the product.
     @return Return a Hashtable of the product's information if it is available.  Return null if it is not available.
     */
    public Hashtable<String, Object> productInformation(String productid) {
        return (Hashtable<String, Object>) mProductInformation.get(productid);
    }

    /**
     Specifies if it will be possible to make a purchase request to the appstore.
     @return Return true if the state of the system will allow a request to be sent.  Return false if the state of the system will not allow a request to be sent.
     */
    public boolean canStartPurchase() {
        if (mAmazonDefaultProductId == null) {
            bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
            return false;
        } else {
            return this.canStartPurchase(mAmazonDefaultProductId);
        }
    }

    /**
     Specifies if it will be possible to make a purchase request to the appstore.
     @param productid Amazon's unique identifier for the product.
     @return Return true if the state of the system will allow a request to be sent.  Return false if the state of the system will not allow a request to be sent.
     */
    public boolean canStartPurchase(String productid) {
        boolean bReturn = true;

        if (bfgReachability.reachabilityForInternetConnection() == 0) {
            bfgLog.d("bfgPurchase", "The device is not connected to the internet.");
            bReturn = false;
        } else if (mCurrentUserId == null) {
            bfgLog.d("bfgPurchase", "No user currently logged into the Amazon client.");
            bReturn = false;
            bfgReporting.sharedInstance().logPurchaseError(17, -1, 1, "", productid);
        } else {
            // Product ids are handled in lowercase
            productid = productid.toLowerCase(Locale.getDefault());
            // If we already have a restore in progress, then we need to wait until complete before attempting a purchase
            if (mActiveRestores.contains(productid)) {
                bfgLog.d("bfgPurchase",
                          "bfgPurchase is actively restoring " + productid);
                bfgReporting.sharedInstance().logPurchaseError(1, -1, 1, "", productid);
                bReturn = false;
            } else if (!mProductInformation.containsKey(productid)) {
                bfgLog.d("bfgPurchase",
                          "No product information for " + productid);
                bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", productid);
                bReturn = false;
            } else {

                bfgLog.d("bfgPurchase", "Can purchase: " + productid);
            }
        }
        return bReturn;
    }

    /**
     Call this function to ask the user if they want to make a purchase.
     Privacy policy or anything else the host code needs to be made aware of should be shown.
     If the user continues, then application should call completePurchase()
     @return Return true if the state of the system will allow a request to be sent.  Return false if the state of the system will not allow a request to be sent.
     */
    public boolean beginPurchase() {
        if (mAmazonDefaultProductId == null) {
            bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
            return false;
        } else {
            return this.beginPurchase(mAmazonDefaultProductId);
        }
    }

    /**
     Call this function to ask the user if they want to make a purchase.
     Privacy policy or anything else the host code needs to be made aware of should be shown.
     If the user continues, then application should call completePurchase()
     @param productid Amazon's unique identifier for the product.
     @return Return true if the state of the system will allow a request to be sent.  Return false if the state of the system will not allow a request to be sent.
     */
    public boolean beginPurchase(String productid) {
        boolean bReturn = false;

        if (!canStartPurchase(productid)) {
            bfgLog.d("bfgPurchase",
                      "beginPurchase aborted: canStartPurchase returned false.");
        } else {
            // Product ids are handled in lowercase
            productid = productid.toLowerCase(Locale.getDefault());

            bfgVerificationAmazon.sharedInstance().start(productid);
            bReturn = true;
        }

        return bReturn;
    }

    public boolean _beginPurchase(String productid) {
        // Process the current purchase here
        NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productid.toLowerCase(Locale.getDefault()));
        NSNotificationCenter.defaultCenter().postNotification(msg, 0);

        return true;
    }

    public boolean isPurchaseActive() {
        if (mAmazonDefaultProductId == null) {
            bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
        }
        return isPurchaseActive(mAmazonDefaultProductId);
    }

    public boolean isPurchaseActive(String productid) {
        return mActivePurchases.containsKey(productid);
    }

    /**
     Call this function to restore past purchases that have not been acknowledged.
     Applications should automatically call this on startup.
     */
    public void restorePurchase() {
        if (mAmazonDefaultProductId == null) {
            bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
        }

        this.restorePurchase(mAmazonDefaultProductId);
    }

    /**
     Call this function to restore past purchases that have not been acknowledged.
     Applications should automatically call this on startup.
     @param productid Amazon's unique identifier for the product.
     */
    public void restorePurchase(String productid) {
        if (productid != null) {
            List<String> productids = new ArrayList<String>();
            productids.add(productid);
            this.restorePurchase(productids);
        }
    }

    /**
     Call this function to restore past purchases that have not been acknowledged.
     Applications should automatically call this on startup.
     @param productids List of unique product identifiers to restore.
     */
    public void restorePurchase(List<String> productids) {
        if (productids != null && productids.size() != 0) {
            for (String productid: productids) {
                if (mActiveRestores.contains(productid)) {
                    // Don't perform a restore while one is already in progress
                    return;
                }
            }
            // Save the restore info
            for (String productid: productids) {
                mActiveRestores.add(productid);
            }
            mObserver.initiatePurchaseUpdatesRequest(true);
        }
    }

    /**
     Removes a consumable purchase from the inventory and posts whether that succeeded.
     @param productid Amazon's unique identifier for the product.
     */
    public void consumePurchase(String productid) {
        String notificationName = "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED";
        if (mInventory != null && mInventory.eraseConsumablePurchase(productid)) {
            notificationName = "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED";
        }
        NSNotification msg = NSNotification.notificationWithName(notificationName, productid);
        NSNotificationCenter.defaultCenter().postNotification(msg, 0);
    }

    /**
     Call this to continue requesting that the user make a purchase.
     @param productid Amazon's unique identifier for the product.
     */
    public void completePurchase(String productid) {
        boolean bRequestSucceeded = false;
        String strRequestId = null;

        if (productid == null && mAmazonDefaultProductId == null) {
            bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
        } else {
            if (productid == null) {
                productid = mAmazonDefaultProductId;
            }

            // Product ids are handled in lowercase
            productid = productid.toLowerCase(Locale.getDefault());

            if (canStartPurchase(productid)) {
                strRequestId = PurchasingService.purchase(productid).toString();
                if (strRequestId != null) {
                    bRequestSucceeded = true;
                }
            }
        }

        NSNotification msg = null;
        if (bRequestSucceeded) {
            msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productid);
            // Save the purchase info
            mActivePurchases.put(productid, strRequestId);
        } else {
            bfgReporting.sharedInstance().logPurchaseError(8, -1, 4, "", productid);
            msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid);
        }
        NSNotificationCenter.defaultCenter().postNotification(msg, 0);
    }

    /**
     Call this to indicate that a purchase has been completed.
     Nothing needs to be done for this appstore.
     @param productid Amazon's unique identifier for the product.
     */
    public void finishPurchase(String productid) {
    }

    // Call this to remove a product from the active purchases list
    public void cancelPurchase(String product_id) {
        // Remove the purchase info
        if (product_id != null && mActivePurchases != null && mActivePurchases.containsKey(product_id)) {
            mActivePurchases.remove(product_id);
        }
    }

    // Serializes the product type, receipt id and sku of the receipt
    protected String receiptToJSON(Receipt receipt) throws JSONException {
        JSONObject oReceipt = new JSONObject();
        oReceipt.put("itemType", receipt.getProductType());
        oReceipt.put("receiptId", receipt.getReceiptId());
        oReceipt.put("sku", receipt.getSku());
        return oReceipt.toString();
    }

    /**
     Returns the currently logged-in user for the store.
     @return The current user id, otherwise the stored user id, otherwise an empty string.
     */
    public String getCurrentUser() {
        return mCurrentUserId != null ? mCurrentUserId : (String) bfgSettings.get("iap_amzn_user_id", "");
    }

    /**
     Sets the current user Id and clears the stored purchases.
     A non-null user id is posted and saved to the settings.
     @oUserId Amazon's unique user identifer.
     */
    public void setCurrentUser(String oUserId) {
        mCurrentUserId = oUserId;
        if (mInventory != null) {
            mInventory.eraseAllPurchases();
        }
        if (oUserId != null) {
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", oUserId), 0);
            bfgSettings.set("iap_amzn_user_id", oUserId);
            bfgSettings.write();
        }
    }

    /**
     Sets the current user marketplace.
     @oUserMarketplace Amazon's marketplace the user signed into.
     */
    public void setCurrentUserMarketplace(String oUserMarketplace) {
        mCurrentUserMarketplace = oUserMarketplace;
    }

    /**
     Returns the stored inventory (containing the info retrieved in responses from the Amazon appstore).
     @return Returns a PublicInventory by reference.
     */
    public PublicInventory getVolatileInventory() {
        return (PublicInventory) mInventory;
    }

    /**
     Takes a set of SKU's that are intended to be consumables. (i.e. you can buy multiple times)
     @param skus The Set of skus that should be considered consumable.
     */
    public void defineConsumableSKUs(Set<String> skus) {
    }

    /**
     Nothing is posted for this appstore.
     @return Always returns true.
    */
    public boolean postCurrentInventory() {
        return true;
    }

    /**
     Stores the retrieved product information and posts a notification about it.
     */
    public void onProductInfoRetrieved(Product product) {
        if (product == null) {
            bfgLog.e("bfgPurchase", "Product is null, cannot add to inventory.");
            return;
        }

        // Remember info for later
        Hashtable<String, String> tempProductInfo = new Hashtable<String, String>();
        tempProductInfo.put("price", product.getPrice());
        tempProductInfo.put("title", product.getTitle());
        tempProductInfo.put("description", product.getDescription());
        mProductInformation.put(product.getSku(), tempProductInfo);
        if (!mInventory.hasDetails(product.getSku())) {
            try {
                JSONObject temp = new JSONObject();
                temp.put("productId", product.getSku());
                temp.put("type", product.getProductType().toString());
                temp.put("price", product.getPrice());
                temp.put("title", product.getTitle());
                temp.put("description", product.getDescription());
                SkuDetails newDetails = new SkuDetails(product.getProductType().toString(), temp.toString());
                mInventory.addSkuDetails(newDetails);
            } catch (JSONException e) {
                bfgLog.w("bfgPurchase","Error forming SkuDetails to store in Inventory");
            }
        }
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null), 0);
    }

    public void onSdkAvailable() {
        NSNotification moduleLoaded = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().postNotification(moduleLoaded, 0);
        bfgLog.d("bfgPurchase", "BFG SDK - Purchase setup successful");
    }

    private AmazonPurchase createAmazonPurchaseFromReceipt(Receipt receipt, String oUserId) {
        AmazonPurchase current_purchase = null;

        if (receipt == null) {
            bfgLog.e("bfgPurchase", "Receipt is null, cannot create valid receipt.");
            return current_purchase;
        }

        if (mCurrentUserMarketplace == null) {
            bfgLog.e("bfgPurchase", "No marketplace set, cannot create valid receipt.");
            return current_purchase;
        }

        String receiptJSON = "";
        try {
            receiptJSON = receiptToJSON(receipt);
        } catch (JSONException e) {
            bfgLog.e("bfgPurchase", "Exception creating JSON from receipt info.", e);
        }

        String productid = receipt.getSku();

        //get price information
        String strPriceVal = "";
        Hashtable<String, String> productInfoHash = (Hashtable<String, String>) mProductInformation.get(productid);
        if (productInfoHash != null)
            strPriceVal = productInfoHash.get("price");

        // Create a locale based on the language and the marketplace
        Locale deviceLocale = new Locale(Locale.getDefault().getLanguage(), mCurrentUserMarketplace);

        // USD is only used for its number of fraction digits
        Currency defaultCurrency = Currency.getInstance("USD");

        // Turn the price string into a double so the amount is numerically valid if we need it without parsing the currency string
        NumberFormat formatter = NumberFormat.getCurrencyInstance(deviceLocale);
        formatter.setMaximumFractionDigits(defaultCurrency.getDefaultFractionDigits());
        double dPrice = 0;
        try {
            dPrice = formatter.parse(strPriceVal).doubleValue();
        } catch (Exception e) {
            bfgLog.e("bfgPurchase", "Exception getting double value from string price: " + strPriceVal);
            e.printStackTrace();
        }
        // Get the currency code derived from the locale
        String currencyCode = Currency.getInstance(deviceLocale).toString();

        boolean test = PurchasingService.IS_SANDBOX_MODE;
        current_purchase = new AmazonPurchase(receipt.getProductType().toString(),
                                              receipt.toString(),
                                              receipt.getSku(),
                                              receipt.getReceiptId(),
                                              oUserId,
                                              test,
                                              currencyCode);

        current_purchase.setReceipt(receiptJSON);
        current_purchase.setPrice(strPriceVal);
        current_purchase.setCurrencyCode(currencyCode);
        current_purchase.setPriceDouble(dPrice);

        return current_purchase;
    }

    public void onPurchaseTaskComplete(PurchaseResponse purchaseResponse) {
        Receipt receipt = purchaseResponse.getReceipt();
        String strRequestId = purchaseResponse.getRequestId().toString();
        String productid = null;
        switch(purchaseResponse.getRequestStatus()) {
            case SUCCESSFUL:
                if (receipt != null) {
                    String oUserId = purchaseResponse.getUserData().getUserId();
                    AmazonPurchase current_purchase = createAmazonPurchaseFromReceipt(receipt, oUserId);
                    if (mInventory != null){
                        mInventory.addPurchase(current_purchase);
                    }

                    // cancel it so we remove it from our queue and can accept new purchases for this sku
                    cancelPurchase(findKeyForValue(mActivePurchases, strRequestId));
                    bfgVerificationAmazon.sharedInstance().onPurchaseFinished(current_purchase);
                }
                break;
            case ALREADY_PURCHASED:
                // find the active purchase that belongs to this request
                bfgLog.e("bfgPurchase", "User already owns product.");
                productid = findKeyForValue(mActivePurchases, strRequestId);
                if (productid != null) {
                    // found the request that had the already purchased response
                    cancelPurchase(productid);

                    NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", productid);
                    NSNotificationCenter.defaultCenter().postNotification(msg, 0);
                }
                break;
            case FAILED:
                bfgLog.e("bfgPurchase", "Purchase task failed");
                productid = findKeyForValue(mActivePurchases, strRequestId);
                if (productid != null) {
                    // found the request that failed
                    cancelPurchase(productid);

                    NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid);
                    NSNotificationCenter.defaultCenter().postNotification(msg, 0);
                    bfgReporting.sharedInstance().logPurchaseError(5, 1, 4, "", productid);
                }
                break;
            case INVALID_SKU:
                bfgLog.e("bfgPurchase", "Invalid SKU.");
                productid = findKeyForValue(mActivePurchases, strRequestId);
                if (productid != null) {
                    cancelPurchase(productid);
                    bfgReporting.sharedInstance().logPurchaseError(5, 2, 4, "", productid);
                    NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid);
                    NSNotificationCenter.defaultCenter().postNotification(msg, 0);
                }
                break;
            case NOT_SUPPORTED:
                bfgLog.e("bfgPurchase", "Not supported");
                productid = findKeyForValue(mActivePurchases, strRequestId);
                if (productid != null) {
                    // found the request that is not supported
                    cancelPurchase(productid);
                    bfgReporting.sharedInstance().logPurchaseError(5, 4, 4, "", productid);

                    NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid);
                    NSNotificationCenter.defaultCenter().postNotification(msg, 0);
                }
                break;
            default:
                bfgLog.w("bfgPurchase","Unexpected/unsupported PurchaseResponse type");
        }
    }

    public void onPurchaseUpdatesLastBatchProcessed() {
        mActiveRestores.clear();
        // let the user know when a restore request has completed
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null), 0);
    }

    public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        String productid = null;
        String oUserId = purchaseUpdatesResponse.getUserData().getUserId();
        switch(purchaseUpdatesResponse.getRequestStatus()) {
            case SUCCESSFUL:
                for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                    if (receipt.isCanceled()) {
                        // let the user know of the revocation
                        NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_REVOKED", receipt.getSku());
                        NSNotificationCenter.defaultCenter().postNotification(msg, 0);
                        if (mInventory != null) {
                            mInventory.erasePurchase(receipt.getSku());
                        }
                        break;
                    } else {
                        switch (receipt.getProductType()) {
                            case ENTITLED:
                            case SUBSCRIPTION:
                                productid = receipt.getSku();
                                // the restore for this sku is no longer in progress
                                if (mActiveRestores.contains(productid)) {
                                    mActiveRestores.remove(productid);
                                }
                                // let the user know things were restored
                                NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", productid);
                                NSNotificationCenter.defaultCenter().postNotification(msg, 0);

                                AmazonPurchase restoredPurchase = createAmazonPurchaseFromReceipt(receipt, oUserId);
                                if (mInventory != null) {
                                    mInventory.addPurchase(restoredPurchase);
                                }
                                break;
                            default:
                                //do nothing for consumables
                                break;
                        }
                    }
                }
                break;
            case FAILED:
                NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", productid);
                NSNotificationCenter.defaultCenter().postNotification(msg, 0);
                break;
            default:
                break;
        }
    }
}

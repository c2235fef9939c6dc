/*
 * Receives Amazon in-app purchasing callbacks and hands each response to its own AsyncTask, whose
 * background step checks the user, passes the response to the shared purchase singleton (cast to
 * bfgPurchaseAmazon) and confirms fulfilment of receipts with PurchasingService. A successful
 * user-data response stores the current user and marketplace, then starts a full purchase-updates
 * sync. Purchase-updates responses arrive in pages, and each page with more to come triggers a
 * further request until the last batch is reported. The current user id held on bfgPurchase is the
 * shared state: it filters responses and names the per-user preferences file.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class bfgPurchasingObserver implements PurchasingListener {
    //to store which notifications are actually initiated and responded for by the purchase observer (and which ones were not initiated)
    private Set<String> mUnfiltertedPurchaseUpdateRequests;
    private static final String TAG = "bfgPurchasingObserver";
    private final Activity mActivity;

    /**
     * @param activity the current activity
     */
    public bfgPurchasingObserver(final Activity activity) {
        this.mActivity = activity;
        // The set is wrapped as synchronized because it is read and changed from AsyncTask
        // background threads, which may run alongside other callers.
        this.mUnfiltertedPurchaseUpdateRequests = Collections.synchronizedSet(new HashSet<String>());
    }

    /**
     * Listens for response to get user data
     * @param userDataResponse - response
     */
    @Override
    public void onUserDataResponse(final UserDataResponse userDataResponse) {
        // An AsyncTask instance can run only once, so every callback creates a fresh task, and the
        // response is processed off the thread that delivered it.
        new UserDataResponseAsyncTask().execute(userDataResponse);
    }



    /**
     * Response to product data request
     * @param itemDataResponse - response
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse itemDataResponse) { new ProductDataAsyncTask().execute(itemDataResponse); }



    /**
     * Response to purchase data request
     * @param purchaseResponse - response
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse){ new PurchaseAsyncTask().execute(purchaseResponse);}



    /**
     * Response to purchase updates requests
     * @param purchaseUpdatesResponse - response
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse){ new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse); }


    private void printReceipt(Receipt r) {
    }




    /**
     * The preferences file is named after the current user id, so each Amazon user gets a separate
     * store; this relies on the user-data task having already set the current user.
     */
    private SharedPreferences getSharedPreferencesForCurrentUser() {
        final String preferenceKeyForLocalUser = bfgPurchase.sharedInstance().getCurrentUser();
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences(preferenceKeyForLocalUser, Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    /**
     * Each call opens a new editor on the current user's file, and its changes persist only once
     * the caller commits or applies them.
     */
    private SharedPreferences.Editor getSharedPreferencesEditor() {
        SharedPreferences sPrefs = getSharedPreferencesForCurrentUser();
        SharedPreferences.Editor editor = sPrefs.edit();
        return editor;
    }



    /**
     * Sends off a request for purchase updates
     * @param isInitial whether to reset and request all purchase updates
     */
    public void initiatePurchaseUpdatesRequest(boolean isInitial)
    {
        //query purchase updates now
        PurchasingService.getPurchaseUpdates(isInitial).toString();
    }

    /**
     * Handles one page of purchase updates: it drops responses for missing or other users,
     * forwards the rest, fulfils their receipts and requests the next page when more remain.
     */
    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(PurchaseUpdatesResponse... params) {

            PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
            final String currentUserId = bfgPurchase.sharedInstance().getCurrentUser();

            // Responses with no user, or for a user other than the current one, return false
            // before anything is forwarded, so another account's receipts are never fulfilled
            // under this user. The comparison works because the current user is stored with the
            // same UserData.toString() form.
            if (purchaseUpdatesResponse.getUserData() == null) {
                bfgLog.d(TAG, "No user currently logged into the Amazon client.");
                return false;
            } else if (!purchaseUpdatesResponse.getUserData().toString().equals(currentUserId)) {
                return false;
            }

            //stop tracking the request this response belongs to
            final String thisRequestId = purchaseUpdatesResponse.getRequestId().toString();
            // Request ids that are not in the set are simply skipped here.
            if (mUnfiltertedPurchaseUpdateRequests.contains(thisRequestId)) {
                mUnfiltertedPurchaseUpdateRequests.remove(thisRequestId);
            }

            ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onPurchaseUpdatesTaskComplete(purchaseUpdatesResponse);

            switch (purchaseUpdatesResponse.getRequestStatus()) {
                case SUCCESSFUL:
                    // ENTITLED and CONSUMABLE receipts are both reported FULFILLED. Any other
                    // product type matches no case and gets no fulfilment call.
                    for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {

                        switch (receipt.getProductType()) {
                            case ENTITLED:
                                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                                break;
                            case CONSUMABLE:
                                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                                break;
                        }

                        printReceipt(receipt);
                    }
                    // Paging: while hasMore is true, the next request passes isInitial=false so
                    // the store continues from the current position. Only the final page calls
                    // onPurchaseUpdatesLastBatchProcessed. With three pages, that is two follow-up
                    // requests and one last-batch call.
                    if (purchaseUpdatesResponse.hasMore()) {
                        initiatePurchaseUpdatesRequest(false);
                    } else {
                        ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onPurchaseUpdatesLastBatchProcessed();
                    }
                    return true;

                case FAILED:
                    return false;

                case NOT_SUPPORTED:
                    return false;

                default:
                    return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
            }
        }
    }


    /**
     * Handles the result of a single purchase: it reconciles the user, forwards the response, and
     * fulfils the receipt on success.
     */
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(PurchaseResponse... params) {
            PurchaseResponse purchaseResponse = params[0];
            final String currentUserId = bfgPurchase.sharedInstance().getCurrentUser();

            if (purchaseResponse.getUserData() == null) {
                bfgLog.d(TAG, "No user currently logged into the Amazon client.");
                return false;
            } else if (!purchaseResponse.getUserData().toString().equals(currentUserId)) {
                // Unlike the updates task, a user mismatch here does not abort. It adopts the
                // response's user and starts a full (isInitial=true) updates sync, then still
                // processes the purchase.
                bfgPurchase.sharedInstance().setCurrentUser(purchaseResponse.getUserData().toString());
                initiatePurchaseUpdatesRequest(true);
            }

            ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onPurchaseTaskComplete(purchaseResponse);

            switch (purchaseResponse.getRequestStatus()) {
                case SUCCESSFUL:
                    printReceipt(purchaseResponse.getReceipt());
                    // Fulfilment is sent only after the response has been forwarded to
                    // bfgPurchaseAmazon, and only for SUCCESSFUL.
                    PurchasingService.notifyFulfillment(purchaseResponse.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
                    return true;

                case FAILED:
                    return false;

                case INVALID_SKU:
                    return false;

                // ALREADY_PURCHASED reports true but makes no fulfilment call.
                case ALREADY_PURCHASED:
                    return true;

                case NOT_SUPPORTED:
                    return false;

                default:
                    return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
            }
        }
    }

    /**
     * Product-data handling: each returned product goes to bfgPurchaseAmazon and is logged. FAILED
     * and any other status do nothing.
     */
    private class ProductDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Void> {
        @Override
        protected Void doInBackground(ProductDataResponse... params) {

            ProductDataResponse productDataResponse = params[0];

            switch (productDataResponse.getRequestStatus()) {
                // NOT_SUPPORTED first logs the unavailable SKUs, then deliberately falls into
                // SUCCESSFUL so any products that were returned are still forwarded.
                case NOT_SUPPORTED:
                    for (final String sku : productDataResponse.getUnavailableSkus()) {
                        bfgLog.v(TAG, "Unavailable SKU:" + sku);
                    }
                    // falls through to process the product data
                case SUCCESSFUL:
                    final Map<String, Product> items = productDataResponse.getProductData();
                    for (final String key : items.keySet()) {
                        final Product item = items.get(key);
                        ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onProductInfoRetrieved(item);
                        bfgLog.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                                item.getTitle(),
                                item.getProductType(),
                                item.getSku(),
                                item.getPrice(),
                                item.getDescription()));
                    }
                    break;
            }

            return null;
        }
    }


    /**
     * Stores the Amazon user and marketplace from a successful user-data response. The result
     * decides whether a purchase sync follows.
     */
    private class UserDataResponseAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(UserDataResponse... params) {

            boolean success;

            UserDataResponse userDataResponse = params[0];

            //check if we got a good response
            if(userDataResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
                //got a good response
                final UserData userData = userDataResponse.getUserData();

                //save what user we are using
                bfgPurchase.sharedInstance().setCurrentUser(userData.toString());
                // The current user must be set here before the sync starts, because the updates
                // task rejects responses whose user differs from it.
                bfgPurchase.sharedInstance().setCurrentUserMarketplace(userData.getMarketplace());
                success = true;
            } else {
                //we didn't get the good response
                bfgLog.e(TAG, "onGetUserIdResponse: Unable to get user ID.");
                success = false;
            }

            return success;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread after the background step, so the full sync is
            // requested only once the user id is saved; a failed response starts no sync.
            if (result) {
                // Successful, query the server for purchase updates
                initiatePurchaseUpdatesRequest(true);
            }
        }
    }




}

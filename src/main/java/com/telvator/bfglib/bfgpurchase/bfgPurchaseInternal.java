package com.telvator.bfglib.bfgpurchase;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;
import java.util.List;

/**
 * Base class for the store-specific bfgPurchase implementations.
 */
public abstract class bfgPurchaseInternal extends bfgPurchase {
	
	protected Hashtable<String, Object> mProductInformation = new Hashtable<String, Object>();
	protected String mDefaultProductId;
	protected String mCurrentUserId;
	protected String mCurrentUserMarketplace;
    /** generated key cache */
    protected Hashtable<String, Object> mGenkeyCache = new Hashtable<String, Object>();
	private static List<String> mRetryProductIds;

	bfgPurchaseInternal() { }
	
	public static synchronized void initialize(String store) {
		bfgPurchase.bfgStoreType storeType = bfgPurchase.bfgStoreType.valueOf(store);

		if(sInstance == null) {
			synchronized(com.telvator.bfglib.bfgpurchase.bfgPurchase.class) {
				if(sInstance == null) {
					switch(storeType) {
					case google:
						sInstance = new bfgPurchaseGoogle();
						break;
					case amazon:
						sInstance = new bfgPurchaseAmazon();
						break;
					case debug:
						sInstance = new bfgPurchaseDebug();
						break;
					}
                    bfgLog.debug("bfgPurchase", "* * * * * * * * * * * * * * * * *");
				} else {
					bfgLog.wtf("bfgPurchase", "bfgPurchase already initialized!");
					bfgLog.debug("bfgPurchase", "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\nbfgPurchase was initialized elsewhere.");
				}
			}
		} else {
			bfgLog.wtf("bfgPurchase", "bfgPurchase already initialized!");
            bfgLog.debug("bfgPurchase", "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\nbfgPurchase was initialized elsewhere.");
		}
	}
	
	@Override
	public boolean acquireProductInformation() {
		if(mDefaultProductId == null) {
			bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
		}
		return acquireProductInformation(mDefaultProductId);
	}
	
	/** 
	 * Retrieves product information for the item identified by 'productid'
	 * from the active storefront.
	 * 
	 * @param productid
	 */
	@Override
	public abstract boolean acquireProductInformation(String productid);
	
	/**
	 * Retrieves product information for the items identified by the list of
	 * SKUs from the active storefront.
	 * 
	 * @param productids
	 */
	@Override
	public abstract boolean acquireProductInformation(List<String> productids);
	
	@Override
	public String getCurrentUser() {
		return mCurrentUserId;
	}
	
	@Override
	public abstract void setCurrentUser(String currentUser);
	
	public void onProductInfoRetrieved(Product aProduct) { }
	
	public void onPurchaseTaskComplete(PurchaseResponse currentPurchaseResponse) { }
	
	public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse currentPurchaseUpdatesResponse) { }
	
	public void destroy(){
		cleanupService();
		
		mProductInformation.clear();
		mProductInformation = null;
		
		mDefaultProductId = null;
		
		mGenkeyCache.clear();
		mGenkeyCache = null;
		
		NSNotificationCenter.defaultCenter().removeObserver(this);
		mRetryProductIds = null;
		
		sInstance = null;
	}
	
	/**
	 * Called when the network reachability changes.
	 * Reattempts to get product information for the list of products that failed previously.
	 * 
	 * @param notification
	 */
	public void notification_network_changed(NSNotification notification) {
		if(null != mRetryProductIds && !mRetryProductIds.isEmpty() && sInstance.acquireProductInformation(mRetryProductIds)) {
			mRetryProductIds = null;
			NSNotificationCenter.defaultCenter().removeObserver(this);
		}
	}
	
	public static void registerForProductInfoRetry(List<String> productids) {
		mRetryProductIds = productids;
		NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_network_changed", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
	}

	/**
	 *  Returns the URL to the support page.
	 * @return support URL to render in a webview
	 */
	public abstract String getSupportURL();

	/**
	 * Processes a request to purchase from this store
	 * @param productid the identifier of the product to purchase
	 */
	public abstract boolean _beginPurchase(String productid);
}

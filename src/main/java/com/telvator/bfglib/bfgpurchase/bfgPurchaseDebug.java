/*
 * Simulates an app store for testing, with no real store behind it. Each operation reads a failure
 * switch from the shared bfgDebugStore and posts its result as a named NSNotification through the
 * default center instead of returning it. acquireProductInformation copies the store's product
 * data into the inherited mProductInformation table. canStartPurchase, completePurchase and
 * productInformation only succeed for SKUs already in that table, so product information must be
 * acquired before purchasing. A purchase runs in two steps: beginPurchase posts
 * NOTIFICATION_PURCHASE_ASKUSER, and completePurchase does the simulated buy, consuming SKUs
 * registered through defineConsumableSKUs.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgDebugStore;
import com.telvator.bfglib.bfgDebugStoreProductInfo;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Debug implementation of bfgPurchase.  Simulates a store through
 * bfgDebugStore instead of talking to a real one.
 */
public class bfgPurchaseDebug extends bfgPurchaseInternal {
	
	/**
	 * getAppstoreName returns this value, and the health-check URL lower-cases it, so the path
	 * carries "debug".
	 */
	public final static String debugStoreName = "Debug";
	
	/**
	 * Holds the SKUs that completePurchase consumes right after buying; defineConsumableSKUs
	 * replaces the whole set rather than changing it.
	 */
	private Set<String> mConsumableSKUs = Collections.synchronizedSet(new HashSet<String>());
	
	/**
	 * The simulated store is set up here, before any other call can read its failure switches or
	 * inventory.
	 */
	bfgPurchaseDebug() {
		bfgDebugStore.initialize();
	}
	
	@Override
	public String getAppstoreName() {
		return debugStoreName;
	}
	
	@Override
	public void setCurrentUser(String userId) {
		// no action for Debug appstore
	}
	
	@Override
	public void setupService(Activity mActivity) {
		bfgLog.d("bfgPurchase", "setupService called");
	}

	@Override
	public boolean startUsingService() {
		bfgLog.d("bfgPurchase", "startUsingService called");
		
		NSNotification resultNotification;
		// The switch is read on every call, so a test can change it between calls and see a
		// different outcome.
		boolean billing_init_should_fail = bfgDebugStore.sharedInstance().get_billing_init_fails();
		
		if(billing_init_should_fail) {
			bfgLog.d("bfgPurchase", "startUsingService posting NOTIFICATION_BILLING_INITIALIZE_FAILED: Simulation requested failure.");
			resultNotification = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
		} else {
			bfgLog.d("bfgPurchase", "startUsingService posting NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED.");
			resultNotification = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
		}
		
		NSNotificationCenter.defaultCenter().postNotification(resultNotification, 0);
		// The result is reported through the notification; the return value is true even when
		// failure is simulated.
		return true; // even though we might simulate failure, we did "succeed" at the start step.

	}

	@Override
	public void resumeUsingService() {
		bfgLog.d("bfgPurchase", "resumeUsingService called");		
	}

	@Override
	public boolean canStartPurchase() {
		boolean result = false;
		if (mDefaultProductId == null) {
			bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
		}
		else {
			// Delegates to the per-SKU overload, so the product-information check and the
			// simulated-failure switch apply to the default product too.
			result = canStartPurchase(mDefaultProductId);
		}
		return result;
	}

	@Override
	public boolean canStartPurchase(String productid) {
		boolean result = false;
		
		// A SKU whose information was never acquired is refused before the failure switch is read,
		// so this check wins even when failure is not being simulated.
		if(!mProductInformation.containsKey(productid)) {
			bfgLog.d("bfgPurchase", "canStartPurchase failed: No product information for " + productid);
		} else if(bfgDebugStore.sharedInstance().get_can_start_purchase_fails()) {
			bfgLog.d("bfgPurchase", "canStartPurchase failed: Simulation requested failure.");
		} else {
			// No preconditions to check right now.
			bfgLog.d("bfgPurchase", "canStartPurchase succeeded: can purchase: " + productid);
			result = true;
		}
		return result;
	}

	/**
	 * This method is called at the beginning of the attempt to purchase the
	 * default product. Returns false if no default product is defined.
	 */
	@Override
	public boolean beginPurchase() {
		boolean result = false;
		if (mDefaultProductId == null)
		{
			bfgLog.e("bfgPurchase", "beginPurchase() aborting: iap_default_product_id not defined in bfg_first_launch_settings.json");
		}
		else
		{
			result = beginPurchase(mDefaultProductId);
		}
		return result;
	}

	@Override 
	public boolean beginPurchase(String productid) {
		NSNotification msg;
		
		// Unlike completePurchase, this step does not check product information or
		// canStartPurchase; it only decides between the failed and ask-user notifications.
		if(bfgDebugStore.sharedInstance().get_begin_purchase_fails()) {
			msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid);
			bfgLog.d("bfgPurchase", "beginPurchase failed: Simulation requested failure. NOTIFICATION_PURCHASE_FAILED posted.");
		} else {
			msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productid);
			bfgLog.d("bfgPurchase", "beginPurchase succeeded: NOTIFICATION_PURCHASE_ASKUSER posted.");
		}
		NSNotificationCenter.defaultCenter().postNotification(msg, 0);
		// Returns true on both paths; listeners learn the outcome from the posted notification.
		return true;
	}

	/**
	 * This method posts a PURCHASE_SUCCEEDED or PURCHASE_FAILED notification
	 * based on the results of the purchase request.
	 */
	@Override 
	public void completePurchase(String productid) {
		NSNotification msg;
		
		// Checks run in order: missing product info, then canStartPurchase (which reads the
		// can-start switch), then the complete-purchase switch; each failure posts only
		// NOTIFICATION_PURCHASE_FAILED, with no STARTED notification before it.
		if(!mProductInformation.containsKey(productid)) {
			bfgLog.e("bfgPurchase", "Could not find product info. Purchase event for " + productid + " failed.");
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid), 0);
		} else if (canStartPurchase(productid) == false) {
			bfgLog.e("bfgPurchase", "canStartPurchase failed in completePurchase.  Purchase event for " + productid + " failed.");
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid), 0);
		} else if(bfgDebugStore.sharedInstance().get_complete_purchase_fails()) {
			bfgLog.d("bfgPurchase", "completePurchase failed: Simulation requested failure.");
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid), 0);
		} else {
			bfgLog.d("bfgPurchase", "Purchasing " + productid);
			
			// STARTED is posted before the simulated buy, so listeners always see STARTED followed
			// by either SUCCEEDED or FAILED.
			msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productid);
			NSNotificationCenter.defaultCenter().postNotification(msg, 0);

			if(bfgDebugStore.sharedInstance().do_purchase(productid)) {
				msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED",productid); 
			} else {
				msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid);
			}
			
			// Consumable SKUs are consumed right after the purchase attempt, so an
			// earlier failure above leaves them untouched.
			if(mConsumableSKUs.contains(productid)) {
				// Consumption runs whether do_purchase returned true or false, its return value is
				// not checked, and no consumption notification is posted here, unlike
				// consumePurchase.
				bfgDebugStore.sharedInstance().do_consume(productid);
			}
			
			bfgLog.d("bfgPurchase", "bfgPurchaseDebug.completePurchase posting " + msg.getName());
			// The purchase result goes out only after any consumption, so a listener reacting to
			// it sees the inventory after the consume step.
			NSNotificationCenter.defaultCenter().postNotification(msg, 0);
		}
	}
	
	/**
	 * Restores the purchases of the default product item from
	 * iap_default_product_id.
	 */
	@Override
	public void restorePurchase() {
		if(mDefaultProductId == null) {
			bfgLog.e("bfgPurchase", "restorePurchase() aborting: iap_default_product_id not defined in bfg_first_launch_settings.json");
		} else {
			restorePurchase(mDefaultProductId);
		}
	}
	
	/**
	 * Restores the purchase of the given 'sku' item if it is currently
	 * "owned" by the debug user.
	 */
	@Override
	public void restorePurchase(String productid) {
		// A null SKU is logged and dropped here; otherwise it would reach the list overload as a
		// one-element list holding null.
		if(productid == null) {
			bfgLog.d("bfgPurchase", "restorePurchase aborting: null productid argument");
		} else {
			// We're using the range-based method to handle final logic...
			List<String> productids = new ArrayList<String>();
			productids.add(productid);
			restorePurchase(productids);
		}
	}
	
	/**
	 * Posts a RESTORE_SUCCEEDED notification for each owned product SKU and
	 * then RESTORE_COMPLETED, or RESTORE_FAILED if failure is simulated.
	 */
	@Override
	public void restorePurchase(List<String> productids) { 
		// When failure is simulated, neither SUCCEEDED nor COMPLETED is posted, only
		// RESTORE_FAILED.
		if(bfgDebugStore.sharedInstance().get_restore_purchase_fails()) {
			bfgLog.d("bfgPurchase", "restorePurchase failed: Simulation requested failure.");
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", null), 0);
		} else {
			// Only the requested SKUs the store reports as owned are returned; for example, a
			// request for ["a","b"] when only "b" is owned posts SUCCEEDED for "b" and then
			// COMPLETED.
			List<String> purchasedSkus = bfgDebugStore.sharedInstance().get_purchased_product_skus(productids);
			for(String sku: purchasedSkus) {
				bfgLog.d("bfgPurchase", "bfgPurchaseDebug posting NOTIFICATION_RESTORE_SUCCEEDED for product SKU: " + sku);
				NSNotification notification_restore_succeeded = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", sku);
				NSNotificationCenter.defaultCenter().postNotification(notification_restore_succeeded, 0);
			}
			// COMPLETED is posted even when no requested SKU is owned, so listeners can rely on it
			// to end the restore.
			bfgLog.d("bfgPurchase", "bfgPurchaseDebug posting NOTIFICATION_RESTORE_COMPLETED");
			NSNotification notification_restore_completed = NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null);
			NSNotificationCenter.defaultCenter().postNotification(notification_restore_completed, 0);
		}
	}
	
	/**
	 * Removes one instance of a purchase from the inventory.  Posts
	 * NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED if the consumption takes place,
	 * or NOTIFICATION_PURCHASE_CONSUMPTION_FAILED otherwise.
	 */
	@Override
	public void consumePurchase(String productid) { 
		NSNotification consume_result_notification;
		
		// The switch is checked first, so a simulated failure leaves the inventory untouched
		// because do_consume is never called.
		if(bfgDebugStore.sharedInstance().get_consume_purchase_fails()) {
			bfgLog.d("bfgPurchase", "consumePurchase failed: Simulation requested failure.");
			consume_result_notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productid);
		} else if(bfgDebugStore.sharedInstance().do_consume(productid)) {
			consume_result_notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", productid);
		} else {
			// Reached when do_consume returns false, such as when the store has nothing to consume
			// for that SKU.
			consume_result_notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productid);
		}
		
		bfgLog.d("bfgPurchase", "bfgPurchaseDebug.consumePurchase posting " + consume_result_notification.getName());
		NSNotificationCenter.defaultCenter().postNotification(consume_result_notification, 0);
	}
	
	/**
	 * Returns the previously acquired product information for the supplied
	 * product SKU, or null if there is none.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Hashtable<String, Object> productInformation(String productid) {
		Hashtable<String, Object> returnVal = null;
		
		// All three warning paths return null, so callers cannot tell a null SKU from an unknown
		// one by the result.
		if(productid == null) {
			bfgLog.d("bfgPurchase", "Warning: bfgPurchase.productInformation called with null product SKU");
		} else if(mProductInformation != null) {
			// acquireProductInformation stores Hashtable<String,String> values; because of type
			// erasure, the unchecked cast to Hashtable<String,Object> succeeds.
			returnVal = (Hashtable<String, Object>) mProductInformation.get(productid);
			if(null == returnVal) {
				bfgLog.d("bfgPurchase", "Warning: productInformation could not match SKU; returning null.");
			}
		} else {
			bfgLog.d("bfgPurchase", "Warning: productInformation called without proper initialization of product data.");
		}
		
		return returnVal;		
	}

	/**
	 * Returns the product information for the default product.
	 */
	@Override
	public Hashtable<String, Object> productInformation() {
		Hashtable<String, Object> returnVal = null;
		
		if(mDefaultProductId == null) {
			bfgLog.e("bfgPurchase", "Warning: productInformation called with no argument, but iap_default_product_id not defined in bfg_first_launch_settings.json");
		} else {
			// Same lookup as the per-SKU overload, run on the default product id.
			returnVal = productInformation(mDefaultProductId);
		}
		
		return returnVal;
	}

	@Override
	public void stopUsingService() {
		bfgLog.d("bfgPurchase", "bfgPurchaseDebug.stopUsingService called.");
	}

	@Override
	public void cleanupService() {
		bfgLog.d("bfgPurchase", "bfgPurchaseDebug.cleanupService called.");
	}

	// Overrides an abstract method in bfgPurchaseInternal.
	@Override
	public boolean acquireProductInformation(String productid) {
		// Wraps the single SKU in a one-element list so both overloads share the list path and its
		// retry handling.
		List<String> productids = new ArrayList<String>();
		productids.add(productid);
		return acquireProductInformation(productids);
	}

	@Override
	public boolean acquireProductInformation(List<String> productids) {
		boolean returnVal = false;
		
		// With no connection, the SKUs are stored and the base class retries them on
		// BFG_REACHABILITY_CHANGED_NOTIFICATION; the false return here means no notification has
		// been posted yet.
		if(!bfgManager.sharedInstance().checkForInternetConnection(false)) {
			// Setup retry listener
			registerForProductInfoRetry(productids);
		} else if(bfgDebugStore.sharedInstance().get_acquire_product_info_fails()) {
			bfgLog.d("bfgPurchase", "acquireProductInformation failed: Simulation requested failure.");
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null), 0);
			// Returns true so that a retry started by the base class counts as handled and stops
			// listening, even though a failure was posted.
			returnVal = true;
		} else {
			List<bfgDebugStoreProductInfo> matching_products = bfgDebugStore.sharedInstance().get_product_information(productids);
			
			for(bfgDebugStoreProductInfo productDetails: matching_products) {
				// Every field is stored as a String; a SKU returned twice keeps only the data from
				// its last entry.
				Hashtable<String,String> itemInfo = new Hashtable<String,String>();
				itemInfo.put("price", String.valueOf(productDetails.get_price()));
				itemInfo.put("priceMicros", String.valueOf(productDetails.get_price_micros()));
				itemInfo.put("currency", productDetails.get_currency());
				itemInfo.put("title", productDetails.get_title());
				itemInfo.put("description", productDetails.get_description());
				
				mProductInformation.put(productDetails.get_sku(),itemInfo);
				
				bfgLog.d("bfgPurchase", "bfgPurchaseDebug.acquireProductInformation found data for SKU: " + productDetails.get_sku());
			}
			bfgLog.d("bfgPurchase", "bfgPurchaseDebug.acquireProductInformation posting NOTIFICATION_PURCHASE_PRODUCTINFORMATION");
			// The success notification is posted even when no requested SKU matched, and it
			// carries no payload; callers look results up through productInformation.
			NSNotification successNotification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION",  null);
			NSNotificationCenter.defaultCenter().postNotification(successNotification, 0);
			returnVal = true;
		}
		
		return returnVal;
	}
	
	@Override
	public String getCurrentUser() { return "";	}
	
	@Override
	public void setCurrentUserMarketplace(String userMarketplace) {}
	
	@Override
	public PublicInventory getVolatileInventory() { return null; }
	
	@Override
	public void defineConsumableSKUs(Set<String> consumableSKUs) {
		// Copies the SKUs into a new synchronized set, so later changes to the caller's set have
		// no effect; a null argument leaves no consumable SKUs.
		mConsumableSKUs = Collections.synchronizedSet(new HashSet<String>());
		if(consumableSKUs != null) {
			for(String sku: consumableSKUs) {
				mConsumableSKUs.add(sku);
			}
		}
	}

	@Override
	public void finishPurchase(String sku) {
		//do nothing
	}

	@Override
	public boolean postCurrentInventory() {
		// Nothing is posted; the method only reports true.
		return true;
	}
	
    @Override
    public boolean _beginPurchase(String productid) {
    	return true;
    }

	@Override
	public String getSupportURL() {
		return "";
	}

}

package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * The purchase API of the SDK. bfgPurchaseInternal.initialize picks the store named by the
 * setting app_store and keeps it in sInstance; the game reaches it through sharedInstance().
 * Results come back as NSNotificationCenter notifications (NOTIFICATION_PURCHASE_*,
 * NOTIFICATION_RESTORE_*, NOTIFICATION_BILLING_INITIALIZE_*).
 */
public abstract class bfgPurchase {

	/** The stores a game can be built for; the setting app_store holds one of these names. */
	public enum bfgStoreType { google, amazon, debug }

	protected static bfgPurchase sInstance = null;

	/**
	 * @return the store chosen at SDK start, or null before bfgPurchaseInternal.initialize ran.
	 */
	public static bfgPurchase sharedInstance() {
		return sInstance;
	}

	/** @return the name of the store ("Google", "Amazon", "Debug"). */
	public abstract String getAppstoreName();

	/** Keeps the activity the store works with (usually the game's main activity). */
	public abstract void setupService(Activity activity);

	/** Starts the store's billing service; the outcome is posted as NOTIFICATION_BILLING_INITIALIZE_*. */
	public abstract boolean startUsingService();

	public abstract void resumeUsingService();

	public abstract void stopUsingService();

	public abstract void cleanupService();

	/**
	 * Hands the result of an activity the store started (a purchase screen) back to the store.
	 * @return true if the result belonged to the store; stores that start no activity return false.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public abstract boolean acquireProductInformation();

	public abstract boolean acquireProductInformation(String productid);

	public abstract boolean acquireProductInformation(List<String> productids);

	public abstract Hashtable<String, Object> productInformation();

	public abstract Hashtable<String, Object> productInformation(String productid);

	public abstract boolean canStartPurchase();

	public abstract boolean canStartPurchase(String productid);

	public abstract boolean beginPurchase();

	public abstract boolean beginPurchase(String productid);

	public abstract void completePurchase(String productid);

	public abstract void finishPurchase(String productid);

	public abstract void restorePurchase();

	public abstract void restorePurchase(String productid);

	public abstract void restorePurchase(List<String> productids);

	public abstract void consumePurchase(String productid);

	public abstract String getCurrentUser();

	public abstract void setCurrentUser(String currentUser);

	public abstract void setCurrentUserMarketplace(String userMarketplace);

	public abstract PublicInventory getVolatileInventory();

	public abstract void defineConsumableSKUs(Set<String> consumableSKUs);

	public abstract boolean postCurrentInventory();
}

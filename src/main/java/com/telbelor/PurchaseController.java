/*
 * Tracks in-app purchase state by driving the bfgPurchase service and reacting to its
 * notifications. A single lazily built instance registers its handler methods with the
 * notification center. setupService then fills the SKU lists from settings and opens private
 * preferences, and the lifecycle methods forward to the service. After billing init succeeds,
 * product information is requested for the buy-wall SKU, and its arrival starts a restore; restore
 * and purchase handlers then set a shared restored flag and per-SKU counts kept in preferences
 * under lower-cased keys. setupService must run first, since counting, restore and buy-wall calls
 * read the lists and preferences it creates.
 */
package com.telbelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class PurchaseController {
	private static final String TAG = "PurchaseController";

	/**
	 * Cached singleton, built on the first getInstance call and kept for the life of the process.
	 */
	private static PurchaseController instance = null;

	/**
	 * Evaluated when the class loads, so bfgManager must already have a base context the first
	 * time this class is touched.
	 */
	public static String _sku_prefix = bfgManager.getBaseContext().getPackageName() + ".";
	/**
	 * Merged SKU list with non-consumables first; the promotion handler appends product ids to it.
	 */
	private static List<String> _skus = null;

	/**
	 * Static and replaced wholesale by setupService, which leaves the consumable list empty and
	 * puts a single entry in the non-consumable list.
	 */
	public static List<String> _consumable_skus = null;
	public static List<String> _nonconsumable_skus = null;
	/**
	 * Assigned by initializeInventory; holds one int count per lower-cased SKU, and the editor is
	 * reused for every write.
	 */
	private static SharedPreferences _shared_preferences;
	private static SharedPreferences.Editor _preferences_editor;

	/**
	 * Set by buy and the promotion handler, and cleared when a purchase succeeds or fails.
	 */
	private static boolean _user_triggered_purchase = false;

	private Activity _activity;

	/**
	 * True once a restore or purchase reports the buy-wall SKU, letting isBuyWallPurchased answer
	 * true without a stored count; cleared before each restore and on product-information and
	 * user-id notifications.
	 */
	private static boolean _buy_wall_sku_restored = false;

	/**
	 * Synchronized so two threads racing on the first call still end up with one instance.
	 */
	public static synchronized PurchaseController getInstance() {
		if (instance == null) {
			instance = new PurchaseController();
		}
		return instance;
	}

	/**
	 * Written only by the billing-init notifications; gates updateProductInfo, processGetInfo,
	 * updatePurchaseState and both restore methods.
	 */
	public boolean _billing_initialize_succeeded = false;
	private boolean _purchase_state_update_requested = false;

	public static String getStoreName() {
		return bfgPurchase.sharedInstance().getAppstoreName();
	}

	public static boolean isStoreGoogle() {
		return bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("Google");
	}

	/**
	 * Private so only getInstance builds it. If bfgManager is not yet initialized it returns with
	 * no observers registered, and because the instance is cached it stays unregistered.
	 */
	private PurchaseController() {
		Log.d(TAG, "PurchaseController create instance");

		if (!bfgManager.isInitialized()) {
			Log.e(TAG, "bfgManager not initialized.  Finishing.");
			return;
		}

		// Register for notifications
		NSNotificationCenter.defaultCenter().addObserver(this,
			"notification_billing_init_succeeded", "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
			"notification_billing_init_failed", "NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
			"notification_productinformation", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
			"notification_productinformation_failed", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
			"notification_askuser", "NOTIFICATION_PURCHASE_ASKUSER", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
			"notification_purchase_succeeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
			"notification_purchase_failed", "NOTIFICATION_PURCHASE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
			"notification_restore_succeeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
			"notification_restore_failed", "NOTIFICATION_RESTORE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
			"notification_restore_completed", "NOTIFICATION_RESTORE_COMPLETED", null);
		// Each registration pairs a handler method name in this class with a notification name;
		// this one starts a purchase from a placement promotion.
		NSNotificationCenter.defaultCenter().addObserver(this,
			"notification_playhaven_virtual_good_promotion", "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE",
			null);
		NSNotificationCenter.defaultCenter().addObserver(this,
			"notification_get_user_id_succeeded", "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", null);

		// The consumption, revoke and cancel handlers registered below only log.
		NSNotificationCenter.defaultCenter().addObserver(this,
			"notification_consume_succeeded", "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
			"notification_consume_failed", "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
			"notification_purchase_revorked", "NOTIFICATION_PURCHASE_REVOKED", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
			"notification_purchase_cancelled", "NOTIFICATION_PURCHASE_CANCELLED", null);

	}

	/**
	 * Called from setupService after both lists exist, since addAll on a null list would throw;
	 * non-consumables come first, so the buy-wall SKU is element zero.
	 */
	private void initializeInventory() {
		_skus = new ArrayList<String>();
		_skus.addAll(_nonconsumable_skus);
		_skus.addAll(_consumable_skus);

		// Activity.getPreferences gives a file private to that activity class, so counts belong to
		// whatever activity is the parent view controller at setup time.
		_shared_preferences = bfgManager.getParentViewController().getPreferences(Context.MODE_PRIVATE);
		_preferences_editor = _shared_preferences.edit();
		Log.d(TAG, "initializeInventory end");
	}

	/**
	 * Consumables first here, the reverse of the order in _skus.
	 */
	private List<String> getMergedSKUs() {
		List<String> sku_list = new ArrayList<String>();
		sku_list.addAll(_consumable_skus);
		sku_list.addAll(_nonconsumable_skus);
		return sku_list;
	}

	/**
	 * Reads the current count (0 if absent), adds one and commits synchronously; for example a
	 * stored 2 becomes 3. The key is lower-cased with the default locale, matching
	 * getPurchasedCount.
	 */
	public void incrementInventoryCount(String sku) {
		Log.i(TAG, "incrementInventoryCount sku = " + sku);
		String sku_lower = sku.toLowerCase(Locale.getDefault());
		int local_count = _shared_preferences.getInt(sku_lower, 0);
		Log.i(TAG, "incrementInventoryCount sku = " + sku_lower + "; count = " + local_count);

		++local_count;
		_preferences_editor.putInt(sku_lower, local_count);
		_preferences_editor.commit();
		Log.d(TAG, "incrementInventoryCount end");
	}

	/**
	 * Never goes below zero: at 0 nothing is written, otherwise for example 2 becomes 1 and is
	 * committed.
	 */
	public void decrementInventoryCount(String sku) {
		Log.i(TAG, "decrementInventoryCount sku = " + sku);
		String sku_lower = sku.toLowerCase(Locale.getDefault());
		int local_count = _shared_preferences.getInt(sku_lower, 0);
		Log.i(TAG, "decrementInventoryCount sku = " + sku_lower + "; count = " + local_count);

		if (local_count > 0) {
			--local_count;
			_preferences_editor.putInt(sku_lower, local_count);
			_preferences_editor.commit();
		}
		Log.d(TAG, "decrementInventoryCount end");
	}

	/**
	 * The first non-consumable SKU, or the empty string when the list is empty.
	 */
	public String getBuyWallSku() {
		return _nonconsumable_skus.size() == 0 ? "" : _nonconsumable_skus.get(0);
	}

	/**
	 * The restored flag wins; otherwise the answer depends on the stored count being above zero.
	 */
	public boolean isBuyWallPurchased() {
		return _buy_wall_sku_restored ? true : getPurchasedCount(getBuyWallSku()) > 0;
	}


	public final Hashtable<String, Object> getProductInfo(String purchase_id) {
		return bfgPurchase.sharedInstance().productInformation(purchase_id);
	}

	public int getPurchasedCount(String purchase_id) {
		// inventory counts are stored under lower-case keys
		String key = purchase_id == null ? null : purchase_id.toLowerCase(Locale.getDefault());
		return _shared_preferences.getInt(key, 0);
	}

	/**
	 * The flag is set at once, while the start check and the purchase start run later on the UI
	 * thread; failures there are only logged.
	 */
	public void buy(final String productid) {
		Log.i(TAG, "buy productid = " + productid);
		_user_triggered_purchase = true;
		bfgManager.getParentViewController().runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG, "buy::runOnUiThread productid = " + productid);
				if (bfgPurchase.sharedInstance().canStartPurchase(productid)) {
					if (!bfgPurchase.sharedInstance().beginPurchase(productid)) {
						Log.e(TAG, "beginPurchase: failed to start!");
					}
				} else {
					Log.e(TAG, "beginPurchase: can't start purchase!");
				}
			}
		});
	}

	public void purchaseFailedDialog() {
		AlertDialogBuilder.operationFailedDialog(_activity, Callback.getStringById("str_inapp_purchase"), Callback
			.getStringById("str_purchase_failed"), Callback.getStringById("common_cancel"));
	}


	/**
	 * The non-consumable list gets one entry, the iap_default_product_id setting, which therefore
	 * becomes the buy-wall SKU; the consumable list stays empty.
	 */
	final public void setupService(Activity activity, List<String> consumable_skus, List<String> nonconsumable_skus) {

		_activity = activity;
		bfgPurchase.sharedInstance().setupService(activity);

		Log.d(TAG, " - onCreate: setupService -> _sku_prefix = " + _sku_prefix);

		_consumable_skus = new ArrayList<String>();
		_nonconsumable_skus = new ArrayList<String>();

		_nonconsumable_skus.add(bfgSettings.get("iap_default_product_id").toString());

		Log.d(TAG, "_nonconsumable_skus:" + _nonconsumable_skus.get(0));

		// Must come after both lists are built, because it merges them.
		initializeInventory();
	}

	/**
	 * A false return from the service is only logged; nothing retries.
	 */
	final public void startUsingService() {
		Log.d(TAG, "Call: startUsingService");
		boolean bSucc = bfgPurchase.sharedInstance().startUsingService();
		if (bSucc == false) {
			Log.e(TAG, "startUsingService is failed");
		}
	}

	/**
	 * Pausing and stopping both call stopUsingService on the service.
	 */
	final public void pauseUsingService() {
		Log.d(TAG, "Call: pauseUsingService");
		bfgPurchase.sharedInstance().stopUsingService();
	}

	final public void resumeUsingService() {
		Log.d(TAG, "Call: resumeUsingService");
		bfgPurchase.sharedInstance().resumeUsingService();
	}

	final public void stopUsingService() {
		Log.d(TAG, "Call: stopUsingService");
		bfgPurchase.sharedInstance().stopUsingService();
	}

	final public void cleanupService() {
		Log.d(TAG, "Call: cleanupService");
		bfgPurchase.sharedInstance().cleanupService();
	}

	/**
	 * Exceptions from the service are caught and logged so an activity result cannot crash the
	 * caller.
	 */
	final public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "handleActivityResult requestCode = " + requestCode + "; resultCode = " + resultCode);
		try {
			bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			Log.e(TAG, "handleActivityResult: " + e.getMessage());
		}
	}

	/**
	 * With the lists as setupService builds them, the consumable list is empty and this returns at
	 * once; otherwise each consume is posted to the UI thread.
	 */
	public final void consumeAllPurchases() {
		if (_consumable_skus.size() == 0) return;

		Log.i(TAG, "consumeAllPurchases ");

		bfgManager.getParentViewController().runOnUiThread(new Runnable() {
			public void run() {
				for (String sku : _consumable_skus) {
					bfgPurchase.sharedInstance().consumePurchase(sku);
				}
			}
		});
	}


	/**
	 * Returns false before billing init, and otherwise true as soon as the request is posted,
	 * without waiting for its outcome.
	 */
	public final boolean updateProductInfo() {
		if (!_billing_initialize_succeeded) {
			return false;
		}

		String sID = getInstance().getBuyWallSku();
		Log.i(TAG, "Call: updateProductInfo" + " sID = " + sID);

		getInstance().processGetInfo();

		return true;
	}

	/**
	 * Being offline is only logged; the product-information request is still posted.
	 */
	public void processGetInfo() {
		if (!_billing_initialize_succeeded) {
			Log.e(TAG, "processGetInfo _billing_initialize_succeeded:" + _billing_initialize_succeeded);
			return;
		}

		boolean online = bfgManager.sharedInstance().checkForInternetConnection(true);

		if (!online) {
			Log.e(TAG, "processGetInfo online:" + online);
		}

		// Final so the UI-thread runnable can capture it.
		final String sID = getInstance().getBuyWallSku();
		Log.i(TAG, "processGetInfo acquireProductInformation " + " sID = " + sID);

		bfgManager.getParentViewController().runOnUiThread(new Runnable() {
			public void run() {
				Log.i(TAG, "Call: acquireProductInformation runOnUiThread");
				bfgPurchase.sharedInstance().acquireProductInformation(sID);
			}
		});
	}

	/**
	 * Acts only when billing is ready and a request is pending. The pending flag is cleared before
	 * the connectivity check, so an offline attempt uses up the request; a request made before
	 * init stays pending until a later call finds billing ready.
	 */
	public void updatePurchaseState() {
		Log.i(TAG, "UpdatePurchaseState" + " _billing_initialize_succeeded = " + _billing_initialize_succeeded
			+ "; _purchase_state_update_requested = " + _purchase_state_update_requested);
		if (_billing_initialize_succeeded == false || _purchase_state_update_requested == false) return;
		_purchase_state_update_requested = false;

		Log.i(TAG, "UpdatePurchaseState" + " _billing_initialize_succeeded....");

		boolean online = bfgManager.sharedInstance().checkForInternetConnection(true);
		if (online) {
			PurchaseController.getInstance().processGetInfo();
		} else {
			Log.i(TAG, "UpdatePurchaseState online:" + online);
		}
	}

	public void requestPurchaseStateUpdate() {
		Log.i(TAG, "RequestPurchaseStateUpdate");
		_purchase_state_update_requested = true;
		updatePurchaseState();
	}

	/**
	 * Clears the restored flag first so only a fresh restore notification can set it again.
	 */
	public void restorePurchase() {
		if (_billing_initialize_succeeded == false) {
			return;
		}
		
		Log.d(TAG, "restorePurchase");
		_buy_wall_sku_restored = false;

		String sID = getBuyWallSku();
		Log.d(TAG, "restorePurchase for google sID = " + sID);
		bfgPurchase.sharedInstance().restorePurchase(sID);
	}
	
	
	/**
	 * Unlike restorePurchase, this first asks for product information and sends the restore only
	 * if that call returns true.
	 */
	public void restoreBuyWallPurchase() {
		
		if (_billing_initialize_succeeded == false)
		{
			return;
		}
			
		Log.d(TAG, "Restore buy wall Purchase");
		_buy_wall_sku_restored = false;
		
		if (bfgPurchase.sharedInstance() != null)
		{
			String sId = getBuyWallSku();
			Log.d(TAG, "Restore Purchase for sID = " + sId);
			Log.d(TAG, "acquireProductInformation");
			Boolean bIsBWSKUExst = bfgPurchase.sharedInstance().acquireProductInformation(sId);
			if (!bIsBWSKUExst)
			{
				Log.e(TAG,"Can't find Bay wall (Unlock game) in app store");
			}
			else
			{
				bfgPurchase.sharedInstance().restorePurchase(sId);
				Log.d(TAG, "Restore BuyWall Purchase request sended" + sId);
			}
		}
	}

	/**
	 * Expects a Hashtable payload with a purchaseProductID entry. The UI-thread runnable requests
	 * product info and then begins the purchase, while the id is appended to _skus right away on
	 * the notifying thread.
	 */
	public void notification_playhaven_virtual_good_promotion(NSNotification notification) {
		Log.i(TAG, "Call: Notification playhaven virtual good promotion");
		final String pID = ((Hashtable<String, Object>) notification.getObject()).get("purchaseProductID").toString();
		Log.d(TAG, "Notifcation Start Purchase from Playhaven: called; purchase productID: " + pID);
		bfgManager.getParentViewController().runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG, "acquireProductInformation");
				bfgPurchase.sharedInstance().acquireProductInformation(pID);
				bfgPurchase.sharedInstance().beginPurchase(pID);
			}
		});
		_skus.add(pID);
		_user_triggered_purchase = true;
	}

	/**
	 * The flag is set before posting, so updateProductInfo on the UI thread passes its gate.
	 */
	public void notification_billing_init_succeeded(NSNotification notification) {
		Log.i(TAG, "Call: Notification billing init succeeded.");
		_billing_initialize_succeeded = true;

		bfgManager.getParentViewController().runOnUiThread(new Runnable() {
			public void run() {
				updateProductInfo();
			}
		});

	}

	public void notification_billing_init_failed(NSNotification notification) {
		Log.e(TAG, "Call: Notification billing init failed.");
		_billing_initialize_succeeded = false;
	}

	/**
	 * Product information arriving clears the restored flag and, when a buy-wall SKU exists,
	 * chains into restorePurchase.
	 */
	public void notification_productinformation(NSNotification notification) {
		Log.i(TAG, "Call: Notification product information");
		_buy_wall_sku_restored = false;
		bfgPurchase.sharedInstance().productInformation(getBuyWallSku());
		if (_nonconsumable_skus.size() != 0) getInstance().restorePurchase();
		Log.i(TAG, "Call: productInformation");

	}

	public void notification_productinformation_failed(NSNotification notification) {
		Log.e(TAG, "Call: Notification product information failed");
	}

	/**
	 * Forwards a resume to the purchase service.
	 */
	public void notification_application_resumed(NSNotification notification) {
		Log.i(TAG, "Call: Notification application resumed.");
		bfgPurchase.sharedInstance().resumeUsingService();
	}

	/**
	 * The notification object is the restored SKU string; a case-insensitive match with the
	 * buy-wall SKU sets the flag, and nothing here clears it. The result is reported only when an
	 * NeActivity instance exists.
	 */
	public void notification_restore_succeeded(NSNotification notification) {
		Log.d(TAG, "Call: Notification restore succeeded.");
		if (_nonconsumable_skus.size() != 0) {
			String restoredSKU = (String) notification.getObject();
			if (restoredSKU != null) {
				Log.d(TAG, "Call: Notification restore succeeded restoredSKU = " + restoredSKU);
				if (restoredSKU.equalsIgnoreCase(getBuyWallSku())) _buy_wall_sku_restored = true;
			}

			Log.d(TAG, "Call: Notification restore succeeded _buy_wall_sku_restored = " + _buy_wall_sku_restored);

			if (NeActivity.getInstance() != null) {
				Callback.purchaseResult(_buy_wall_sku_restored);
				Callback.fullHideWait();
			}
		}
	}

	public void notification_restore_failed(NSNotification notification) {
		Log.d(TAG, "Notification Restore Failed: called.");
		Callback.fullHideWait();
	}

	/**
	 * Reconciles the stored count with the restored flag. For example, restored with a count of 0
	 * makes it 1; not restored with a count of 2 makes it 1, since each completion decrements by
	 * only one.
	 */
	public void notification_restore_completed(NSNotification notification) {
		Log.i(TAG, "Call: Notification restore completed." + " _buy_wall_sku_restored:" + _buy_wall_sku_restored);

		if (_nonconsumable_skus.size() != 0) {
			String restoredSKU = (String) notification.getObject();

			Log.i(TAG, "restoredSKU:" + restoredSKU);
			Log.i(TAG, "getBuyWallSku():" + getBuyWallSku());

			if (restoredSKU != null) {
				Log.d(TAG, "Call: Notification restore succeeded restoredSKU = " + restoredSKU);
				if (restoredSKU.equalsIgnoreCase(getBuyWallSku())) _buy_wall_sku_restored = true;
			}

			Log.i(TAG, "_nonconsumable_skus.size() != 0 " + "getPurchasedCount(getBuyWallSku()):"
				+ getPurchasedCount(getBuyWallSku()));
			if (_buy_wall_sku_restored) {
				if (getPurchasedCount(getBuyWallSku()) == 0) {
					Log.i(TAG, "incrementInventoryCount");
					incrementInventoryCount(getBuyWallSku());
				}
				if (NeActivity.getInstance() != null) {
					Callback.purchaseResult(true);
				}
			} else {
				if (getPurchasedCount(getBuyWallSku()) != 0) {
					Log.i(TAG, "decrementInventoryCount");
					decrementInventoryCount(getBuyWallSku());
				}

				if (NeActivity.getInstance() != null) {
					Callback.purchaseResult(false);
				}
			}
		}
	}

	/**
	 * Marks the buy-wall as restored whichever product succeeded. On the UI thread, a failed
	 * finishPurchase is caught so the count is still incremented and the result still reported.
	 */
	public void notification_purchase_succeeded(NSNotification notification) {
		Log.d(TAG, "Purchase Succeeded.");
		final String productId = (String) notification.getObject();

		_user_triggered_purchase = false;
		Log.d(TAG, "Call: Purchase Succeeded _buy_wall_sku_restored = " + _buy_wall_sku_restored);
		_buy_wall_sku_restored = true;
		Log.d(TAG, "Call: Purchase Succeeded end _buy_wall_sku_restored = " + _buy_wall_sku_restored);

		bfgManager.getParentViewController().runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.d(TAG, "onPurchaseSucceeded: finish " + productId);
					bfgPurchase.sharedInstance().finishPurchase(productId);
				} catch (Exception ex) {
					Log.d(TAG, "onPurchaseSucceeded: can't finish purchase");
				}

				incrementInventoryCount(productId);
				GameBridge.purchaseResult(true, productId);
				Callback.fullHideWait();
			}
		});

	}

	/**
	 * Clears the user-triggered flag and calls fullHideWait; no count changes.
	 */
	public void notification_purchase_failed(NSNotification notification) {
		Log.e(TAG, "Purchase Failed. product id: " + (String) notification.getObject());
		if (_user_triggered_purchase) {}
		_user_triggered_purchase = false;
		Callback.fullHideWait();
	}

	/**
	 * Reads the SKU inside the runnable and completes that purchase on the UI thread.
	 */
	public void notification_askuser(NSNotification notification) {
		Log.d(TAG, "Call: Notification askuser..");
		
		bfgManager.getParentViewController().runOnUiThread(new Runnable() {
			public void run() {
				String sID = (String) notification.getObject();
				Log.d(TAG, "Call: Notification askuser::runOnUiThread sID = " + sID);
				bfgPurchase.sharedInstance().completePurchase(sID);
			}
		});
	}

	/**
	 * A user-id success clears the restored flag, so the buy-wall state again depends on the
	 * stored count until a restore sets the flag.
	 */
	public void notification_get_user_id_succeeded(NSNotification notification) {
		Log.d(TAG, "Call: Notification get user id succeeded.");
		_buy_wall_sku_restored = false;
	}

	/**
	 * Log only; no counts change on consumption results.
	 */
	public void notification_consume_succeeded(NSNotification notification) {
		Log.i(TAG, "Notification consuming succeeded ");
	}

	public void notification_consume_failed(NSNotification notification) {
		Log.i(TAG, "Notification consuming failed.");
	}

	public void notification_purchase_revorked(NSNotification notification) {
		Log.i(TAG, "Notification purchase revorked.");
	}

	public void notification_purchase_cancelled(NSNotification notification) {
		Log.i(TAG, "Notification purchase canceled.");
	}

}

package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class bfgDebugStoreAppTest
{
	/** Hears the purchase notifications, in order. */
	public static class Heard
	{
		final List<String> names = new ArrayList<>();

		Heard(String... names)
		{
			for (String name : names)
			{
				NSNotificationCenter.defaultCenter().addObserver(this, "on", name, null);
			}
		}

		public void on(NSNotification notification)
		{
			names.add(notification.getName());
		}

		int count(String name)
		{
			return (int) names.stream().filter(name::equals).count();
		}
	}

	private static void simulateFailure(String flag, boolean fails)
	{
		bfgDebugStore.sharedInstance().mStoreState.put(flag, fails);
	}

	@Test
	public void theDebugStoreSellsTheProductsOfItsFileAndEachSimulatedFailureFailsItsStep() throws Exception
	{
		NSNotificationCenter.initialize();
		Heard heard = new Heard("NOTIFICATION_BILLING_INITIALIZE_FAILED", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED",
				"NOTIFICATION_PURCHASE_ASKUSER", "NOTIFICATION_PURCHASE_STARTED", "NOTIFICATION_PURCHASE_FAILED", "NOTIFICATION_PURCHASE_SUCCEEDED",
				"NOTIFICATION_RESTORE_SUCCEEDED", "NOTIFICATION_RESTORE_FAILED", "NOTIFICATION_RESTORE_COMPLETED",
				"NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED");
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("app_store", "debug");
		App app = App.launch(true, settings);
		bfgPurchase store = bfgPurchase.sharedInstance();

		// Online at start, the game's product comes from res/raw/bfg_debugstore_settings; nothing is owned yet.
		app.runUntil(() -> heard.count("NOTIFICATION_RESTORE_COMPLETED") == 1);
		Hashtable<String, Object> product = store.productInformation("ceunlock");
		assertEquals("Full game", product.get("title"));
		assertEquals("6.99", product.get("price"));
		assertEquals("USD", product.get("currency"));
		assertEquals(0, heard.count("NOTIFICATION_RESTORE_SUCCEEDED"));

		assertTrue(store.canStartPurchase("ceunlock"));
		simulateFailure("can_start_purchase_fails", true);
		assertFalse(store.canStartPurchase("ceunlock"));
		simulateFailure("can_start_purchase_fails", false);

		simulateFailure("begin_purchase_fails", true);
		store.beginPurchase("ceunlock");
		app.idle();
		assertEquals(1, heard.count("NOTIFICATION_PURCHASE_FAILED"));
		assertEquals(0, heard.count("NOTIFICATION_PURCHASE_ASKUSER"));
		simulateFailure("begin_purchase_fails", false);

		simulateFailure("complete_purchase_fails", true);
		store.completePurchase("ceunlock");
		app.idle();
		assertEquals(2, heard.count("NOTIFICATION_PURCHASE_FAILED"));
		assertEquals(0, heard.count("NOTIFICATION_PURCHASE_STARTED"));
		simulateFailure("complete_purchase_fails", false);

		// With no failure asked for, the same steps buy the game (the game completes the purchase when asked).
		store.beginPurchase("ceunlock");
		app.runUntil(() -> heard.count("NOTIFICATION_PURCHASE_SUCCEEDED") == 1);
		assertEquals(1, heard.count("NOTIFICATION_PURCHASE_ASKUSER"));
		assertTrue(app.tools().isFullBought());

		simulateFailure("restore_purchase_fails", true);
		store.restorePurchase("ceunlock");
		app.idle();
		assertEquals(1, heard.count("NOTIFICATION_RESTORE_FAILED"));
		simulateFailure("restore_purchase_fails", false);
		store.restorePurchase("ceunlock");
		app.runUntil(() -> heard.count("NOTIFICATION_RESTORE_SUCCEEDED") == 1);

		simulateFailure("acquire_product_info_fails", true);
		store.acquireProductInformation("ceunlock");
		app.idle();
		assertEquals(1, heard.count("NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED"));
		simulateFailure("acquire_product_info_fails", false);

		// A bought consumable: consumed unless consumption is made to fail.
		Hashtable<String, Object> hints = new Hashtable<>();
		hints.put("sku", "hints");
		hints.put("title", "Hints");
		hints.put("description", "Five hints.");
		hints.put("currency", "USD");
		hints.put("price", 0.99);
		hints.put("price_micros", 990000.0);
		hints.put("consumable", true);
		hints.put("purchased", true);
		bfgDebugStore.sharedInstance().mProduct_info_index.put("hints", hints);
		simulateFailure("consume_purchase_fails", true);
		store.consumePurchase("hints");
		app.idle();
		assertEquals(1, heard.count("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED"));
		simulateFailure("consume_purchase_fails", false);
		store.consumePurchase("hints");
		app.idle();
		assertEquals(1, heard.count("NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED"));

		simulateFailure("billing_init_fails", true);
		store.startUsingService();
		app.idle();
		assertEquals(1, heard.count("NOTIFICATION_BILLING_INITIALIZE_FAILED"));
		app.stop();
	}
}

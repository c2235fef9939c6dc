/*
 * Drives purchases through the debug store, turning its failure flags in mStoreState on one at a
 * time, and checks each step's failure notification and what the game is told. The Heard is built
 * before launch, so its counts add up over the whole test. Each flag is switched back off before
 * the next one, so only one step fails at a time. The told variable snapshots the game-call count,
 * so gameCallsSince sees only the calls of one step. Later steps rest on earlier ones: the
 * successful purchase is what the restores and the ceunlock consumption find.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telbelor.PurchaseController;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import start.App;
import start.Heard;

@RunWith(RobolectricTestRunner.class)
public class bfgDebugStoreAppTest
{
	/**
	 * Sets one of the debug store's failure flags; true makes that step fail until the flag is set
	 * back to false.
	 */
	private static void simulateFailure(String flag, boolean fails)
	{
		bfgDebugStore.sharedInstance().mStoreState.put(flag, fails);
	}

	@Test
	public void theGameBuysOnTheDebugStoreAndEachSimulatedFailureFailsItsStep() throws Exception
	{
		// The center is initialized before Heard is built with the eight notification names it
		// counts.
		NSNotificationCenter.initialize();
		Heard heard = new Heard("NOTIFICATION_BILLING_INITIALIZE_FAILED", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED",
				"NOTIFICATION_PURCHASE_ASKUSER", "NOTIFICATION_PURCHASE_STARTED", "NOTIFICATION_PURCHASE_FAILED",
				"NOTIFICATION_RESTORE_FAILED", "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED");
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("app_store", "debug");
		App app = App.launch(true, settings);
		// Billing starts, the product comes from res/raw/bfg_debugstore_settings, and the restore finds it not bought.
		app.runUntil(() -> app.gameCalls().contains("purchaseResult false"));

		simulateFailure("can_start_purchase_fails", true);
		int told = app.gameCalls().size();
		app.tools().buyPress();
		app.idle();
		// A failure at the very first step shows the purchase-failed alert, and the game gets only
		// fullHideWait.
		assertEquals("str_purchase_failed", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(List.of("fullHideWait"), app.gameCallsSince(told));
		simulateFailure("can_start_purchase_fails", false);

		simulateFailure("begin_purchase_fails", true);
		told = app.gameCalls().size();
		app.tools().buyPress();
		app.idle();
		assertEquals(1, heard.count("NOTIFICATION_PURCHASE_FAILED"));
		// The begin failure comes before the store asks the user, so ASKUSER is never heard.
		assertEquals(0, heard.count("NOTIFICATION_PURCHASE_ASKUSER"));
		assertEquals(List.of("fullHideWait"), app.gameCallsSince(told));
		simulateFailure("begin_purchase_fails", false);

		simulateFailure("complete_purchase_fails", true);
		app.tools().buyPress();
		app.idle();
		// The count adds up across steps: 1 from the begin failure plus this one gives 2, and
		// nothing has reached PURCHASE_STARTED.
		assertEquals(2, heard.count("NOTIFICATION_PURCHASE_FAILED"));
		assertEquals(0, heard.count("NOTIFICATION_PURCHASE_STARTED"));
		simulateFailure("complete_purchase_fails", false);
		assertFalse(app.tools().isFullBought());

		// With no failure asked for, the game buys itself.
		told = app.gameCalls().size();
		app.tools().buyPress();
		app.idle();
		assertEquals(List.of("purchaseResult true", "fullHideWait"), app.gameCallsSince(told));
		assertTrue(app.tools().isFullBought());

		simulateFailure("restore_purchase_fails", true);
		told = app.gameCalls().size();
		app.tools().restorePurchase();
		app.idle();
		assertEquals(1, heard.count("NOTIFICATION_RESTORE_FAILED"));
		assertEquals(List.of("fullHideWait"), app.gameCallsSince(told));
		simulateFailure("restore_purchase_fails", false);
		told = app.gameCalls().size();
		app.tools().restorePurchase();
		app.idle();
		// After the purchase, a restore reports the full game bought; the list also fixes the
		// order of the three calls.
		assertEquals(List.of("purchaseResult true", "fullHideWait", "purchaseResult true"), app.gameCallsSince(told));

		simulateFailure("acquire_product_info_fails", true);
		app.tools().requestPurchaseStateUpdate();
		app.idle();
		assertEquals(1, heard.count("NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED"));
		simulateFailure("acquire_product_info_fails", false);

		// Consume: a bought consumable is consumed unless consumption is made to fail; the full game is not consumable.
		Hashtable<String, Object> hints = new Hashtable<>();
		hints.put("sku", "hints");
		hints.put("consumable", true);
		hints.put("purchased", true);
		// A bought consumable is put straight into the store's product index, so consumption has
		// something to act on.
		bfgDebugStore.sharedInstance().mProduct_info_index.put("hints", hints);
		simulateFailure("consume_purchase_fails", true);
		bfgPurchase.sharedInstance().consumePurchase("hints");
		app.idle();
		assertEquals(1, heard.count("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED"));
		simulateFailure("consume_purchase_fails", false);
		bfgPurchase.sharedInstance().consumePurchase("hints");
		app.idle();
		assertEquals(1, heard.count("NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED"));
		// ceunlock, the full game bought earlier, is not consumable, so the consumption-failed
		// count goes from 1 to 2.
		bfgPurchase.sharedInstance().consumePurchase("ceunlock");
		app.idle();
		assertEquals(2, heard.count("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED"));

		// The game screen starting billing again.
		simulateFailure("billing_init_fails", true);
		PurchaseController.getInstance().startUsingService();
		app.idle();
		assertEquals(1, heard.count("NOTIFICATION_BILLING_INITIALIZE_FAILED"));
		// A failed billing start leaves _billing_initialize_succeeded false.
		assertFalse(PurchaseController.getInstance()._billing_initialize_succeeded);
		app.stop();
	}
}

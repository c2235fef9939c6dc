package com.telvator.bfglib.bfgpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class bfgPurchaseGoogleAppTest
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

	@After
	public void tearDown()
	{
		IabHelper.sStoreProducts.clear();
		IabHelper.sStorePurchases.clear();
	}

	@Test
	public void withoutItsKeyTheGoogleStoreFindsNothingSellsNothingAndTrustsNoPurchase() throws Exception
	{
		NSNotificationCenter.initialize();
		Heard heard = new Heard("NOTIFICATION_RESTORE_SUCCEEDED", "NOTIFICATION_RESTORE_FAILED", "NOTIFICATION_RESTORE_COMPLETED",
				"NOTIFICATION_HEALTH_CHECK_FAILED", "NOTIFICATION_PURCHASE_ASKUSER", "NOTIFICATION_PURCHASE_STARTED",
				"NOTIFICATION_PURCHASE_CANCELLED", "NOTIFICATION_PURCHASE_FAILED", "NOTIFICATION_PURCHASE_SUCCEEDED");
		App app = App.launch();
		bfgPurchase store = bfgPurchase.sharedInstance();

		// Billing starts though the server refuses the store key; the restore after it finds nothing.
		app.runUntil(() -> heard.count("NOTIFICATION_RESTORE_COMPLETED") == 1);
		List<StubServer.Call> keyCalls = app.server.received("/purchase/google/v1/getToken/");
		assertFalse(keyCalls.isEmpty());
		assertEquals(403, keyCalls.get(0).status);
		assertNull(bfgSettings.get(bfgSettings.BFG_SETTING_STORE_KEY));
		assertEquals(0, heard.count("NOTIFICATION_RESTORE_SUCCEEDED"));
		assertFalse(app.tools().isFullBought());

		// The store sells the game; its purchase screen closes unpaid. The health check answers a page that
		// is not its reply: it fails once, so the game is asked once.
		IabHelper.sStoreProducts.put("ceunlock", "{\"productId\":\"ceunlock\",\"type\":\"inapp\",\"price\":\"$6.99\","
				+ "\"price_amount_micros\":6990000,\"price_currency_code\":\"USD\",\"title\":\"Full game\",\"description\":\"Unlocks the whole game.\"}");
		store.acquireProductInformation("ceunlock");
		app.runUntil(() -> store.productInformation("ceunlock") != null);
		assertEquals("6990000", store.productInformation("ceunlock").get("priceMicros"));
		app.server.mount("/maintenance/", call -> call.reply(200, "text/html", "<html>down for maintenance</html>"));
		bfgSettings.set(bfgSettings.BFG_SETTING_MOBILE_SERVICE_DBG, app.server.url() + "/maintenance");
		assertTrue(store.beginPurchase("ceunlock"));
		app.runUntil(() -> heard.count("NOTIFICATION_PURCHASE_FAILED") > 0);
		app.idle();
		assertEquals(1, heard.count("NOTIFICATION_HEALTH_CHECK_FAILED"));
		assertEquals(1, heard.count("NOTIFICATION_PURCHASE_ASKUSER"));
		assertEquals(1, heard.count("NOTIFICATION_PURCHASE_STARTED"));
		assertEquals(1, heard.count("NOTIFICATION_PURCHASE_CANCELLED"));
		assertEquals(1, heard.count("NOTIFICATION_PURCHASE_FAILED"));
		assertFalse(app.tools().isFullBought());

		// The store holds a purchase of the game, but with no key its signature can't be checked: not restored.
		bfgSettings.set(bfgSettings.BFG_SETTING_MOBILE_SERVICE_DBG, app.server.url());
		IabHelper.sStorePurchases.put("ceunlock", new String[] {"{\"orderId\":\"GPA.1234\",\"packageName\":\"com.telvator.hauntedsilentwatersgoog\","
				+ "\"productId\":\"ceunlock\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl"});
		store.restorePurchase("ceunlock");
		app.runUntil(() -> heard.count("NOTIFICATION_RESTORE_FAILED") == 1);
		app.idle();
		assertEquals(0, heard.count("NOTIFICATION_RESTORE_SUCCEEDED"));
		assertEquals(0, heard.count("NOTIFICATION_PURCHASE_SUCCEEDED"));
		assertFalse(app.tools().isFullBought());
		app.stop();
	}
}

package com.telvator.bfglib.bfgpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telbelor.PurchaseController;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;
import start.Heard;
import stubserver.PurchaseService;

@RunWith(RobolectricTestRunner.class)
public class bfgPurchaseGoogleAppTest
{
	private Heard heard;

	private void buy(App app, int attempt) throws Exception
	{
		int told = app.gameCalls().size();
		app.tools().buyPress();
		app.runUntil(() -> heard.count("NOTIFICATION_PURCHASE_FAILED") == attempt);
		app.idle();
		for (String step : new String[] {"NOTIFICATION_HEALTH_CHECK_FAILED", "NOTIFICATION_PURCHASE_ASKUSER", "NOTIFICATION_PURCHASE_STARTED",
				"NOTIFICATION_PURCHASE_CANCELLED", "NOTIFICATION_PURCHASE_FAILED"})
		{
			assertEquals(step, attempt, heard.count(step));
		}
		assertEquals(List.of("fullHideWait"), app.gameCallsSince(told));
	}

	@Test
	public void theGameSeesThePriceAndABuyWhoseStoreScreenClosesUnpaidEndsUnpaid() throws Exception
	{
		// The Play store sells the full game.
		IabHelper.sStoreProducts.put("ceunlock", "{\"productId\":\"ceunlock\",\"type\":\"inapp\",\"price\":\"$6.99\","
				+ "\"price_amount_micros\":6990000,\"price_currency_code\":\"USD\",\"title\":\"Full game\",\"description\":\"Unlocks the whole game.\"}");
		// The health check's seed is drawn from 1 to 1001; with this one the server's plain answer "42:<epoch>" reads as Base64.
		Field seed = bfgPurchaseHealthCheck.class.getDeclaredField("mClientSeed");
		seed.setAccessible(true);
		seed.setInt(null, 42);
		NSNotificationCenter.initialize();
		heard = new Heard("NOTIFICATION_HEALTH_CHECK_FAILED", "NOTIFICATION_PURCHASE_ASKUSER", "NOTIFICATION_PURCHASE_STARTED",
				"NOTIFICATION_PURCHASE_CANCELLED", "NOTIFICATION_PURCHASE_FAILED", "NOTIFICATION_PURCHASE_SUCCEEDED");
		App app = App.launch();

		// Once billing is up the game has the store's price and title for its SKU.
		app.runUntil(() -> PurchaseController.getInstance().getProductInfo("ceunlock") != null);
		Hashtable<String, Object> info = PurchaseController.getInstance().getProductInfo("ceunlock");
		assertEquals("$6.99", info.get("price"));
		assertEquals("6990000", info.get("priceMicros"));
		assertEquals("USD", info.get("currency"));
		assertEquals("Full game", info.get("title"));

		// Buy while the purchase server answers a maintenance page: the health check fails once, the user is asked
		// once, the store's screen closes unpaid, and the game is told to stop waiting.
		app.server.mount("/maintenance/", call -> call.reply(200, "text/html", "<html>down for maintenance</html>"));
		bfgSettings.set(bfgSettings.BFG_SETTING_MOBILE_SERVICE_DBG, app.server.url() + "/maintenance");
		buy(app, 1);
		assertEquals(0, app.server.service(PurchaseService.class).healthChecks().size());

		// Again with the purchase server back: its plain answer reads as Base64 with this seed, and no key decrypts it.
		bfgSettings.set(bfgSettings.BFG_SETTING_MOBILE_SERVICE_DBG, app.server.url());
		buy(app, 2);
		assertEquals(List.of("google"), app.server.service(PurchaseService.class).healthChecks());
		assertEquals(0, heard.count("NOTIFICATION_PURCHASE_SUCCEEDED"));
		assertFalse(app.tools().isFullBought());
		app.stop();
	}
}

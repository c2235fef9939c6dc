package com.telbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgPlacements;

import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class PlacementPurchaseAppTest
{
	@Test
	public void aPlacementsPurchaseOfferBuysTheGame() throws Exception
	{
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("app_store", "debug");
		App app = App.launch(true, settings);
		app.runUntil(() -> app.gameCalls().contains("purchaseResult false"));

		// The user takes the purchase a placement's content offers: the placement posts it as bfgPHPlacement.handlePurchases does.
		Hashtable<String, Object> offer = new Hashtable<>();
		offer.put(bfgPlacements.BFG_PLACEMENT_PURCHASE_PRODUCTID_KEY, "ceunlock");
		offer.put(bfgPlacements.BFG_PLACEMENT_PURCHASE_QUANTITY_KEY, "1");
		NSNotificationCenter.defaultCenter().postNotification(
				NSNotification.notificationWithName(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE, offer), 0);
		app.idle();
		// The product information it fetches first restores too (not bought yet); then the purchase tells the game it is bought.
		List<String> calls = app.gameCalls();
		assertEquals(List.of("purchaseResult false", "purchaseResult true", "fullHideWait"), calls.subList(calls.size() - 3, calls.size()));
		assertTrue(app.tools().isFullBought());
		app.stop();
	}
}

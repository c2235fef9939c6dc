package com.telbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.NetworkInfo;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;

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
public class AmazonBuyPressAppTest
{
	/** The game's buy button: the dialog it shows and what the game is told. */
	private static void buyPressShows(App app, String message) throws Exception
	{
		int told = app.gameCalls().size();
		app.tools().buyPress();
		app.idle();
		assertEquals(message, Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(List.of("fullHideWait"), app.gameCallsSince(told));
	}

	@Test
	public void restoresFindTheGameNotBoughtAndBuyingFailsUnpaidAtTheAmazonStoreOrShowsWhyOffline() throws Exception
	{
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("app_store", "amazon");
		PurchasingService.offer(new Product("ceunlock", ProductType.ENTITLED, "Unlocks the whole game.", "$6.99", "Full game"));
		App app = App.launch(true, settings);
		// The restore once the Appstore lists the game finds no receipt of its signed-in owner: the game is told it is not bought.
		app.runUntil(() -> app.gameCalls().contains("purchaseResult false"));
		NetworkInfo online = app.network(null);
		buyPressShows(app, "str_no_internet_connection");

		app.network(online);
		// Each restore the game asks for is answered so.
		for (int restore = 0; restore < 2; restore++)
		{
			int told = app.gameCalls().size();
			app.tools().restorePurchase();
			app.idle();
			assertEquals(List.of("purchaseResult false"), app.gameCallsSince(told));
		}

		// Buying goes through the Appstore's purchase, which fails: nothing is bought and the game stops waiting.
		Heard heard = new Heard("NOTIFICATION_PURCHASE_STARTED", "NOTIFICATION_PURCHASE_FAILED");
		int told = app.gameCalls().size();
		app.tools().buyPress();
		app.runUntil(() -> heard.count("NOTIFICATION_PURCHASE_FAILED") == 1);
		app.idle();
		assertEquals(1, heard.count("NOTIFICATION_PURCHASE_STARTED"));
		assertEquals(List.of("fullHideWait"), app.gameCallsSince(told));
		assertFalse(app.tools().isFullBought());
		app.stop();
	}
}

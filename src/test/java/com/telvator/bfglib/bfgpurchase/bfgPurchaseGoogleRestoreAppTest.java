package com.telvator.bfglib.bfgpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import start.App;
import stubserver.ReportingService;

@RunWith(RobolectricTestRunner.class)
public class bfgPurchaseGoogleRestoreAppTest
{
	@Test
	public void restoreTrustsNoPurchaseWithoutTheStoreKeyAndBuyingWhatTheStoreDoesNotSellShowsTheError() throws Exception
	{
		App app = App.launch();

		// The restore after billing starts finds nothing: the game is told it is not bought.
		app.runUntil(() -> app.gameCalls().contains("purchaseResult false"));
		assertFalse(app.tools().isFullBought());

		// The store doesn't sell the game: buying shows the purchase error and the game stops waiting.
		int told = app.gameCalls().size();
		app.tools().buyPress();
		app.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("str_purchase_error", Shadows.shadowOf(dialog).getMessage().toString());
		assertEquals(List.of("fullHideWait"), app.gameCallsSince(told));
		// The reporting server hears why: no product information (3) as the purchase was checked (stage 1).
		ReportingService reporting = app.server.service(ReportingService.class);
		app.runUntil(() -> reporting.events("error").stream().map(ReportingService.Event::data).anyMatch(error -> error.has("storekitErrorCode")
				&& error.get("storekitErrorCode").getAsInt() == 3 && error.get("stage").getAsInt() == 1 && "ceunlock".equals(error.get("purchaseRequestProductId").getAsString())));

		// The store holds a signed purchase of the game, but the server refused the key to check it with: not restored.
		IabHelper.sStorePurchases.put("ceunlock", new String[] {"{\"orderId\":\"GPA.1234\",\"packageName\":\"com.telvator.hauntedsilentwatersgoog\","
				+ "\"productId\":\"ceunlock\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl"});
		told = app.gameCalls().size();
		app.tools().restorePurchase();
		app.idle();
		assertEquals(List.of("fullHideWait"), app.gameCallsSince(told));
		assertFalse(app.tools().isFullBought());
		app.stop();
	}
}

package com.telbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.RaveSceneViewManager;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews.bfgHelpCenterActivity;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgRatingDialogs;
import com.telvator.bfglib.bfgSettings;
import com.telvator.hauntedsilentwatersgoog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import start.App;
import stubserver.ReportingService;

/** GameBridge's static calls, made as the game engine makes them from the game screen. */
@RunWith(RobolectricTestRunner.class)
public class GameBridgeAppTest
{
	@Test
	public void engineCallsReachTheStoreInventoryAndTheSdksScreens() throws Exception
	{
		String appId = RuntimeEnvironment.getApplication().getPackageName();
		App app = App.launchWithStartupSettings("{\"rating_url\":\"market://details?id=" + appId + "\",\"ratingsPrompt\":1}");
		// Started, the store has set up and told the engine what the player owns.
		app.runUntil(() -> bfgSettings.getString("rating_url", null) != null && !app.gameCalls().isEmpty());
		ReportingService reporting = app.server.service(ReportingService.class);

		// Resources by name, and the store the game sells its unlock through.
		assertEquals(R.string.app_name, GameBridge.getResourceId("string", "app_name"));
		assertEquals("ceunlock", GameBridge.getBuyWallSku());
		assertEquals(appId + ".", GameBridge.getSkuPrefix());
		assertEquals("Google", GameBridge.getStoreName());

		// The inventory counts an item under its lower-cased SKU and never below nothing.
		assertEquals(0, GameBridge.getPurchasedCount("ceunlock"));
		GameBridge.incrementInventoryCount("CEUNLOCK");
		assertEquals(1, GameBridge.getPurchasedCount("ceunlock"));
		assertTrue(app.tools().isFullBought());
		GameBridge.decrementInventoryCount("ceunlock");
		GameBridge.decrementInventoryCount("ceunlock");
		assertEquals(0, GameBridge.getPurchasedCount("ceunlock"));
		assertFalse(app.tools().isFullBought());

		// Buying what the store has no information for starts no purchase: the failure is reported.
		int errors = reporting.events("error").size();
		GameBridge.buy("ceunlock");
		app.runUntil(() -> reporting.events("error").size() > errors);
		assertEquals("ceunlock", reporting.events("error").get(errors).data().get("purchaseRequestProductId").getAsString());

		// An alert with the engine's title and text.
		GameBridge.displayAlertWithTitle("Saved", "Your game is saved.");
		app.idle();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals("Saved", Shadows.shadowOf(alert).getTitle().toString());
		assertEquals("Your game is saved.", Shadows.shadowOf(alert).getMessage().toString());
		alert.dismiss();

		// More games, without the game finder app: the offer to download it.
		GameBridge.showMoreGames();
		app.idle();
		AlertDialog moreGames = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(moreGames.isShowing());
		assertEquals(app.game().getString(R.string.download_bfg_app_strategy_guide_message), Shadows.shadowOf(moreGames).getMessage().toString());
		moreGames.dismiss();

		// The rating prompt, over the game screen.
		GameBridge.showRatings();
		app.idle();
		assertTrue(bfgRatingDialogs.shown(app.game(), bfgRating.RatingsDialogFragment.class) != null);

		// The newsletter: signed up, nothing to show; not yet, its sign-up scene.
		RaveSceneViewManager scenes = MidaLor.getManager().getSceneViewManager();
		GameBridge.setNewsletterSent(true);
		assertTrue(app.tools().isiSplashSubscr());
		GameBridge.displayNewsletter();
		app.idle();
		assertNull(scenes.getTopNonDialogView());
		GameBridge.setNewsletterSent(false);
		assertFalse(app.tools().isiSplashSubscr());
		GameBridge.displayNewsletter();
		app.idle();
		assertNotNull(scenes.getTopNonDialogView());
		scenes.dismissAll();
		app.idle();

		// Support: the help centre comes up over the game.
		GameBridge.showSupport();
		app.runUntil(() -> app.top() instanceof bfgHelpCenterActivity);
		app.stop();
	}
}

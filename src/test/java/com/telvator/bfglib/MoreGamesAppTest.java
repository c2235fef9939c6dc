/*
 * Sets up a phone where only the store app can open market links, presses More Games, and checks
 * that a dialog offers to download the finder app. The test then taps Download and checks that the
 * finder's store page is opened through a market: link.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesAppTest
{
	@Test
	public void moreGamesWithoutTheFinderAppOffersItsStorePage() throws Exception
	{
		App app = App.launch();
		Application application = RuntimeEnvironment.getApplication();
		// The phone has the store app, not the game finder.
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
		// Registering the store activity together with a VIEW filter for the market scheme makes
		// market links resolvable on the shadow package manager, while the finder app stays
		// uninstalled.
		Shadows.shadowOf(application.getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		Shadows.shadowOf(application.getPackageManager()).addIntentFilterForActivity(store, market);

		app.tools().moreGamesPress();
		// The dialog comes up asynchronously, so the app is run until one appears.
		app.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(application.getString(com.telvator.hauntedsilentwatersgoog.R.string.download_bfg_app_strategy_guide_message),
				Shadows.shadowOf(offer).getMessage().toString());
		assertEquals("Download", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click posts its work to the main looper, which is idled before the started activity
		// is read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// This is the intent the app passed to startActivity; its data must be the details link
		// for the finder app's package.
		Intent opened = Shadows.shadowOf(application).getNextStartedActivity();
		assertEquals("market://details?id=com.telvator.gamesappAndroidGoogleFree", opened.getDataString());
		app.stop();
	}
}

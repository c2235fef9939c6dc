/*
 * Launches the app, waits until the game has been told it owns nothing, then runs the test
 * purchase twice, answering yes and then no. After each answer it checks the calls that reached
 * the game and the test-bought flag.
 */
package com.telbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class DebugPurchaseAppTest
{
	/** The game's test purchase: its screen opens over the game and asks; the answer is clicked and the game comes back. */
	private static List<String> answer(App app, int button) throws Exception
	{
		// The count before the press lets only the calls made since then be returned.
		int told = app.gameCalls().size();
		app.tools().testBuyPress();
		app.runUntil(() -> app.top() instanceof DebugPurchaseActivity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you buy \"ceunlock\"?", Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		app.idle();
		// After the click the purchase screen is gone and the game screen is on top again.
		assertSame(app.game(), app.top());
		return app.gameCallsSince(told);
	}

	@Test
	public void theTestPurchaseTellsTheGameYesAndNo() throws Exception
	{
		App app = App.launch();
		// Waiting for the startup result keeps it out of the calls counted by answer.
		app.runUntil(() -> app.gameCalls().contains("purchaseResult false"));

		// Yes gives a true purchase result and then fullHideWait; no gives only fullHideWait and
		// clears the flag.
		assertEquals(List.of("purchaseResult true", "fullHideWait"), answer(app, AlertDialog.BUTTON_POSITIVE));
		assertTrue(app.tools().isTestBought());

		assertEquals(List.of("fullHideWait"), answer(app, AlertDialog.BUTTON_NEGATIVE));
		assertFalse(app.tools().isTestBought());
		app.stop();
	}
}

/*
 * Launches the app with startup settings that hold one in-app message whose window covers now. The
 * message must show as a dialog with its text, close on the negative button, and leave the manager
 * unpaused. After a language change and a return, the settings are fetched again from a French
 * path. The message is marked to show once, so no new dialog appears.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class bfgNotificationUIAppTest
{
	@Test
	public void messageInItsWindowShowsOnceAndLeavesTheGameRunning() throws Exception
	{
		// The company's startup settings hold a message written yesterday, on from an hour ago for two hours.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		long now = System.currentTimeMillis();
		// The dates bracket now: modified a day before, starting an hour before and ending an hour
		// after.
		String message = "{\"notification\":[{\"messageId\":7,\"name\":\"news\",\"title\":\"News from the lake\","
				+ "\"message\":\"The ferry runs again.\",\"cancelButtonTitle\":\"Later\",\"otherButtonTitle\":\"Read\","
				+ "\"otherButtonLink\":\"http://127.0.0.1/news\",\"otherButtonLinkType\":\"internal\",\"language\":\"en\",\"showOnce\":1,"
				+ "\"lastModifiedDateTime\":\"" + format.format(new Date(now - 86400000)) + "\","
				+ "\"startDateTime\":\"" + format.format(new Date(now - 3600000)) + "\",\"endDateTime\":\"" + format.format(new Date(now + 3600000)) + "\"}]}";
		App app = App.launchWithStartupSettings(message);
		app.runUntil(() -> ShadowDialog.getLatestDialog() != null);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The ferry runs again.", shadowOf(dialog).getMessage());
		app.screenshot(dialog.getWindow(), "target/in_app_message.png");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		app.idle();
		assertFalse(dialog.isShowing());
		assertFalse(bfgManager.isPaused());

		// The player switches the phone to French and comes back: the startup settings come again, the message is
		// still in its window, but it was shown.
		int requests = app.server.received("/startup/settings/v1/").size();
		// Changing the qualifiers changes the locale, so the next startup-settings request carries
		// fr in its path.
		RuntimeEnvironment.setQualifiers("fr");
		app.leaveAndReturn();
		app.runUntil(() -> app.server.received("/startup/settings/v1/fr/").size() > 0);
		app.idle();
		// Exactly one more request was made, the one on return.
		assertEquals(requests + 1, app.server.received("/startup/settings/v1/").size());
		// The latest dialog is still the first one, so none was shown on return.
		assertSame(dialog, ShadowDialog.getLatestDialog());
		app.stop();
	}
}

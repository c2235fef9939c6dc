package com.telvator.bfglib.bfgAuthFlow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.widget.TextView;

import co.midalor.sdk.SdkRun;

import com.telvator.hauntedsilentwatersgoog.R;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.App;

/**
 * A player signed in on an earlier run opens the app again: once the game screen (the SDK's root screen) has been
 * on top for a while, the welcome toast shows over it with the player's name.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeToastAppTest
{
	@Test
	public void aPlayerSignedInOnAnEarlierRunIsWelcomedByName() throws Exception
	{
		App app = App.launch(true, new Hashtable<>(), SdkRun::signedInEarlier);
		app.runUntil(() -> toast() != null);
		Dialog toast = toast();
		assertSame(app.game(), app.top());
		assertEquals("ann", ((TextView) toast.findViewById(R.id.af_welcome_user_name)).getText().toString());
		app.screenshot(toast.getWindow(), "target/welcome-toast.png");
		app.stop();
	}

	private static Dialog toast()
	{
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			if (dialog.isShowing() && dialog.findViewById(R.id.af_welcome_user_name) != null)
			{
				return dialog;
			}
		}
		return null;
	}
}

package com.telvator.bfglib.bfgHelpCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews.bfgHelpCenterActivity;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews.bfgHelpCenterContactUsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class bfgHelpCenterAppTest
{
	@Test
	public void supportOpensTheHelpCentreOnceTheHelpDeskSettingsAreFetchedAndClosesWithAnErrorWithoutThem() throws Exception
	{
		HelpCenterRun run = new HelpCenterRun();

		// The help desk has not registered the app yet: its settings can't be fetched, so the help centre can't serve.
		bfgHelpCenterActivity help = run.showSupport();
		assertFalse(run.settingsKept());
		run.click(R.id.contact_us);
		assertEquals(run.text(R.string.generic_error_dialogue), HelpCenterRun.dialogMessage());
		ShadowDialog.getLatestDialog().dismiss();
		run.app.idle();
		assertTrue(help.isFinishing());
		assertSame(run.app.game(), run.app.top());

		// Registered, the missing settings are fetched first and the help centre opens on them.
		run.registerApp("{\"attachments_enabled\":true,\"max_attachment_size\":1048576}");
		help = run.showSupport();
		run.app.runUntil(run::settingsKept);
		run.app.screenshot("target/help-centre.png");
		run.click(R.id.contact_us);
		assertTrue(run.shownFragment() instanceof bfgHelpCenterContactUsFragment);
		assertEquals(View.VISIBLE, help.findViewById(R.id.attachments_button).getVisibility());

		// Kept, they are not fetched again at the next visit.
		long fetches = run.app.server.received("/api/mobile/sdk/settings/").size();
		help.onBackPressed();
		run.click(R.id.close_button);
		assertSame(run.app.game(), run.app.top());
		run.showSupport();
		assertEquals(fetches, run.app.server.received("/api/mobile/sdk/settings/").size());
		run.app.stop();
	}
}

/*
 * Launches the app without the storage permission and checks that StartActivity explains the
 * refusal in a dialog, with no NeActivity yet, and that the dialog's button ends the process with
 * status 0. A temporary SecurityManager turns the exit call into an ExitCalled exception so the
 * test survives it, and the finally block removes that manager again.
 */
package com.telbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.telvator.hauntedsilentwatersgoog.R;

import java.security.Permission;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class PermissionRefusedAppTest
{
	/**
	 * Thrown by the test's SecurityManager in place of exiting; it carries the status the exit
	 * call was given so that status can be asserted.
	 */
	static class ExitCalled extends SecurityException
	{
		final int status;

		ExitCalled(int status)
		{
			this.status = status;
		}
	}

	@Test
	public void refusedStoragePermissionShowsWhyAndItsOkEndsTheApp() throws Exception
	{
		App app = App.launch(false, new Hashtable<String, Object>());
		StartActivity start = app.start.get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(start.getString(R.string.permlab_denied_extStorage), Shadows.shadowOf(dialog).getTitle().toString());
		assertTrue(Shadows.shadowOf(dialog).getMessage().toString().startsWith(start.getString(R.string.permdesc_denied_extStorage)));
		// The refused start has not gone on to NeActivity.
		assertNull(NeActivity.getInstance());

		System.setSecurityManager(new SecurityManager()
		{
			// Permits every other check, so the manager blocks only exit; this also lets the
			// finally block remove the manager.
			@Override
			public void checkPermission(Permission permission)
			{
			}

			@Override
			public void checkExit(int status)
			{
				throw new ExitCalled(status);
			}
		});
		try
		{
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// The click's work runs on the main looper, so it is idled here; reaching fail means
			// no exit was attempted.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			fail("OK did not end the app");
		}
		catch (ExitCalled exit)
		{
			assertEquals(0, exit.status);
		}
		finally
		{
			System.setSecurityManager(null);
		}
		assertTrue(start.isFinishing());
		app.stop();
	}
}

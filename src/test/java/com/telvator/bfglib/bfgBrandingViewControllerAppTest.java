/*
 * Grants storage permissions, then uses lifecycle callbacks to turn branding on as soon as
 * StartActivity has been created and to record the branding list each bfgBrandingViewController is
 * started with. The run ends once the branding-completed notification has been heard exactly once
 * and NeActivity is on top. The recorded lists must show exactly one branding screen, listing
 * bfg_logo and then branding_studio.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.telbelor.NeActivity;
import com.telbelor.StartActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import start.App;
import start.Heard;

@RunWith(RobolectricTestRunner.class)
public class bfgBrandingViewControllerAppTest
{
	@Test
	public void aGameThatUsesBrandingShowsItOnTheColdStartAndHearsItComplete() throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Heard completed = new Heard();
		List<Object> shown = new ArrayList<>();
		// The game asks for branding once it has started the SDK, as it starts it in onCreate.
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			// Post-created runs after StartActivity's own onCreate has returned, and the listener
			// for completion is added in the same step, before any branding can finish.
			public void onActivityPostCreated(Activity activity, Bundle state)
			{
				if (activity instanceof StartActivity)
				{
					bfgManager.useBFGBranding(true);
					completed.hear(bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED);
				}
			}

			public void onActivityCreated(Activity activity, Bundle state)
			{
				if (activity instanceof bfgBrandingViewController)
				{
					// One element is added per branding screen created, so the final assert also
					// proves that only one was shown.
					shown.add(activity.getIntent().getSerializableExtra(bfgBrandingViewController.BRANDING_LIST_EXTRA_KEY));
				}
			}

			// The remaining callbacks are required by the interface and do nothing.
			public void onActivityStarted(Activity activity)
			{
			}

			public void onActivityResumed(Activity activity)
			{
			}

			public void onActivityPaused(Activity activity)
			{
			}

			public void onActivityStopped(Activity activity)
			{
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state)
			{
			}

			public void onActivityDestroyed(Activity activity)
			{
			}
		});
		App app = App.launch(false, new Hashtable<String, Object>());

		// Both must hold: completion heard once, and the flow moved on to NeActivity.
		app.runUntil(() -> completed.count(bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED) == 1 && app.top() instanceof NeActivity);
		assertEquals(Arrays.asList(Arrays.asList("bfg_logo", "branding_studio")), shown);
		app.stop();
	}
}

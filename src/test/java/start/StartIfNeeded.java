package start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Activity.startActivityIfNeeded as Android answers it: the start goes to the system like any other (so the harness
 * sees it among the started activities), unless the activity named is the caller itself. Robolectric hands it to a
 * system service that only answers and starts nothing, which would leave StartActivity.onNewIntent's re-fronting of
 * the game screen undone. Given to every test in robolectric.properties.
 */
@Implements(Activity.class)
public class StartIfNeeded extends ShadowActivity
{
	@Implementation
	protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options)
	{
		if (intent.getComponent() != null && intent.getComponent().getClassName().equals(realActivity.getClass().getName()))
		{
			return false;
		}
		realActivity.startActivityForResult(intent, requestCode, options);
		return true;
	}
}

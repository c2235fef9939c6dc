package start;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone's web engine as far as the app reads it: a page it was asked for has loaded (the stand-in server answers
 * at once), so its progress is 100. Robolectric's WebView loads nothing and reports 0, which would keep the app's web
 * browser on its loading animation for ever. Given to every test in robolectric.properties.
 */
@Implements(WebView.class)
public class LoadedWebView extends ShadowWebView
{
	@Implementation
	protected int getProgress()
	{
		return getLastLoadedUrl() == null ? 0 : 100;
	}
}

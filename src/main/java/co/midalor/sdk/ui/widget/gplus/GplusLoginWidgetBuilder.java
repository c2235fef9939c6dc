package co.midalor.sdk.ui.widget.gplus;

import co.midalor.sdk.ui.widget.LoginWidgetBuilder;

/**
 * The "sign in with Google" widget (element gplus-login-widget): a tap signs in with the Google+ plugin.
 */
public class GplusLoginWidgetBuilder extends LoginWidgetBuilder {
	public static final String PEGASUS_XML_TAG_NAME = "gplus-login-widget";

	public GplusLoginWidgetBuilder() {
		super("Google+");
	}
}

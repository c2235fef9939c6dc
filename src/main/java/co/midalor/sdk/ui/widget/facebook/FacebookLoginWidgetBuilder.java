package co.midalor.sdk.ui.widget.facebook;

import co.midalor.sdk.ui.widget.LoginWidgetBuilder;

/**
 * The "sign in with Facebook" widget (element facebook-login-widget): a tap signs in with the Facebook plugin.
 */
public class FacebookLoginWidgetBuilder extends LoginWidgetBuilder {
	public static final String PEGASUS_XML_TAG_NAME = "facebook-login-widget";

	public FacebookLoginWidgetBuilder() {
		super("Facebook");
	}
}

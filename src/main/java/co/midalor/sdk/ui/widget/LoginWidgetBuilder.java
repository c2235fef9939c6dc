package co.midalor.sdk.ui.widget;

import android.content.Context;
import android.view.View;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * A "sign in with ..." widget of the sign-in scenes: a container whose tap signs in with a connect plugin and
 * tells the completion listener the result.
 */
public abstract class LoginWidgetBuilder extends AbsPWidgetBuilder {

	private final String mPluginKeyName;
	private RaveCompletionListener mCompletionListener;

	protected LoginWidgetBuilder(String pluginKeyName) {
		mPluginKeyName = pluginKeyName;
	}

	public void setCompletionListener(RaveCompletionListener listener) {
		mCompletionListener = listener;
	}

	@Override
	public BuildingResult buildView(Context context) {
		BuildingResult result = super.buildView(context);
		result.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		return result;
	}

	private void login() {
		MidaLor.loginWith(mPluginKeyName, new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				if (mCompletionListener != null) {
					mCompletionListener.onComplete(exception);
				}
			}
		});
	}
}

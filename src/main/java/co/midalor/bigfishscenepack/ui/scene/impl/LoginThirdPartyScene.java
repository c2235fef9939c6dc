/*
 * Login scene variant for third-party sign-in. It keeps the RaveLoginScene behavior but uses
 * LoginScene.xml, reports the name "ThirdPartyLogin", and adds a "handleBack" entry with a null
 * listener after the parent's tap actions.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.ViewGroup;

import co.midalor.sdk.RaveAlreadyAuthenticatedException;

public class LoginThirdPartyScene extends RaveLoginScene {

	public LoginThirdPartyScene(Activity context) throws RaveAlreadyAuthenticatedException {
		super(context);
	}

	@Override
	protected String getXmlResourceFileName() {
		return "LoginScene.xml";
	}

	@Override
	protected String getSceneName() {
		return "ThirdPartyLogin";
	}
	
	protected void addOnTapListeners() {
		super.addOnTapListeners();
		addOnTapListener("handleBack", null);
	}

	@Override
	public void onSceneViewCreated(ViewGroup sceneView) {
		super.onSceneViewCreated(sceneView);
	}
}

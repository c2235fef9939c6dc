/*
 * Reuses the third-party login scene and its layout, but links a BigFish account to the existing
 * session through connectTo instead of logging in. The scene reports itself as
 * "ConnectThirdParty".
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.ViewGroup;

import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;

public class ConnectThirdPartyScene extends LoginThirdPartyScene {
	
	public ConnectThirdPartyScene(Activity context) throws RaveAlreadyAuthenticatedException {
		super(context);
	}
	
	@Override
	protected void loginWithBigFish() {
		// The listener body is empty, so the outcome of connectTo causes no action in this scene.
		RaveCompletionListener callback = new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException e) {
			}
		};
		MidaLor.authenticationManager.connectTo("BigFish",callback);
	}
	
	@Override
	protected String getSceneName() {
		return "ConnectThirdParty";
	}
	
	protected void addOnTapListeners() {
		// Adds a "handleBack" entry with a null listener after the parent's, which here also
		// registers the same entry.
		super.addOnTapListeners();
		addOnTapListener("handleBack", null);
	}
	
	@Override
	public void onSceneViewCreated(ViewGroup sceneView) {
		super.onSceneViewCreated(sceneView);
	}
}

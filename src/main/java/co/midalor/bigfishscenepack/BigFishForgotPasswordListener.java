package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;

/**
 * Told when the forgot-password scene completes, with the e-mail address the user entered.
 */
public interface BigFishForgotPasswordListener {
	public void onSceneComplete(RaveCallbackResult result, RaveException exception, String emailAddress);
}

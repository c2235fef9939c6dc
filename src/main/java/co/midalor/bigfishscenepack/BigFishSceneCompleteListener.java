package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;

/**
 * Told when a scene of the pack completes: successful, canceled or failed (with its error), and what a sign-up
 * learned (may be null).
 */
public interface BigFishSceneCompleteListener {
	public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException exception);
}

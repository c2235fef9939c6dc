/*
 * Receives the parsed answer to a password reset request, or the timeout.
 */
package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;

public interface ForgotPasswordListener extends ResponseListener<ForgotPasswordResponse> {
}

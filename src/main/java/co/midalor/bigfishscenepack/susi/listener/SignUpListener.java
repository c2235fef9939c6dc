/*
 * Receives the parsed answer to a sign-up call, or the timeout.
 */
package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.SignUpResponse;

public interface SignUpListener extends ResponseListener<SignUpResponse> {
}

/*
 * Receives a call's parsed UsernameResponse, or the timeout when unreachable.
 */
package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.UsernameResponse;

public interface UsernameListener extends ResponseListener<UsernameResponse> {
}

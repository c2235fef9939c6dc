package co.midalor.bigfishscenepack.susi.listener;

import java.net.SocketTimeoutException;

/**
 * The answer of a sign-in service call, on the main thread: the parsed response (null when the call failed or
 * the answer could not be read), or the timeout when the service could not be reached.
 */
public interface ResponseListener<T> {
    void onResponse(T response, SocketTimeoutException exception);
}

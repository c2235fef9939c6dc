package co.midalor.sdk.login;

import co.midalor.sdk.RaveException;

/** Told of every change of the login state: a user logged in, logged out, or a login failed. */
public interface RaveLoginStatusListener {

	enum RaveLoginStatus {
		LOGGED_IN, LOGGED_OUT, ERROR
	}

	void onLoginStatusChanged(RaveLoginStatus status, RaveException exception);
}

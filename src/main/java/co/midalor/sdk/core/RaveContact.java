package co.midalor.sdk.core;

/** A friend of the current user, from the server or from a connect plugin's network. */
public interface RaveContact {
	RaveUser getUser();
}

/*
 * Static shortcut that registers a current-user observer with the users manager MidaLor holds.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;

/** Shortcuts to the users manager. */
public class RaveUsers {

	public static void addCurrentUserObserver(RaveUsersManager.RaveCurrentUserObserver observer) {
		MidaLor.usersManager.addCurrentUserObserver(observer);
	}
}

package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.Collection;

/** The current user: its data, changes pushed to the server, and who watches it. */
public interface RaveUsersManager {

	RaveUser getCurrent();

	/** Fetches the current user again from the server. */
	void updateCurrent(RaveCompletionListener listener);

	void pushUserChanges(RaveUserChanges changes, RaveCompletionListener listener);

	/** Asks the server whether an account with this e-mail exists and whether it has a password. */
	void checkThirdPartyAccountExists(String email, RaveAccountExistsListener listener);

	void addCurrentUserObserver(RaveCurrentUserObserver observer);

	void removeCurrentUserObserver(RaveCurrentUserObserver observer);

	interface RaveCurrentUserObserver {
		/** @param changedKeys the user's changed fields: raveId, isGuest, displayName, email, pictureURL ... */
		void userChanged(Collection<String> changedKeys);
	}

	interface RaveAccountExistsListener {
		void onComplete(boolean accountExists, boolean hasPassword, RaveException exception);
	}

	/** Changes to the current user; a field left null is not changed. */
	class RaveUserChanges {
		public String displayName;

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
	}
}

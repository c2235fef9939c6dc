package co.midalor.sdk.core;

/** How the user decides whether two accounts are merged. */
public interface RaveMergePolicy {

	/**
	 * An account being connected to the current user belongs to another user: the listener hears whether the two are
	 * merged (the current user takes the other's accounts) or the connect is given up.
	 */
	void makeUserMergeDecision(RaveUser otherUser, RaveMergeDecisionListener listener);

	interface RaveMergeDecisionListener {
		void mergeDecision(boolean merge);
	}
}

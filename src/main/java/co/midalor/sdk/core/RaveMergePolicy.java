package co.midalor.sdk.core;

/** How the user decides whether two accounts are merged. */
public interface RaveMergePolicy {

	interface RaveMergeDecisionListener {
		void mergeDecision(boolean merge);
	}
}

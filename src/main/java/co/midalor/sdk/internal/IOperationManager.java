package co.midalor.sdk.internal;

/** A manager whose operations report to one callback. */
public interface IOperationManager {

	int OP_POST_CONTACTS = 1;

	void setOperationCallback(IOperationCallback callback);

	interface IOperationCallback {
		void publishResult(int opCode, Object result);

		/** @param opCode the server's error code when it refused, else the operation's code */
		void error(int opCode, String errorString);
	}
}

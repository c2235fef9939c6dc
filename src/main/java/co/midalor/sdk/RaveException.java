package co.midalor.sdk;

import org.json.JSONObject;

/**
 * An error of the SDK: a message, the server's error code when the server refused a call (0 otherwise)
 * and the reasons it gave.
 */
public class RaveException extends Exception {

	private final int errorCode;
	private final String[] messages;
	private JSONObject data;

	public RaveException(String message) {
		this(0, message, null);
	}

	public RaveException(Throwable cause) {
		super(cause.getMessage(), cause);
		errorCode = 0;
		messages = null;
	}

	public RaveException(int errorCode, String message, String[] messages) {
		super(message);
		this.errorCode = errorCode;
		this.messages = messages;
	}

	public static RaveException exception(String message) {
		return new RaveException(message);
	}

	public static RaveException exception(int errorCode, String message) {
		return new RaveException(errorCode, message, null);
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** What else the server sent with its refusal (with a 442, the "user" the account belongs to), or null. */
	public JSONObject getData() {
		return data;
	}

	public RaveException withData(JSONObject data) {
		this.data = data;
		return this;
	}

	/** The reasons the server gave, else the message alone. */
	public String[] getMessages() {
		return messages != null && messages.length > 0 ? messages : new String[] { getMessage() };
	}
}

package co.midalor.sdk.ui.util;

/**
 * Null-safe comparisons.
 */
public final class RaveUtils {

	private RaveUtils() {
	}

	/** Whether both are null or equal. */
	public static boolean equals(Object first, Object second) {
		return first == null ? second == null : first.equals(second);
	}

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.isEmpty();
	}
}

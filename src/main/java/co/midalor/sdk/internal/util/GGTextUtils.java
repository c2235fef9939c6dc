package co.midalor.sdk.internal.util;

import co.midalor.util.logger.RaveLog;

/** Text helpers. */
public class GGTextUtils {

	private static final int LOG_CHUNK = 4000;

	/** Logs a long text (a server's answer) in pieces the log keeps whole. */
	public static void print(String tag, String label, String body) {
		if (body == null || body.length() <= LOG_CHUNK) {
			RaveLog.v(tag, label + ": " + body);
			return;
		}
		for (int start = 0, part = 1; start < body.length(); start += LOG_CHUNK, part++) {
			RaveLog.v(tag, label + " [" + part + "]: " + body.substring(start, Math.min(body.length(), start + LOG_CHUNK)));
		}
	}
}

package co.midalor.util.logger;

import android.util.Log;

import co.midalor.sdk.RaveSettings;

/**
 * The sign-in SDK's log: android.util.Log under the caller's tag, from the level named by the
 * RaveSettings.General.LogLevel setting up (Verbose, Debug, Info, Warn, Error or None; all when unset).
 */
public class RaveLog {

	private static final String[] LEVELS = { "Verbose", "Debug", "Info", "Warn", "Error", "None" };

	private static boolean enabled(int priority) {
		String level = RaveSettings.get(RaveSettings.General.LogLevel);
		for (int i = 0; i < LEVELS.length; i++) {
			if (LEVELS[i].equalsIgnoreCase(level)) {
				return priority >= Log.VERBOSE + i;
			}
		}
		return true;
	}

	public static void v(String tag, String msg) {
		if (enabled(Log.VERBOSE)) Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (enabled(Log.DEBUG)) Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (enabled(Log.INFO)) Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (enabled(Log.WARN)) Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable t) {
		if (enabled(Log.WARN)) Log.w(tag, String.valueOf(msg), t);
	}

	public static void e(String tag, String msg) {
		if (enabled(Log.ERROR)) Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable t) {
		if (enabled(Log.ERROR)) Log.e(tag, String.valueOf(msg), t);
	}
}

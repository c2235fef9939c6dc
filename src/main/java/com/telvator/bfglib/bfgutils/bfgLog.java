package com.telvator.bfglib.bfgutils;

import android.util.Log;

/**
 * The SDK's log: each level writes to android.util.Log under the caller's tag.
 * debug is the SDK's long name for d.
 */
public class bfgLog
{
	public static void v(String tag, String msg)
	{
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr)
	{
		Log.d(tag, msg, tr);
	}

	public static void debug(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void debug(String tag, String msg, Throwable tr)
	{
		Log.d(tag, msg, tr);
	}

	public static void i(String tag, String msg)
	{
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg)
	{
		Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr)
	{
		Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr)
	{
		Log.e(tag, msg, tr);
	}

	public static void wtf(String tag, String msg)
	{
		Log.wtf(tag, msg);
	}
}

/*
 * Static pass-throughs to android.util.Log for verbose, debug, info and error, so the project's
 * log calls go through one class; it has no warning level.
 */
package uk.co.rentanix.util;

import android.util.Log;

/**
 * The project's logger. Each level hands on to android.util.Log at the same level.
 */
public class CLlog
{
	public static void v(String tag, String msg)
	{
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg)
	{
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, msg);
	}
}

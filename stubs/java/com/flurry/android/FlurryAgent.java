// Stand-in for the Flurry analytics SDK, whose service is shut down. It keeps the count of open
// sessions and logs each start and end.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static int openSessions = 0;

	public static synchronized void onStartSession(Context context) {
		// Only counted and logged; no session data leaves the device.
		openSessions++;
		Log.i(TAG, "onStartSession, open sessions " + openSessions);
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0)
			openSessions--;
		Log.i(TAG, "onEndSession, open sessions " + openSessions);
	}
}

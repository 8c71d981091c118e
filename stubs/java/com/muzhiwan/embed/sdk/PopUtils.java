// Stand-in for the app store SDK's floating window (no store SDK is served to build against).
// It logs each call.
package com.muzhiwan.embed.sdk;

import android.app.Activity;
import android.util.Log;

public class PopUtils {
	private static final String TAG = "PopUtils";

	public static void showWindow(Activity activity) {
		Log.i(TAG, "showWindow " + activity.getClass().getSimpleName());
	}

	public static void hideWindow(Activity activity) {
		Log.i(TAG, "hideWindow " + activity.getClass().getSimpleName());
	}
}

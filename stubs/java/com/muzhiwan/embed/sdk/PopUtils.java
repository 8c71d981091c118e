// Stand-in for the app store SDK's floating window (no store SDK is served to build against).
// It records which activities it shows for, and logs each call.
package com.muzhiwan.embed.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class PopUtils {
	private static final String TAG = "PopUtils";
	private static final Set<Activity> showing = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

	public static void showWindow(Activity activity) {
		showing.add(activity);
		Log.i(TAG, "showWindow " + activity.getClass().getSimpleName());
	}

	public static void hideWindow(Activity activity) {
		showing.remove(activity);
		Log.i(TAG, "hideWindow " + activity.getClass().getSimpleName());
	}
}

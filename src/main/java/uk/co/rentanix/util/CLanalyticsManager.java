/*
 * Opens a Flurry session when the main activity starts and ends it when the activity stops, gated
 * by a flag fixed at construction, so a build with analytics off never calls Flurry.
 */
package uk.co.rentanix.util;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

/**
 * Opens an analytics session while the main activity is started, and only when the build enables
 * analytics.
 */
public class CLanalyticsManager
{
	private static final String TAG = "analyticsManager";

	private Activity mActivity;
	private boolean mFlurryEnabled;

	public CLanalyticsManager(Activity activity, boolean flurryEnabled)
	{
		mActivity = activity;
		mFlurryEnabled = flurryEnabled;
		CLlog.d(TAG, "[java] CLanalyticsManager flurryEnabled " + flurryEnabled);
	}

	public void onMainActivityStart()
	{
		// The caller must pair each start with a stop; when the flag is off, both calls do
		// nothing.
		if (mFlurryEnabled)
			FlurryAgent.onStartSession(mActivity);
	}

	public void onMainActivityStop()
	{
		if (mFlurryEnabled)
			FlurryAgent.onEndSession(mActivity);
	}
}

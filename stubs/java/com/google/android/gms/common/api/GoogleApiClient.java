// Stand-in for Google Play services' API client: a signed-in flag, and a log of what the game sent
// (achievement unlocks and steps, leaderboard scores).
package com.google.android.gms.common.api;

import android.util.Log;

public class GoogleApiClient {
	private static final String TAG = "GoogleApiClient";
	private boolean connected = false;

	public boolean isConnected() {
		return connected;
	}

	/**
	 * The library instead connects with connect() and reports it through callbacks.
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
		Log.i(TAG, connected ? "connected" : "disconnected");
	}

	public void setAchievementSteps(String id, int steps) {
		Log.i(TAG, "achievement " + id + " steps " + steps);
	}

	public void submitScore(String id, long score) {
		Log.i(TAG, "leaderboard " + id + " score " + score);
	}
}

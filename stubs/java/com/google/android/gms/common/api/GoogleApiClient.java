// Stand-in for Google Play services' API client: a signed-in flag and what the game sent
// (achievement unlocks and steps, leaderboard scores), kept here and logged.
package com.google.android.gms.common.api;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
	private static final String TAG = "GoogleApiClient";
	private boolean connected = false;
	private final Map<String, Integer> achievementSteps = new HashMap<String, Integer>();
	private final Map<String, Long> scores = new HashMap<String, Long>();

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
		Log.i(TAG, connected ? "connected" : "disconnected");
	}

	public void setAchievementSteps(String id, int steps) {
		achievementSteps.put(id, steps);
		Log.i(TAG, "achievement " + id + " steps " + steps);
	}

	public void submitScore(String id, long score) {
		scores.put(id, score);
		Log.i(TAG, "leaderboard " + id + " score " + score);
	}
}

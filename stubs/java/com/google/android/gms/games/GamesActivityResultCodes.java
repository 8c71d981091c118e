// Stand-in for Google Play Games' activity result codes.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
	// Sent back by the achievements and leaderboards screens when the player signed out there.
	public static final int RESULT_RECONNECT_REQUIRED = 10001;
}

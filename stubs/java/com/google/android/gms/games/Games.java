// Stand-in for Google Play Games' achievements and leaderboards: what the game sends goes to the
// client, which logs it, and the screens are plain view intents.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
	public static final AchievementsApi Achievements = new AchievementsApi();
	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();

	public static final class AchievementsApi {
		// An unlocked achievement is logged with steps -1.
		public void unlock(GoogleApiClient client, String id) {
			// There is no check that the client is connected; the library throws
			// IllegalStateException when it is not.
			client.setAchievementSteps(id, -1);
		}

		public void setSteps(GoogleApiClient client, String id, int steps) {
			client.setAchievementSteps(id, steps);
		}

		public Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}
	}

	public static final class LeaderboardsApi {
		public void submitScore(GoogleApiClient client, String id, long score) {
			client.submitScore(id, score);
		}

		public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}
	}
}

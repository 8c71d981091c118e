/*
 * Tests Google Play Games support through libActivity's static calls: sign-in at launch,
 * achievement steps and leaderboard scores, the achievements and leaderboards screens, and a
 * sign-out remembered in the activity's preferences across launches. Calls made to the games
 * client are read back from the GoogleApiClient log tag.
 */
package uk.co.rentanix.snowman2014.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.google.android.gms.games.GamesActivityResultCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest
{
	/**
	 * The log shows this id as achievement_first_snowman, with the CL prefix dropped and the rest
	 * lowercased; an id with no matching string resource fails.
	 */
	private static final String ACHIEVEMENT = "CLACHIEVEMENT_FIRST_SNOWMAN";
	private static final String LEADERBOARD = "CLLEADERBOARD_HIGH_SCORE";

	private static boolean signedOutRemembered(libActivity activity)
	{
		// Reads the activity's private preferences; an absent key counts as not signed out.
		return activity.getPreferences(Context.MODE_PRIVATE).getBoolean("GPGS_DID_SIGN_OUT", false);
	}

	@Test
	public void signedInAtStartTheGameSetsAchievementsScoresAndShowsTheirScreens()
	{
		libActivity activity = Launch.app().get();
		assertTrue(Launch.engine().contains("nativeSetGoogleGameServicesAvailable(1)"));
		assertTrue(libActivity.setAchievementSteps(ACHIEVEMENT, 3, 10));
		// Reaching the total, 1 of 1, is logged with steps -1 rather than a step count.
		assertTrue(libActivity.setAchievementSteps(ACHIEVEMENT, 1, 1));
		assertTrue(libActivity.submitScoreToLeaderboard(LEADERBOARD, 1200));
		// subList skips the first client message, which the launch logged.
		assertEquals("[achievement achievement_first_snowman steps 3, achievement achievement_first_snowman steps -1, "
				+ "leaderboard leaderboard_high_score score 1200]", Launch.messages("GoogleApiClient").subList(1, 4).toString());

		libActivity.showAchievements();
		ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.intent.getAction());
		// Both screens are started for a result with request code 1.
		assertEquals(1, shown.requestCode);
		libActivity.showLeaderboards();
		shown = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shown.intent.getAction());
		assertEquals(1, shown.requestCode);
	}

	@Test
	public void anIdWithoutAStringResourceGivesFalse()
	{
		Launch.app();
		assertFalse(libActivity.setAchievementSteps("CLACHIEVEMENT_UNKNOWN", 1, 1));
		assertFalse(libActivity.submitScoreToLeaderboard("CLLEADERBOARD_UNKNOWN", 5));
	}

	@Test
	public void signOutIsRememberedAcrossLaunchesUntilSignIn()
	{
		libActivity activity = Launch.app().get();
		// Signing out stores the flag, tells the engine services are unavailable, and makes later
		// calls return false.
		libActivity.ggsSignOut();
		assertTrue(signedOutRemembered(activity));
		assertEquals("nativeSetGoogleGameServicesAvailable(0)", Launch.engine().get(Launch.engine().size() - 1));
		assertFalse(libActivity.setAchievementSteps(ACHIEVEMENT, 1, 1));

		// A new launch keeps the player signed out; signing in clears the flag and calls succeed
		// again.
		activity = Launch.app().get();
		assertFalse(libActivity.submitScoreToLeaderboard(LEADERBOARD, 5));
		libActivity.ggsSignIn();
		assertFalse(signedOutRemembered(activity));
		assertTrue(libActivity.submitScoreToLeaderboard(LEADERBOARD, 5));

		// Once the flag is cleared, the next launch signs in by itself.
		Launch.app();
		assertTrue(libActivity.submitScoreToLeaderboard(LEADERBOARD, 6));
	}

	@Test
	public void signOutInTheAchievementsScreenIsCaughtAndRemembered()
	{
		libActivity activity = Launch.app().get();
		libActivity.showAchievements();
		// RECONNECT_REQUIRED from the achievements screen is treated as a sign-out and remembered.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		assertTrue(signedOutRemembered(activity));
		assertFalse(libActivity.submitScoreToLeaderboard(LEADERBOARD, 5));

		Launch.app();
		assertFalse(libActivity.submitScoreToLeaderboard(LEADERBOARD, 5));
	}
}

/*
 * Tests libActivity from launch to destroy: the launcher's intent, window setup and view order,
 * the timer that applies the dimmed system UI, back and menu handling, store queries, work run on
 * the GL thread, and analytics sessions. The engine's answers are set with snowman2014.* system
 * properties, which tearDown clears after every test. Assertions read the engine calls and other
 * components' messages from the log.
 */
package uk.co.rentanix.snowman2014.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyvolix.rentanix.snowman2014.Snowman2014;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@After
	public void tearDown()
	{
		Launch.defaultEngine();
	}

	@Test
	public void launcherStartsTheGameWhichComesUpWithItsGLView()
	{
		Snowman2014 launcher = Robolectric.buildActivity(Snowman2014.class).setup().get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(libActivity.class.getName(), started.getComponent().getClassName());
		// The launcher adds only FLAG_ACTIVITY_NEW_TASK and passes an empty flags extra.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
		assertEquals("", started.getStringExtra("SNOWMAN2014_ANDROID_FLAGS"));

		// A flags value put in the intent reaches the engine unchanged through nativePassFlags.
		started.putExtra("SNOWMAN2014_ANDROID_FLAGS", "-debug");
		libActivity activity = Robolectric.buildActivity(libActivity.class, started).setup().windowFocusChanged(true).get();
		assertTrue(Launch.engine().contains("nativePassFlags(-debug)"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		// The fullscreen bit is tested by itself because other window flags may also be set.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The GL view is child 0 and the overlay layout child 1, so the overlay draws on top.
		assertSame(libActivity.GLView_, content.getChildAt(0));
		assertSame(libActivity.matchParentLayout_, content.getChildAt(1));
		// The overlay spans the full width, so views placed on it can be positioned across the
		// screen.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, libActivity.matchParentLayout_.getLayoutParams().width);
	}

	@Test
	public void timerAppliesTheDimmedUIAndStopsOnPauseAndDestroyTellsTheEngine()
	{
		ActivityController<libActivity> app = Launch.app();
		libActivity.systemUILowProfile(true);
		// The request is not applied at once; it waits for the timer.
		assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, libActivity.GLView_.getSystemUiVisibility());
		// Within 500 ms of main-looper time the timer has run and applied low profile, and
		// timePassed_ shows it ticked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, libActivity.GLView_.getSystemUiVisibility());
		assertTrue(app.get().timePassed_ > 0);

		app.pause();
		// The PopUtils tag logs window shows and hides in order; pausing hides libActivity's
		// window.
		assertEquals("[showWindow Snowman2014, showWindow libActivity, hideWindow libActivity]", Launch.messages("PopUtils").toString());
		libActivity.systemUILowProfile(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// While paused, the undim request stays unapplied even after two seconds, so the timer
		// stops on pause.
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, libActivity.GLView_.getSystemUiVisibility());

		app.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Resuming restarts the timer, and the pending request is applied within 500 ms.
		assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, libActivity.GLView_.getSystemUiVisibility());
		app.pause().stop().destroy();
		// Taking the activity through destroy tells the engine nativeDone.
		assertTrue(Launch.engine().contains("nativeDone()"));
	}

	@Test
	public void backFinishesOnlyWhenTheEngineDoesNotHandleIt()
	{
		libActivity activity = Launch.app().get();
		// The property sets the engine's answer to back: when it handles back, the activity does
		// not finish.
		System.setProperty("snowman2014.handleBack", "true");
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		System.setProperty("snowman2014.handleBack", "false");
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuIsShownOnlyWhenTheEngineDoesNotHandleIt()
	{
		libActivity activity = Launch.app().get();
		// A null menu is passed because only the return value is checked.
		assertTrue(activity.onCreateOptionsMenu(null));
		System.setProperty("snowman2014.handleMenu", "true");
		assertFalse(activity.onCreateOptionsMenu(null));
		// The log records each engine call with its return value after the arrow.
		assertEquals("nativeHandleMenu() -> 1", Launch.engine().get(Launch.engine().size() - 1));
	}

	@Test
	public void storeQueriesAnswerFromTheEngine()
	{
		Launch.app();
		// With no property set, the store is GOOGLE and purchases are not supported.
		assertEquals("GOOGLE", libActivity.getStoreName());
		assertFalse(libActivity.purchaseIsSupported());
	}

	@Test
	public void runOnRenderThreadRunsOnTheGLThread() throws InterruptedException
	{
		libActivity activity = Launch.app().get();
		// One-element array so the anonymous Runnable can pass the thread name back.
		final String[] thread = new String[1];
		final CountDownLatch ran = new CountDownLatch(1);
		activity.runOnRenderThread(new Runnable() {
			@Override
			public void run()
			{
				thread[0] = Thread.currentThread().getName();
				ran.countDown();
			}
		});
		// Waits up to five seconds for the render thread to run the task.
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		// GLSurfaceView names its render thread starting with GLThread, which proves the task ran
		// there and not on the test thread.
		assertTrue(thread[0].startsWith("GLThread"));
		assertNotEquals(Thread.currentThread().getName(), thread[0]);
	}

	@Test
	public void analyticsSessionIsOpenWhileStartedWhenEnabled()
	{
		// Set before the launch, because the analytics flag is passed in when the manager is
		// built.
		System.setProperty("snowman2014.analytics", "true");
		ActivityController<libActivity> app = Launch.app();
		assertEquals("onStartSession, open sessions 1", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
		app.pause().stop();
		// Stopping the activity ends the session that starting it opened.
		assertEquals("onEndSession, open sessions 0", ShadowLog.getLogsForTag("FlurryAgent").get(1).msg);
	}
}

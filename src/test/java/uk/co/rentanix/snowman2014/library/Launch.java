/*
 * Launches the app through its launcher activity, as a device would, and reads back what the
 * engine and other components wrote to Robolectric's captured log. Tests steer the engine's
 * answers with snowman2014.* system properties; defaultEngine clears them all. engineReceives
 * polls for calls made from another thread.
 */
package uk.co.rentanix.snowman2014.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyvolix.rentanix.snowman2014.Snowman2014;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches the app as the device would: the launcher, then libActivity from the intent the
 * launcher started, with window focus.
 */
class Launch
{
	static ActivityController<libActivity> app()
	{
		// setup takes the launcher through create, start and resume; while doing so it starts
		// libActivity, and that intent is captured here.
		Snowman2014 launcher = Robolectric.buildActivity(Snowman2014.class).setup().get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		// libActivity is built from the captured intent so it sees the launcher's extras, and it
		// gets window focus after resume.
		return Robolectric.buildActivity(libActivity.class, started).setup().windowFocusChanged(true);
	}

	/** Gives the engine stand-in its build-time answers back. */
	static void defaultEngine()
	{
		// stringPropertyNames returns a separate set, so clearing properties inside the loop does
		// not disturb it.
		for (String name : System.getProperties().stringPropertyNames())
			if (name.startsWith("snowman2014."))
				System.clearProperty(name);
	}

	/** What the engine stand-in received, in order. */
	static List<String> engine()
	{
		return messages("engine");
	}

	static List<String> messages(String tag)
	{
		List<String> messages = new ArrayList<String>();
		// Messages come back in the order they were logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/** Waits, bounded, for a call that another thread makes. */
	static boolean engineReceives(String call) throws InterruptedException
	{
		// Up to 100 polls 50 ms apart, about five seconds; the final check gives the result either
		// way.
		for (int i = 0; i < 100 && !engine().contains(call); i++)
			Thread.sleep(50);
		return engine().contains(call);
	}
}

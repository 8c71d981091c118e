package uk.co.rentanix.snowman2014.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyvolix.rentanix.snowman2014.Snowman2014;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void launcherStartsTheGameWhichComesUpWithItsGLView()
	{
		Snowman2014 launcher = Robolectric.buildActivity(Snowman2014.class).setup().get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(libActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
		assertEquals("", started.getStringExtra("SNOWMAN2014_ANDROID_FLAGS"));

		libActivity activity = Robolectric.buildActivity(libActivity.class, started).setup().windowFocusChanged(true).get();
		assertTrue(Launch.engine().contains("nativePassFlags()"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(libActivity.GLView_, content.getChildAt(0));
		assertSame(libActivity.matchParentLayout_, content.getChildAt(1));
	}
}

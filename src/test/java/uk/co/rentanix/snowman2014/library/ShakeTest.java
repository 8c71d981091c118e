/*
 * Tests libActivity's accelerometer handling: each reading is sent to the engine with y negated,
 * and a run of strong readings in alternating directions counts as one shake. Readings go through
 * Robolectric's sensor-manager shadow to the listener the activity registered at launch. A gap of
 * over half a second starts the count again.
 */
package uk.co.rentanix.snowman2014.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest
{
	private ActivityController<libActivity> app;
	private ShadowSensorManager sensors;

	@Before
	public void setUp()
	{
		app = Launch.app();
		sensors = shadowOf((SensorManager) app.get().getSystemService(Context.SENSOR_SERVICE));
	}

	/** One accelerometer reading; the sensor drops readings within the same millisecond. */
	private void reading(float x, float y, float z) throws InterruptedException
	{
		// Sleeping 2 ms rather than 1 leaves a margin, so each reading lands in a later
		// millisecond.
		Thread.sleep(2);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {x, y, z}).build());
	}

	private void strongMovements(int count) throws InterruptedException
	{
		// Even steps read +20 on x and odd steps -20, so every reading reverses direction.
		for (int i = 0; i < count; i++)
			reading(i % 2 == 0 ? 20 : -20, 0, 0);
	}

	private int shakes()
	{
		return Collections.frequency(Launch.engine(), "nativeHandleShake()");
	}

	@Test
	public void readingsReachTheEngineWithYNegatedAndSixStrongMovementsShakeOnce() throws InterruptedException
	{
		reading(1, 2, 3);
		// Values reach the engine with two decimals, and y changes sign.
		assertTrue(Launch.engine().contains("nativeHandleAccelerometerUpdate(1.00, -2.00, 3.00)"));
		strongMovements(5);
		assertEquals(0, shakes());
		strongMovements(1);
		// Five strong movements give no shake and the sixth gives one, so six make a shake.
		assertEquals(1, shakes());

		app.pause();
		// Pausing unregisters the listener.
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void aPauseOfOverHalfASecondStartsTheCountAgain() throws InterruptedException
	{
		strongMovements(3);
		// A 600 ms gap, just over half a second, throws away the three movements before it.
		Thread.sleep(600);
		reading(0, 0, 0);
		strongMovements(3);
		assertEquals(0, shakes());
		strongMovements(3);
		// Only the six after the gap count, so the shake comes at the sixth of those.
		assertEquals(1, shakes());
	}
}

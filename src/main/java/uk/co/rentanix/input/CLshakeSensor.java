/*
 * Listens to the accelerometer, sends each raw sample to native code with Y negated, and detects
 * shakes. A low-pass filter tracks gravity, and what remains is treated as movement. When more
 * than five strong samples arrive without a quiet gap of more than 500 ms, nativeHandleShake
 * fires. The constructor stores the activity in a static field that registerListener reads, and
 * unregisterListener only acts once registerListener has fetched a manager.
 */
package uk.co.rentanix.input;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import uk.co.rentanix.snowman2014.library.libActivity;

public class CLshakeSensor {
	private static final String TAG = "rentanix";
	
	// controls whether shake sensor is active
	private static boolean SHAKE_SENSOR_ENABLED = true;
	
	private static libActivity mMainActivity = null;
	private SensorManager mSensorManager;
	
	/**
	 * With 0, the next sample time equals the current time. Because the check is strictly
	 * less-than, events in the same millisecond as the last one processed are skipped.
	 */
	private final int kAccelerometerSampleIntervalTime = 0; 		// no limit
	private int numMovements = 0;
	private long lastMovementTime = 0;
	private long nextSensorSampleTime = System.currentTimeMillis();
	private float[] gravity = {0, 0, 0};
	/**
	 * Static, so it is shared by every instance, while gravity belongs to each instance.
	 */
	static float[] movement = {0, 0, 0};
	
	// event handlers
	private final SensorEventListener mSensorEventListener = new SensorEventListener() {
		/**
		 * (non-Javadoc)
		 * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
		 * Called when sensor values have changed.
		 */
		@Override
		public void onSensorChanged(SensorEvent se) {
			if (SHAKE_SENSOR_ENABLED) {
				// for send accelerometer data only in a specific interval time
				long curTime = System.currentTimeMillis();
				if (nextSensorSampleTime < curTime) {
					// low-pass filter to isolate gravity
					final float alpha = 0.8f;
					gravity[0] = alpha * gravity[0] + (1 - alpha) * se.values[0];
					gravity[1] = alpha * gravity[1] + (1 - alpha) * se.values[1];
					gravity[2] = alpha * gravity[2] + (1 - alpha) * se.values[2];
					
					movement[0] = 0;
					movement[1] = 0;
					movement[2] = 0;
					
					movement[0] = se.values[0] - gravity[0];
					movement[1] = se.values[1] - gravity[1];
					movement[2] = se.values[2] - gravity[2];
					
					// Native code gets the unfiltered values, not the movement.
					nativeHandleAccelerometerUpdate(se.values[0], se.values[1] * -1, se.values[2]);
					
					// This is the squared length, so the threshold of 20 matches a movement length
					// of about 4.47.
					float magnitude = (movement[0] * movement[0] +
									   movement[1] * movement[1] +
									   movement[2] * movement[2]);
					if (magnitude > 20.0f)
					{
						numMovements++;
						lastMovementTime = curTime;
					}
					else
					{
						// The count resets only after more than 500 ms with no strong sample.
						if (lastMovementTime + 500 < curTime) numMovements = 0;
					}
					
					// The sixth strong sample in a run triggers the shake, then the count and
					// timer restart.
					if (numMovements > 5)
					{
						numMovements  = 0;
						lastMovementTime = curTime;
						nativeHandleShake();
					}
					
					nextSensorSampleTime = kAccelerometerSampleIntervalTime + curTime;
				}
			}
		}
		
		/**
		 * (non-Javadoc)
		 * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
		 * Called when the accuracy of the registered sensor has changed. 
		 */
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	};

	/**
	 * Main Activity
	 * @param mainActivity
	 */
	public CLshakeSensor(libActivity mainActivity) {
		mMainActivity = mainActivity;
	}
	
	public void registerListener() {
		if (SHAKE_SENSOR_ENABLED) {
			mSensorManager = (SensorManager) mMainActivity.getSystemService(Context.SENSOR_SERVICE);
			// Registration is skipped if no sensor service is returned.
			if (mSensorManager != null) {
				mSensorManager.registerListener(mSensorEventListener,
						 mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						 SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}
	
	public void unregisterListener() {
		if (SHAKE_SENSOR_ENABLED) {
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(mSensorEventListener);
			}
		}
	}
	
	/**
	 * Native method for setting shake values
	 */
	private static native void nativeHandleAccelerometerUpdate(float accelX, float accelY, float accelZ);
	private static native void nativeHandleShake();
}

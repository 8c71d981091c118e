/*
 * Static getters returning android.os.Build's manufacturer, model and OS release strings for the
 * running device.
 */
package uk.co.rentanix.util;

import android.os.Build;

/**
 * Facts about the device the game runs on.
 */
public class CLutil
{
	public static String getDeviceManufacturerName()
	{
		return Build.MANUFACTURER;
	}

	public static String getDeviceModelName()
	{
		return Build.MODEL;
	}

	public static String getOSversion()
	{
		return Build.VERSION.RELEASE;
	}
}

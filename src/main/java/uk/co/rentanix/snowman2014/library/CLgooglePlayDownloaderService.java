/*
 * Hands the downloader library the licence key held statically on libActivity; all downloading and
 * licence checking is inherited from DownloaderService.
 */
package uk.co.rentanix.snowman2014.library;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloads the game's APK expansion files. Its licence check uses the app's public key.
 */
public class CLgooglePlayDownloaderService extends DownloaderService
{
	@Override
	public String getPublicKey()
	{
		return libActivity.GooglePlayPublicLicenseKey;
	}
}

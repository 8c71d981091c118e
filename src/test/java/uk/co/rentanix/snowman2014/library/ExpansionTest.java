/*
 * Tests the expansion-file path that libActivity takes at launch, in three cases: external storage
 * unmounted, the main expansion file already present, and the file absent so a download starts.
 * The system property set in setUp selects the expansion-file behaviour, and tearDown clears every
 * such property so later tests see the default. Tests write a real zip into Robolectric's external
 * storage, launch the app and check the engine calls that were logged. The last test calls
 * onDownloadStateChanged directly to map each failure state to the argument of
 * nativeExpansionFileDownloadDidFail.
 */
package uk.co.rentanix.snowman2014.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import uk.co.rentanix.io.CLfileManager;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest
{
	private static final String PACKAGE = "com.cyvolix.rentanix.snowman2014";

	@Before
	public void setUp()
	{
		System.setProperty("snowman2014.expansionFiles", "true");
		// Mounted by default so the obb directory can be written before launch; one test overrides
		// it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown()
	{
		Launch.defaultEngine();
	}

	/** The main expansion file for versionCode 1, its entries stored uncompressed. */
	private static void writeExpansionFile(String... namesAndContents) throws Exception
	{
		// Follows the platform's obb layout, Android/obb/package/main.versionCode.package.obb,
		// with versionCode 1.
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PACKAGE + "/main.1." + PACKAGE + ".obb");
		// The zip stream does not create folders, so the package's obb directory is made first.
		obb.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb)))
		{
			// Arguments come as name, content pairs; an odd count would read past the end at i +
			// 1.
			for (int i = 0; i < namesAndContents.length; i += 2)
			{
				byte[] data = namesAndContents[i + 1].getBytes();
				// Tests ask for the bare names, so the reading side must look under this
				// expansion_files_main/ folder.
				ZipEntry entry = new ZipEntry("expansion_files_main/" + namesAndContents[i]);
				CRC32 crc = new CRC32();
				crc.update(data);
				// A STORED entry needs its size and CRC set before putNextEntry, or
				// ZipOutputStream throws a ZipException.
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(data);
			}
		}
	}

	@Test
	public void unmountedStorageTellsTheEngineStorageIsUnavailable()
	{
		// Overrides the mounted state from setUp before the launch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Launch.app();
		assertTrue(Launch.engine().contains("nativeSetSharedStorageUnavailable()"));
		// With storage unavailable, no download is attempted.
		assertFalse(Launch.engine().contains("nativeSetExpansionFilesDownloading()"));
	}

	@Test
	public void aPresentExpansionFileNeedsNoDownloadAndServesAssetsAndMusic() throws Exception
	{
		writeExpansionFile("level.dat", "snow!", "theme.ogg", "OggS music");
		Launch.app();
		assertTrue(Launch.engine().contains("nativeSetExpansionFilesAvailable()"));
		assertFalse(Launch.engine().contains("nativeSetExpansionFilesDownloading()"));

		// "snow!" is five bytes, so five proves the size comes from the zip entry.
		assertEquals(5, CLfileManager.sizeAsset("level.dat"));
		assertTrue(CLfileManager.readAsset("level.dat"));
		// The read passes the entry's bytes and byte count to nativeIFStream.
		assertTrue(Launch.engine().contains("nativeIFStream(736e6f7721, 5)"));
		// data.txt is not in the zip, yet it is still found: the expansion file adds to the APK
		// assets rather than replacing them.
		assertEquals(5, CLfileManager.sizeAsset("data.txt"));
		assertEquals(-1, CLfileManager.sizeAsset("missing.dat"));
		// Only this test plays audio, so only it needs the media info; the entry's bytes are never
		// decoded.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		// The music track is opened from the zip as well.
		assertTrue(libActivity.musicPlay("theme.ogg", true));
	}

	@Test
	public void storageUnmountedDuringAReadSendsTheEngineBackToTheMainMenu() throws Exception
	{
		writeExpansionFile("level.dat", "snow!");
		Launch.app();
		// Storage goes away after the launch and before the read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(CLfileManager.readAsset("level.dat"));
		// A read that fails because storage vanished sends the engine back to the main menu.
		assertTrue(Launch.engine().contains("nativeForceReturnToMainMenu()"));
	}

	@Test
	public void anAbsentExpansionFileIsDownloadedAndTheRefusedLicenceReported()
	{
		// No zip was written, so the launch starts a download; the licence check is refused here,
		// which is reported as a failure with 0 and no completion.
		Launch.app();
		assertTrue(Launch.engine().contains("nativeSetExpansionFilesDownloading()"));
		assertTrue(Launch.engine().contains("nativeExpansionFileDownloadDidFail(0)"));
		assertFalse(Launch.engine().contains("nativeExpansionFileDownloadDidComplete()"));
	}

	@Test
	public void failedDownloadStatesTellTheEngineAndOnlyState20IsALicensingConnectionError()
	{
		// The activity is kept so its downloader-client callback can be called directly.
		libActivity activity = Launch.app().get();
		int[] failures = {IDownloaderClient.STATE_FAILED_FETCHING_URL, IDownloaderClient.STATE_FAILED,
				IDownloaderClient.STATE_FAILED_UNLICENSED, IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION,
				IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, IDownloaderClient.STATE_FAILED_CANCELED};
		for (int state : failures)
		{
			// The log is cleared on each pass, so the engine list holds exactly the call made for
			// one state.
			ShadowLog.clear();
			activity.onDownloadStateChanged(state);
			// Each of these six failure and paused states reports the failure with argument 0.
			assertEquals("[nativeExpansionFileDownloadDidFail(0)]", Launch.engine().toString());
		}
		ShadowLog.clear();
		// DOWNLOADING sends the engine nothing: after both calls the list holds only the call made
		// for state 20.
		activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		// The raw state 20 is the only one here that reports 1.
		activity.onDownloadStateChanged(20);
		assertEquals("[nativeExpansionFileDownloadDidFail(1)]", Launch.engine().toString());
	}
}

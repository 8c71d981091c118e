/*
 * Tests CLfileManager's static entry points after a launch: sizing and reading APK assets,
 * decoding PNG textures for the engine, saving and managing player files in the app's files
 * directory, and downloading a URL to a file. Results are checked through return values, through
 * the files on disk and through the engine calls that were logged. The texture test reads a
 * private field by reflection to see when a decoded bitmap is kept for reuse.
 */
package uk.co.rentanix.snowman2014.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import uk.co.rentanix.io.CLfileManager;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest
{
	private libActivity activity;

	@Before
	public void setUp()
	{
		// The activity is kept for its files directory, its assets and the file-manager instance
		// whose field the texture test reads.
		activity = Launch.app().get();
	}

	@Test
	public void engineDataIsSizedAndReadFromTheAssets()
	{
		assertEquals(5, CLfileManager.sizeAsset("data.txt"));
		assertTrue(CLfileManager.readAsset("data.txt"));
		// A read passes the asset's bytes and byte count to nativeIFStream.
		assertTrue(Launch.engine().contains("nativeIFStream(68656c6c6f, 5)"));
		// A missing asset gives -1 for size and false for a read.
		assertEquals(-1, CLfileManager.sizeAsset("missing.txt"));
		assertFalse(CLfileManager.readAsset("missing.txt"));
	}

	@Test
	public void texturesAreDecodedForTheEngineAndOnlyLargeMapsReuseABitmap() throws Exception
	{
		// opts is private, so reflection reads the BitmapFactory.Options the manager decodes with;
		// the same object is checked after each decode.
		Field opts = CLfileManager.class.getDeclaredField("opts");
		opts.setAccessible(true);
		BitmapFactory.Options options = (BitmapFactory.Options) opts.get(activity.getFileManager());

		assertTrue(CLfileManager.readTexture("map_small.png", 2));
		// The call carries width, height and the caller's id (2 here) before a trailing 0;
		// map_small.png is 2 by 2.
		assertTrue(Launch.engine().contains("nativeTextureData(bitmap, 2, 2, 2, 0)"));
		// After the small map, no bitmap is set for reuse.
		assertNull(options.inBitmap);
		assertTrue(CLfileManager.readTexture("map_level1.png", 3));
		assertTrue(Launch.engine().contains("nativeTextureData(bitmap, 4, 4, 3, 0)"));
		// After map_level1.png, a 4 by 4 map, inBitmap is set, so later decodes can draw into it.
		assertNotNull(options.inBitmap);
		assertFalse(CLfileManager.readTexture("missing.png", 4));

		try (InputStream png = activity.getAssets().open("map_small.png"))
		{
			// Raw PNG bytes already in memory take the same route to nativeTextureData as a named
			// asset, here with id 5.
			assertTrue(CLfileManager.convertLoadedTextureToPixels(png.readAllBytes(), 5));
		}
		assertTrue(Launch.engine().contains("nativeTextureData(bitmap, 2, 2, 5, 0)"));
	}

	@Test
	public void aLargerTextureGrowsTheLoadBuffer()
	{
		assertTrue(CLfileManager.readTexture("map_small.png", 1));
		// The second texture needs more room than the buffer made for the first one, so the buffer
		// is allocated again; the texture is 160 by 160.
		assertTrue(CLfileManager.readTexture("big_texture.png", 2));
		assertTrue(Launch.engine().contains("nativeTextureData(bitmap, 160, 160, 2, 0)"));
		// Exactly two allocations are logged, one per load, so a buffer that is big enough is not
		// reallocated.
		assertEquals(2, Launch.messages("rentanix").stream().filter(m -> m.contains("About to alloc")).count());
		// The message for the second allocation names the buffer's new size.
		assertTrue(Launch.messages("rentanix").contains("[java] CLfileManager._readTexture - About to alloc 131072 bytes for textureLoadBuffer"));
	}

	@Test
	public void playerDataIsSavedReadRenamedAndDeleted() throws Exception
	{
		// writePlayerDataAsset takes no bytes and saves what the previous read delivered, so the
		// read must come first; the file check below shows data.txt's contents.
		assertTrue(CLfileManager.readAsset("data.txt"));
		assertTrue(CLfileManager.writePlayerDataAsset("save.dat"));
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(activity.getFilesDir(), "save.dat").toPath()));
		assertEquals(5, CLfileManager.sizePlayerDataAsset("save.dat"));

		// After a rename, the old name sizes as -1.
		assertTrue(CLfileManager.renamePlayerDataAsset("save.dat", "save2.dat"));
		assertEquals(-1, CLfileManager.sizePlayerDataAsset("save.dat"));
		// Clearing the log leaves only the read of save2.dat for the engine check.
		ShadowLog.clear();
		assertTrue(CLfileManager.readPlayerDataAsset("save2.dat"));
		assertTrue(Launch.engine().contains("nativeIFStream(68656c6c6f, 5)"));

		assertTrue(CLfileManager.deletePlayerDataAsset("save2.dat"));
		assertFalse(new File(activity.getFilesDir(), "save2.dat").exists());
		// After a delete, the file is gone and reading the name fails.
		assertFalse(CLfileManager.readPlayerDataAsset("save2.dat"));
	}

	@Test
	public void playerDataNamesWithAPathAreRefused() throws Exception
	{
		// A real file sits at that path, so the -1 and false below come from refusing the name,
		// not from a missing file.
		new File(activity.getFilesDir(), "saves").mkdir();
		Files.write(new File(activity.getFilesDir(), "saves/slot.dat").toPath(), "hello".getBytes());
		assertEquals(-1, CLfileManager.sizePlayerDataAsset("saves/slot.dat"));
		assertFalse(CLfileManager.readPlayerDataAsset("saves/slot.dat"));
	}

	@Test
	public void aDownloadIsSavedAsTheAppFileAndTheEngineToldItFinished() throws Exception
	{
		// Binds to loopback on port 0 so the system picks a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler sits at the .json path while the call below passes the URL without it;
		// HttpServer matches contexts by path prefix, so the download must request the URL with a
		// dot and the extension appended.
		server.createContext("/levels/level7.json", exchange -> {
			byte[] body = "{\"level\":7}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Newer platforms refuse world-readable app files
		activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		try
		{
			// The assertions follow with no wait, so the download and the engine callback finish
			// within this call.
			CLfileManager.downloadURLToFile(3, "http://127.0.0.1:" + server.getAddress().getPort() + "/levels/level7", "level7", "json");
		}
		finally
		{
			// Stopped in finally so the port is released even if the call throws.
			server.stop(0);
		}
		// The engine gets back the request id the caller passed.
		assertTrue(Launch.engine().contains("nativeConnectionDidFinishLoading(3)"));
		assertEquals("{\"level\":7}", new String(Files.readAllBytes(new File(activity.getFilesDir(), "level7.json").toPath())));
	}

	@Test
	public void aBadUrlOrAnUnreachableServerTellsTheEngineTheDownloadFailed() throws Exception
	{
		// A malformed URL fails at setup and is reported with the caller's id.
		CLfileManager.downloadURLToFile(1, "not a url", "level", "json");
		assertTrue(Launch.engine().contains("nativeConnectionDidFailWithError(1, Setup failed)"));

		int closedPort;
		// Binding to port 0 and closing straight away leaves a port with no listener, so the
		// connection below is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			closedPort = socket.getLocalPort();
		}
		CLfileManager.downloadURLToFile(2, "http://127.0.0.1:" + closedPort + "/level", "level", "json");
		assertTrue(Launch.engine().contains("nativeConnectionDidFailWithError(2, Setup failed)"));
		// A failed download leaves no file behind.
		assertFalse(new File(activity.getFilesDir(), "level.json").exists());
	}
}

/*
 * Serves file requests from native C++ code. Static entry points forward to the single registered
 * instance, which reads game assets from the APK or, failing that, from a main OBB expansion file.
 * It hands the bytes or decoded bitmaps back through native callbacks: getAssetInputStream opens a
 * stream, a _read method fills a byte array, and nativeIFStream or nativeTextureData receives it.
 * Player data files in the app's private files directory can be sized, read, written from the
 * native output stream, renamed and deleted. init must run after construction to read the native
 * expansion-file flag and, when it is set, find the newest OBB on shared storage and tell native
 * code whether it is available.
 */
package uk.co.rentanix.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import uk.co.rentanix.snowman2014.library.libActivity;
import uk.co.rentanix.util.CLlog;

/**
 * Instance state is shared by all loads: the reusable texture buffer, the decode options and the
 * expansion-file lookup results; the static methods reach it through mFileManager.
 */
public class CLfileManager
{
	
	private libActivity		mMainActivity;	// The main Activity we are part of
	
	/**
	 * It only grows, always to a multiple of 64k, so it is often larger than the texture just read
	 * and only the first size bytes are valid.
	 */
	private byte[]			textureLoadBuffer = null; // Save texture load buffer between texture loads, if size is big enough
	private int				textureLoadBufferSize = 0; // Size of the above
	
	/**
	 * Shared across calls, so decoding one map texture sets inBitmap for the next map texture
	 * decode.
	 */
	private BitmapFactory.Options opts = new BitmapFactory.Options(); // Map textures reuse the previous bitmap through inBitmap

	
	/**
	 * Set by each constructor call; every static entry point dereferences it, so calling one
	 * before an instance exists throws NullPointerException.
	 */
	private static CLfileManager mFileManager;
	
	private static final String TAG = "rentanix";
	
	/*
	 *   Used when working with the OBB
	 */
	public int				mExpansionFileVersionCode;
	/**
	 * Placed between the external storage root and the package name to form the directory searched
	 * for OBB files.
	 */
	private static final String EXP_PATH = "/Android/obb/";
	/**
	 * Set in init from nativeGetUsingExpansionFiles; every expansion lookup checks it first.
	 */
	public boolean			mUsingExpansionFiles;				// Can be turned off to force use with "null" expansionFile values so we always source from within the APK
	/**
	 * Path of the main OBB found by getExpansionFilePath, or null when none was found or expansion
	 * files are off; the asset openers only fall back to the OBB when it is non-null.
	 */
	public String			mExpansionFilePath;
	/**
	 * Opened lazily on the first fallback read and reused; getExpansionFilesAvailable clears it so
	 * the next read reopens it with the current version code.
	 */
	public ZipResourceFile	mExpansionFile;
	
	
	
	/**
	 * Registers this instance as the target of the static entry points; init must be called
	 * afterwards, before any asset lookup that may need the expansion file.
	 */
	public CLfileManager(libActivity mainActivity)
	{
		mFileManager	= this;
		mMainActivity	= mainActivity;
	}
	
	public void init()
	{
		// Get last known version from preferences
		SharedPreferences settings = mMainActivity.getPreferences(Context.MODE_PRIVATE);
		// The stored code defaults to the installed package version code; getExpansionFilePath
		// overwrites and persists it when it finds an OBB with a different version.
		mExpansionFileVersionCode = settings.getInt("expansionFileVersionCode", getPackageVersionCode());
		CLlog.v(TAG, "[java] mExpansionFileVersionCode = " + mExpansionFileVersionCode);
		
		// The native side decides whether expansion files are used at all.
		mUsingExpansionFiles = nativeGetUsingExpansionFiles();
		
		if (mUsingExpansionFiles)
		{
			checkExpansionFiles();
		}
		else
		{
			mExpansionFilePath = null;
			mExpansionFile = null;
			// -1 marks that no OBB version applies.
			mExpansionFileVersionCode = -1;
		}		
		
	}
	
	// ******************** FUNCTIONS CALLED FROM C++ ****************************************************
	
	
	// Size asset file returns size of file, or -1 if open failed
	public static int sizeAsset(String fname)
	{
		return mFileManager._sizeAsset(fname);
	}
	
	/**
	 * Opens the asset through the same APK-then-OBB lookup as the reads, and try-with-resources
	 * closes the stream before returning. The result is the stream's available() count; -1 means
	 * the open failed or an IOException was thrown.
	 */
	public int _sizeAsset(String fname)
	{
		InputStream is = getAssetInputStream(fname);
		
		if (is != null)
		{
			try (is)
			{
				return is.available();
			}
			catch (IOException e)
			{
				CLlog.i(TAG, "[java] CLfileManager._sizeAsset - threw IOException trying to read InputStream");
			}
		}
		else
		{
			CLlog.i(TAG, "[java] CLfileManager._sizeAsset - inputStream NULL - failed to open asset");
		}
		
		return -1;
	}
	
	// Read asset stream from the assets folder or the expansion file
	public static boolean readAsset(String fname)
	{
		return mFileManager._readAsset(fname);
	}
	
	/**
	 * Reads the whole asset into a new array sized from available() and passes it to
	 * nativeIFStream. Returns true once native code has the data, and false if the open failed or
	 * an IOException occurred.
	 */
	public boolean _readAsset(String fname)
	{
		InputStream is = getAssetInputStream(fname);
		if (is != null)
		{
			try (is)
			{
				// Read the entire asset into a local byte buffer.
				int size = is.available();

				byte[] buffer = new byte[size];
				
				int len = 0;
				// read may return fewer bytes than asked, so the loop keeps reading at offset len
				// until size bytes are filled.
				while (len < size)
				{
					int bytesRead = is.read(buffer, len, size - len);
					len += bytesRead;
				}
				
				// Hand the data over to native code
				nativeIFStream(buffer,size);

				return true;
			}
			catch (IOException e)
			{
				CLlog.i(TAG, "[java] CLfileManager._readAsset - threw IOException trying to read InputStream");
			}
		}
		else
		{
			CLlog.i(TAG, "[java] CLfileManager._readAsset - inputStream was NULL - failed to open asset");
		}
		
		return false;
	}
	
	
	public static boolean readTexture(String fname, int loadingQueueIndex)
	{
		return mFileManager._readTexture(fname, loadingQueueIndex);
	}
	
	/**
	 * Loads an image asset into the shared textureLoadBuffer, decodes it to a Bitmap and passes it
	 * to nativeTextureData with its size, alpha flag and loadingQueueIndex. Returns false on open
	 * failure, IOException, OutOfMemoryError, a null bitmap or zero dimensions.
	 */
	public boolean _readTexture(String fname, int loadingQueueIndex)
	{
		
		
		boolean isMapTexture = false;
		
		// Include map_ but not the small map
		if ( (fname.toLowerCase().contains("map_") == true) && (fname.toLowerCase().contains("map_small") == false) )
		{
			isMapTexture = true;
		}
		
		InputStream is = getAssetInputStream(fname);

		if (is != null)
		{
			try (is)
			{
				// Find out how big the texture is
				int size = is.available();
				
				// See if we need to allocate a load buffer
				if (textureLoadBuffer != null)
				{
					if (textureLoadBufferSize < size)
					{
						CLlog.v(TAG, "[java] CLfileManager._readTexture - Freeing textureLoadBuffer "
								+ "because it isn't big enough");
						
						textureLoadBuffer = null; // Only frees memory if no other references!
						textureLoadBufferSize = 0;
					}
				}

				if (textureLoadBuffer == null)
				{
					// Allocate a large size that should suit everything
					// (e.g. Even if we use it occasionally, we save more by not reallocating so often)
					// Round up to pages of 64k (65536 bytes).
					textureLoadBufferSize = ((size + 65535) / 65536) * 65536;
					CLlog.v(TAG, "[java] CLfileManager._readTexture - About to alloc "
							+ textureLoadBufferSize + " bytes for textureLoadBuffer");
					
					textureLoadBuffer = new byte[textureLoadBufferSize];
					CLlog.v(TAG, "[java] CLfileManager._readTexture - Allocated at "
							+ textureLoadBuffer);
				}	
				
				int len = 0;
				// Only the first size bytes belong to this texture; the decodes below are bounded
				// by size, so stale bytes past it are ignored.
				while (len < size)
				{
					int bytesRead = is.read(textureLoadBuffer, len, size - len);
					len += bytesRead;
				}
				
				try
				{
					Bitmap bitmap = null;
					
					// Check if we have a map texture (as have large memory footprint).
					// If we do, set options so we don't make another copy of the in-memory image.
					if ( (isMapTexture) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) )
					{
						opts.inSampleSize = 1;
						try
						{
							// On the first map decode opts.inBitmap is null, so a fresh bitmap is
							// made; later map decodes try to decode into the bitmap kept from the
							// previous one.
							bitmap = BitmapFactory.decodeByteArray(textureLoadBuffer, 0, size, opts);
						}
						catch (IllegalArgumentException iae)
						{
							// The decoder throws IllegalArgumentException when the kept bitmap
							// can't be reused; bitmap then stays null and the plain decode below
							// runs.
							CLlog.v(TAG, "[java] CLfileManager._readTexture - Couldn't reuse bitmap");
						}
						
						// Keeps this result, or null after a failed reuse, for the next map
						// texture to decode into, so native code must be done with these pixels
						// before the next map texture is decoded.
						opts.inBitmap = bitmap;
					} // End if map texture
					
					// Decode without options if the map texture path produced nothing
					if (bitmap == null)
					{
						bitmap = BitmapFactory.decodeByteArray(textureLoadBuffer, 0, size);
					}

					if (bitmap != null)
					{
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						if ( (width > 0) && (height > 0) )
						{
							nativeTextureData(bitmap, width, height, loadingQueueIndex, bitmap.hasAlpha());

							return true;
						}
					}
					else
					{
						CLlog.e(TAG, "[java] CLfileManager._readTexture - bitmap is NULL");
					}
				}
				catch (OutOfMemoryError oome)
				{
					// Decoding large images can exhaust the heap; the error is caught and the
					// method returns false instead of the error propagating.
					CLlog.i(TAG,"[java] CLfileManager._readTexture - Out of memory \n");
				}
			}
			catch (IOException e)
			{
				CLlog.i(TAG, "[java] CLfileManager._readTexture threw IOException trying to read InputStream");
			}
		}
		else
		{
			CLlog.i(TAG, "[java] CLfileManager._readTexture inputStream NULL - failed to open file");
		}
		return false;
	}
	
	public static int sizePlayerDataAsset(String fname)
	{
		return mFileManager._sizePlayerDataAsset(fname);
	}
	
	/**
	 * Returns the available() byte count of a file in the app's private files directory, or -1
	 * when the name contains a separator or the open fails.
	 */
	public int _sizePlayerDataAsset(String fname)
	{
		CLlog.v(TAG, "[java] CLfileManager.sizePlayerDataAsset " + fname + "\n");
		
		int length = -1;
		
		// Technically, openFileInput() should not allow filenames with paths
		if (fname.contains("/"))
		{
			// openFileInput throws IllegalArgumentException for names with a separator, so this
			// check skips the open and logs the reason instead.
			CLlog.v(TAG, "[java] CLfileManager.sizePlayerDataAsset failed trying to open file name " + fname
					+ " - filename contains path separators which are not permitted when using openFileInput()");
		}
		else
		{
			try
			{
				// Open player data file for reading
				FileInputStream inputStream = mMainActivity.openFileInput(fname);

				length = inputStream.available();
				inputStream.close();
			}
			catch (IOException e)
			{
				CLlog.v(TAG, "[java] CLfileManager.sizePlayerDataAsset failed opening " + fname + " an IOException was thrown ");
			}
			catch (IllegalArgumentException e2)
			{
				CLlog.v(TAG, "[java] CLfileManager.sizePlayerDataAsset failed opening " + fname + " an IllegalArgumentException was thrown");
			}
		}
		
		return length;
	}
	
	public static boolean readPlayerDataAsset(String fname)
	{
		return mFileManager._readPlayerDataAsset(fname);
	}
	
	/**
	 * Uses the same name check and lookup as _sizePlayerDataAsset, but reads the whole file and
	 * hands it to nativeIFStream; returns true only when that hand-off happened.
	 */
	public boolean _readPlayerDataAsset(String fname)
	{
		boolean ok = false;

		CLlog.v(TAG, "[java] CLfileManager.readPlayerDataAsset " + fname + "\n");
		
		// Technically, openFileInput() should not allow filenames with paths
		if (fname.contains("/"))
		{
			CLlog.v(TAG, "[java] CLfileManager.readPlayerDataAsset failed trying to open file name " + fname
					+ " - filename contains path separators which are not permitted when using openFileInput()");
		}
		else
		{
			try
			{
				// Open player data file for reading
				FileInputStream inputStream = mMainActivity.openFileInput(fname);

				// Read the entire asset into a local byte buffer.
				int size = inputStream.available();
				byte[] buffer = new byte[size];

				int len = 0;
				while (len < size)
				{
					int bytesRead = inputStream.read(buffer, len, size - len);
					len += bytesRead;
				}
				
				inputStream.close();
				
				// Hand the data over to native code
				nativeIFStream(buffer,size);
				ok = true;
			}
			catch (IOException e)
			{
				CLlog.v(TAG, "[java] CLfileManager.readPlayerDataAsset failed opening " + fname + " an IOException was thrown");
			}
			catch (IllegalArgumentException e2)
			{
				CLlog.v(TAG, "[java] CLfileManager.readPlayerDataAsset failed opening " + fname + " an IllegalArgumentException was thrown");
			}
		}
		
		return ok;
	}
	
	
	// Write the native output stream to a player data file
	public static boolean writePlayerDataAsset(String fname)
	{
		return mFileManager._writePlayerDataAsset(fname);
	}
	
	/**
	 * Pulls the bytes native code has queued for output and writes them to fname in the private
	 * files directory, replacing earlier contents. The size must be fetched before
	 * nativeOFStreamRead so the array is large enough. A size of zero or less leaves the file
	 * untouched yet still returns true; only an IOException gives false.
	 */
	public boolean _writePlayerDataAsset(String fname)
	{
		boolean ok = false;
		try
		{
			int size = nativeOFStreamSize();
			
			if (size > 0)
			{
				byte[] buffer = new byte[size];
				nativeOFStreamRead(buffer);
				
				try (FileOutputStream outputStream = mMainActivity.openFileOutput(fname, Context.MODE_PRIVATE))
				{
					outputStream.write(buffer);
					outputStream.flush();
				}
			}
			ok = true;
		}
		catch (IOException e)
		{
			CLlog.v(TAG, "[java] CLfileManager._writePlayerDataAsset - threw an IOException");
		}
		return ok;
	}
	
	public static boolean renamePlayerDataAsset(String filenameOld, String filenameNew)
	{
		return mFileManager._renamePlayerDataAsset(filenameOld, filenameNew);
	}
	
	public boolean _renamePlayerDataAsset(String filenameOld, String filenameNew)
	{
		// Both names resolve inside the app's files directory; the result is File.renameTo's,
		// false when no rename happened, for example when the old file doesn't exist.
		File fileOld = new File(mMainActivity.getFilesDir(), filenameOld);
		fileOld.setWritable(true);
		
		File fileNew = new File(mMainActivity.getFilesDir(), filenameNew);
		fileNew.setWritable(true);
		
		return fileOld.renameTo(fileNew);
	}
	
	/**
	 * Returns File.delete's result, so a missing file gives false.
	 */
	public static boolean deletePlayerDataAsset(String filename)
	{
		// Player data lives where openFileOutput wrote it
		return new File(mFileManager.mMainActivity.getFilesDir(), filename).delete();
	}
	

	
		
	/**
	 * Static and needs no instance: decodes an already loaded image byte array and passes it to
	 * nativeTextureData as _readTexture does. Returns false for undecodable data, zero dimensions
	 * or OutOfMemoryError.
	 */
	public static boolean convertLoadedTextureToPixels(byte[] array, int loadingQueueIndex)
	{
		boolean ok = false;
		try
		{
			// Convert to bitmap
			Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
			if (bitmap == null)
			{
				return false;
			}
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			if ( (width > 0) && (height > 0) )
			{
				// Pass the bitmap to C++
				nativeTextureData(bitmap, width, height, loadingQueueIndex, bitmap.hasAlpha());
				ok = true;
			}
		}
		catch (OutOfMemoryError oome)
		{
			CLlog.i(TAG,"[java] CLfileManager.convertLoadedTextureToPixels - Threw OutOfMemoryError \n");
		}
		return ok;
	}
	
	
	// ******************** EXPANSION FILE / SHARED EXTERNAL STORAGE RELATED *************************
	
	public static boolean getSharedExternalStorageIsMounted()
	{
		// True only for the fully mounted read-write state; read-only or removed media count as
		// unmounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	public void handleSharedExternalStorageUnmounted()
	{
		// Does nothing when expansion files are off; otherwise tells native code that shared
		// storage and the OBB are gone and forces a return to the main menu. Both asset openers
		// call this when they find storage unmounted.
		if (mUsingExpansionFiles == true)
		{
			nativeSetSharedStorageUnavailable();
			nativeSetExpansionFilesUnavailable();
			nativeForceReturnToMainMenu();
		}
	}
	
	private int getPackageVersionCode()
	{
		// Holds the installed package's versionCode, or stays 0 if the package can't be found; 0
		// later disables the OBB search.
		int versionCode = 0;
		
		CLlog.e(TAG, "[java] CLfileManager.getPackageVersionCode");
		
		try
		{
			PackageInfo pinfo = mMainActivity.getApplicationContext()
					.getPackageManager().getPackageInfo(mMainActivity.getPackageName(), 0);
			
			versionCode = pinfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			CLlog.e(TAG, "[java] CLfileManager.getPackageVersionCode() - threw NameNotFoundException for PackageName "
					+ mMainActivity.getPackageName());
		}
		
		return versionCode;
	}
	
	// If successful, this also sets mExpansionFileVersionCode
	private String getExpansionFilePath(Context ctx, int minExpVersionCode)
	{
		// Searches the OBB directory for main.<version>.<package>.obb from the package version
		// code down to minExpVersionCode and returns the first file that exists. Example: version
		// code 12 with minimum 1 tries main.12 first, then main.11, and so on down to main.1.
		// Returns null when expansion files are off, storage isn't mounted, the directory is
		// missing, a version bound is not positive, or nothing matches.
		CLlog.e(TAG, "[java] CLfileManager.getExpansionFilePath");
		
		if (mUsingExpansionFiles == false)
		{
			return null;
		}
		
		String packageName = ctx.getPackageName();
		
		if ( getSharedExternalStorageIsMounted() == true )
		{
			// Build the OBB directory path manually from external storage
			File root = Environment.getExternalStorageDirectory();
			File expPath = new File(root.toString() + EXP_PATH + packageName);
			
			CLlog.i(TAG, "[java] CLfileManager.getExpansionFilePath, check expPath " + root.toString() + EXP_PATH + packageName);
			
            if (expPath.exists() == true)
            {
            	// Start at the package version and work backwards down to minExpVersionCode
            	if ( (minExpVersionCode <= 0) || (getPackageVersionCode() <= 0) )
            	{
            		CLlog.e(TAG, "[java] CLfileManager.getExpansionFilePath -> minExpVersionCode=" 
            	+ minExpVersionCode + ", getPackageVersionCode()=" + getPackageVersionCode());
            	}
            	else
            	{
					for (int version = getPackageVersionCode(); version >= minExpVersionCode; version--)
					{
						
						String expFilePath = expPath + File.separator 
								+ "main." + version + "." + packageName + ".obb";
						
						CLlog.i(TAG, "[java] CLfileManager.getExpansionFilePath - checking whether files exist for version code "
								+ version + " (filepath being searched is " + expFilePath + ")");
		
						File expFile = new File(expFilePath);
		
						if (expFile.isFile() == true)
						{
							CLlog.i(TAG, "MAIN FILE FOUND");
							// Check against last known version
							if (mExpansionFileVersionCode != version)
							{
								mExpansionFileVersionCode = version;
								SharedPreferences settings = mMainActivity.getPreferences(Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();
								editor.putInt("expansionFileVersionCode", mExpansionFileVersionCode);
								editor.commit();
							}					
		
							return expFilePath;
						}
						else
						{
							CLlog.e(TAG, "[java] CLfileManager.getExpansionFilePath -> !main.isFile()");
						}
					} // End for version
            	} // End if version codes valid
            }
            else
            {
            	CLlog.e(TAG, "[java] CLfileManager.getExpansionFilePath -> doesn't exist");
            }
		}
		else
		{
			CLlog.e(TAG, "[java] CLfileManager.getExpansionFilePath -> shared external storage not mounted");
		}
		
		return null;
	}
	
	private boolean getExpansionFilesAvailable()
	{
		// Re-runs the OBB search with a minimum version of 1 and drops any open zip, so the next
		// read reopens it against the possibly changed version code; returns true only when a path
		// was found.
		CLlog.e(TAG, "[java] CLfileManager.getExpansionFilesAvailable");
		
		if (mUsingExpansionFiles == true)
		{
			mExpansionFilePath = getExpansionFilePath(mMainActivity, 1);
			mExpansionFile = null;
			
			if (mExpansionFilePath != null)
			{
				CLlog.e(TAG, "[java] CLfileManager.getExpansionFilesAvailable -> yes");
				return true;
			}
			else
			{
				CLlog.e(TAG, "[java] CLfileManager.getExpansionFilesAvailable -> no");
				return false;
			}
		}
				
		return false;	
	}
	
	/*****************************************************************************************************
	 * EXPANSION FILES
	 * Downloader interface
	**/
	
	private void checkExpansionFiles()
	{
		// Sets the OBB state at startup: unmounted storage is reported at once, and when the
		// activity says no download is needed the search result goes to native code. When a
		// download is required nothing is reported here; expansionFileDownloadCompleted and
		// expansionFileDownloadFailed are the entry points that report it.
		CLlog.e(TAG, "[java] CLfileManager.checkExpansionFiles");
		
		if (mUsingExpansionFiles == false)
		{
			return;
		}
		
		if ( getSharedExternalStorageIsMounted() == false )
		{
			// Shared external storage is unmounted
			nativeSetSharedStorageUnavailable();
			return;
		}
		else
		{
			// This will tell us if we can use the file, or need to download it
			boolean downloadRequired = mMainActivity.checkForExpansionFileDownload();
			
			// If false then we already have the expansion file
			if (downloadRequired == false)
			{
				if (getExpansionFilesAvailable() == true)
				{
					CLlog.i(TAG,"checkExpansionFiles - no download was required and expansion file is available - continue as normal!");
					
					nativeSetExpansionFilesAvailable();					
				}
				else
				{
					CLlog.i(TAG,"checkExpansionFiles - no download was required but expansion file is not available!");
					nativeSetExpansionFilesUnavailable();
				}
			}
		}
	}
		
	public void expansionFileDownloadCompleted()
	{
		// Re-scans for the OBB after a download; a file that is still not found counts as a
		// failure that is not a licensing connection error.
		CLlog.e(TAG, "[java] CLfileManager.expansionFileDownloadCompleted");
		
		if (getExpansionFilesAvailable() == true)
		{
			nativeExpansionFileDownloadDidComplete();
		}
		else
		{
			nativeExpansionFileDownloadDidFail(false); // Not licensing connection error
		}
	}
	
	public static void expansionFileDownloadFailed(boolean licensingConnectionError)
	{
		CLlog.e(TAG, "[java] CLfileManager.expansionFileDownloadFailed");
		nativeExpansionFileDownloadDidFail(licensingConnectionError);
	}
	
	/*****************************************************************************************************
	 * EXPANSION FILES
	 * CLfileManager
	 */
	
	public AssetFileDescriptor getAssetFileDescriptor(String fname)
	{
		// Same APK-first, OBB-second lookup as getAssetInputStream but returns a descriptor, and
		// it returns null straight away when storage is unmounted; OBB entries sit under the
		// expansion_files_main/ prefix.
		AssetFileDescriptor afd = null;

		// "Public" asset manager for... assets
		AssetManager mgr = mMainActivity.getAssets();

		// Try to open file from the APK assets
		try
		{
			// AssetManager.openFd throws IOException for assets stored compressed in the APK as
			// well as for missing ones, and both cases fall through to the OBB.
			afd = mgr.openFd(fname);
		}
		catch (IOException e)
		{
		}
		
		// If file not found, use expansion file
		if (afd == null)
		{
			if (mUsingExpansionFiles == true)
			{
				if (mExpansionFilePath != null)
				{
					// Check we still have storage before trying to read from it
					if ( getSharedExternalStorageIsMounted() == false )
					{
						handleSharedExternalStorageUnmounted();
						return null;
					}
					CLlog.v(TAG, "[java] CLfileManager.getAssetFileDescriptor - trying to open " + fname + " from Expansion file");
					try
					{
						if (mExpansionFile == null)
						{
							// Opened on first need with the version code found at startup and
							// patch version 0, then cached in mExpansionFile for later reads.
							mExpansionFile = APKExpansionSupport.getAPKExpansionZipFile( mMainActivity,
									mExpansionFileVersionCode, 0);
						}

						afd = mExpansionFile.getAssetFileDescriptor("expansion_files_main/" + fname);

					}
					catch (IOException e)
					{
						CLlog.v(TAG, "[java] CLfileManager.getAssetFileDescriptor - unable to open file "
								+ fname + " from expansion file - error message " + e.getMessage());
						afd = null;
					}
				}
				else
				{
					CLlog.v(TAG, "[java] CLfileManager.getAssetFileDescriptor - fileDescriptor for file "
							+ fname + " not found by AssetManager, and expansion file path is NULL (likely because the game cannot locate the expansion file)");
				}
			}
			else
			{
				CLlog.v(TAG, "[java] CLfileManager.getAssetFileDescriptor - asset "
						+ fname + " not found by AssetManager and mUsingExpansionFiles is FALSE");
			}
		}
		if (afd == null)
		{
			CLlog.v(TAG, "[java] CLfileManager.getAssetFileDescriptor - failed to open " + fname);
		}
		return afd;
	}


	/**
	 * Opens fname from the APK assets, otherwise expansion_files_main/fname inside the main OBB,
	 * and returns null when neither works. If storage has gone it notifies native code through
	 * handleSharedExternalStorageUnmounted and still returns null. The callers here close the
	 * returned stream themselves.
	 */
	public InputStream getAssetInputStream(String fname)
	{
		// "Public" asset manager for... assets
		AssetManager mgr = mMainActivity.getAssets();

		InputStream inputStream = null;

		try
		{
			inputStream = mgr.open(fname);
		}
		catch (IOException e)
		{
		}
		
		// If file not found, use expansion file
		if (inputStream == null)
		{
			if (mUsingExpansionFiles == true)
			{
				if (mExpansionFilePath != null)
				{
					if ( getSharedExternalStorageIsMounted() == false )
					{
						CLlog.v(TAG, "[java] CLfileManager.getAssetInputStream - USING EXPANSION FILES unable to open asset "
								+ fname + " - external storage not mounted");
						
						handleSharedExternalStorageUnmounted();
					}
					else
					{
						try
						{
							if (mExpansionFile == null)
							{
								mExpansionFile = APKExpansionSupport.getAPKExpansionZipFile( mMainActivity,
										mExpansionFileVersionCode, 0);
							}
		
							inputStream = mExpansionFile.getInputStream("expansion_files_main/" + fname);
		
						}
						catch (IOException e)
						{
							CLlog.v(TAG, "[java] CLfileManager.getAssetInputStream - USING EXPANSION FILES unable to open file "
									+ fname + " from expansion file - error message " + e.getMessage());
						}
					}
				}
				else
				{
					CLlog.v(TAG, "[java] CLfileManager.getAssetInputStream - asset "
							+ fname + " not found by AssetManager, and expansion file path is NULL (likely because the game cannot locate the expansion file)");
					
				}
			}
			else
			{
				CLlog.v(TAG, "[java] CLfileManager.getAssetInputStream - asset "
						+ fname + " not found by AssetManager and mUsingExpansionFiles is FALSE");
			}
		}
		if (inputStream == null)
		{
			CLlog.v(TAG, "[java] CLfileManager.getAssetInputStream - unable to open asset " + fname + " from AssetManager");
		}
		return inputStream;
	}
	
	// Downloads urlString + "." + extension into the app file filenameString + "." + extension
	public static void downloadURLToFile(int requestIndex, String urlString, String filenameString, String extension)
	{

		CLlog.i(TAG, "[java] CLfileManager.downloadURLToFile url: " + urlString +
				" file: " + filenameString +" type: " + extension);
		
		// The extension is appended to both the URL and the file name: a urlString ending in
		// /level3 with extension png requests /level3.png and saves the data as
		// filenameString.png.
		String fullUrlPath = urlString.concat("." + extension);
		
		CLlog.i(TAG, "[java] CLfileManager.downloadURLToFile - full URL is " + fullUrlPath);	
		 
		URL url = null;
		try
		{
			url = new URL(fullUrlPath);
		}
		catch (MalformedURLException e)
		{
			CLlog.i(TAG, "[java] CLfileManager.downloadURLToFile - Failed to create URL " + urlString);
			nativeConnectionDidFailWithError(requestIndex, "Setup failed");
			return;
		}
		
		HttpURLConnection urlConnection = null;
		try
		{
			urlConnection = (HttpURLConnection) url.openConnection();
		}
		catch (IOException e)
		{
			CLlog.i(TAG, "[java] CLfileManager.downloadURLToFile - Failed to open http connection to URL " + url.toString());
			nativeConnectionDidFailWithError(requestIndex, "Setup failed");
			return;
		}
		
		//Boolean for finally block to see if the loop completed
		boolean finishedOK = false;
		try
		{
			String path = filenameString.concat("." + extension);
			try
			{
				InputStream in = urlConnection.getInputStream();
				// openFileOutput with MODE_PRIVATE replaces any existing file of that name in the
				// private files directory.
				OutputStream os = mFileManager.mMainActivity.openFileOutput(path,Context.MODE_PRIVATE);
				
				in = new BufferedInputStream(in);
				os = new BufferedOutputStream(os);
				
				// Copies in 1024-byte chunks until read reports end of stream with -1.
				int buffersize = 1024;
				
				byte[] buffer = new byte[buffersize];
				int len = 0;
				
				while((len = in.read(buffer))!=-1)
				{
					  os.write(buffer, 0, len);
				}
				in.close();
				if(os != null)
				{
					os.close();
					// Set only after both streams close without error, so the finally block
					// reports success only for a complete copy.
					finishedOK = true;					
				}
			}
			catch (IOException e)
			{
				CLlog.i(TAG, "[java] CLfileManager.downloadURLToFile - Failed to read/write stream for URL " + url.toString());
				nativeConnectionDidFailWithError(requestIndex, "Setup failed");
				// The finally block still runs after this return and disconnects; finishedOK is
				// false, so no success callback follows the failure callback.
				return;
			}
		}
		finally
		{
			// Runs on every exit from the copy block, including the early return after a read or
			// write failure.
			urlConnection.disconnect();
			if(finishedOK)
			{
				nativeConnectionDidFinishLoading(requestIndex);
				CLlog.i(TAG,"[java] CLfileManager.downloadURLToFile - Download complete " + url.toString());
			}
		}
	}

	
	
	// Returns the value read from native code in init()
	public boolean getUsingExpansionFiles()
	{
		return mUsingExpansionFiles;
	}
	
	
	
	/*****************************************************************************************************
	 * 
	 * NATIVE FUNCTIONS
	 * 
	 */
	
	// For readAsset and readPlayerDataAsset
	public static native void nativeIFStream(byte[] buffer, int size);
	
	// Only for writePlayerDataAsset
	public static native int nativeOFStreamSize();
	/**
	 * Called only after nativeOFStreamSize, with an array of exactly that length.
	 */
	public static native void nativeOFStreamRead(byte[] buffer);

	/**
	 * Receives the decoded Bitmap as an Object, its dimensions, the caller's queue index and its
	 * alpha flag; both _readTexture and convertLoadedTextureToPixels end here.
	 */
	public static native void nativeTextureData(Object bitmap, int width, int height, int loadingQueueIndex, boolean hasAlpha);
	
	// This one is for expansion file / shared storage interfaces only
	private static native void nativeForceReturnToMainMenu();
	
	// Does libActivity need to use expansion file system at all
	private static native boolean nativeGetUsingExpansionFiles();
	
	// Notify the c++ framework if shared storage is unavailable at any point
	private static native void nativeSetSharedStorageUnavailable();
	/**
	 * Together with the next line, reports the OBB search outcome from checkExpansionFiles;
	 * handleSharedExternalStorageUnmounted also sends Unavailable.
	 */
	private static native void nativeSetExpansionFilesUnavailable();
	private static native void nativeSetExpansionFilesAvailable();
	
	private static native void nativeExpansionFileDownloadDidComplete();
	/**
	 * status is true only for a licensing connection failure passed in through
	 * expansionFileDownloadFailed; expansionFileDownloadCompleted always passes false.
	 */
	private static native void nativeExpansionFileDownloadDidFail(boolean status); 
	//Downloader
	private static native void nativeConnectionDidFinishLoading(int requestIndex);
	/**
	 * Every failure path in downloadURLToFile sends the description Setup failed along with its
	 * request index.
	 */
	private static native void nativeConnectionDidFailWithError(int requestIndex, String errorDescription);

}

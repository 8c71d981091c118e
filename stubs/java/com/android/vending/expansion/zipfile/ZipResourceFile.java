// Stand-in for the APK expansion zip library: reads entries of an expansion file through
// commons-compress, which gives each entry's data offset.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ZipResourceFile {
	private final File mFile;
	private final ZipFile mZip;

	public ZipResourceFile(String zipFileName) throws IOException {
		mFile = new File(zipFileName);
		mZip = ZipFile.builder().setFile(mFile).get();
	}

	/**
	 * The whole entry, or null when the zip has no such entry.
	 */
	public InputStream getInputStream(String assetPath) throws IOException {
		ZipArchiveEntry entry = mZip.getEntry(assetPath);
		if (entry == null)
			return null;
		try (InputStream in = mZip.getInputStream(entry)) {
			// The entry is read whole into memory here; the library streams it from the file
			// instead.
			return new ByteArrayInputStream(in.readAllBytes());
		}
	}

	/**
	 * Only an entry stored uncompressed can be read in place: the zip file's descriptor at the
	 * entry's data. Null otherwise.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		ZipArchiveEntry entry = mZip.getEntry(assetPath);
		if (entry == null || entry.getMethod() != ZipArchiveEntry.STORED)
			return null;
		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, entry.getDataOffset(), entry.getSize());
		} catch (IOException e) {
			return null;
		}
	}
}

// Stand-in for the APK expansion zip library's lookup of the expansion file in shared storage.
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
	/**
	 * Opens main.<mainVersion>.<package>.obb in <external storage>/Android/obb/<package>/.
	 * Patch files are not looked for.
	 */
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
			throws IOException {
		// A missing main file throws IOException here, where the library returns null.
		return new ZipResourceFile(getMainExpansionFile(ctx, mainVersion).getPath());
	}

	public static File getMainExpansionFile(Context ctx, int mainVersion) {
		String packageName = ctx.getPackageName();
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
		return new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
	}
}

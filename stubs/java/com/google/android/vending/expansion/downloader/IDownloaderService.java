// Stand-in for the APK expansion downloader library: the service side, as the client calls it.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	// Gives the service the client's messenger; the service answers with its current state.
	void onClientUpdated(Messenger clientMessenger);
}

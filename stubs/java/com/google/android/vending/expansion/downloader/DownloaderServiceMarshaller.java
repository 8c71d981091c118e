// Stand-in for the APK expansion downloader library: talks to the download service through its
// Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;

public class DownloaderServiceMarshaller {
	public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

	public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
		return new IDownloaderService() {
			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				msg.replyTo = clientMessenger;
				DownloaderClientMarshaller.send(serviceMessenger, msg);
			}
		};
	}
}

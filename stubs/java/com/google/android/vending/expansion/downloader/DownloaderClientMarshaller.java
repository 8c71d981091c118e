// Stand-in for the APK expansion downloader library: starts the download service when the
// expansion file is missing, and hands the service's messages to the client on the main thread.
// The service runs in this process: no OS binding is needed.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int MSG_ONSERVICECONNECTED = 12;

	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	/**
	 * No download is required when the main expansion file for the app's versionCode stands in
	 * the obb folder. Otherwise the download service starts, beginning with its licence check.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		// Only the main file's presence is checked; the library also consults its download
		// database and can answer DOWNLOAD_REQUIRED.
		if (APKExpansionSupport.getMainExpansionFile(context, versionCode).isFile())
			return NO_DOWNLOAD_REQUIRED;
		// The notification intent is ignored.
		DownloaderService.start(context, serviceClass);
		return LVL_CHECK_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
		return new IStub() {
			private boolean connected = false;
			private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (!connected)
						return;
					// Progress messages are not passed on, where the library gives them to
					// onDownloadProgress.
					if (msg.what == MSG_ONSERVICECONNECTED)
						client.onServiceConnected(msg.replyTo);
					else if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
						client.onDownloadStateChanged(msg.arg1);
				}
			});

			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			@Override
			public void connect(Context c) {
				connected = true;
				DownloaderService service = DownloaderService.running(downloaderService);
				if (service != null) {
					Message msg = Message.obtain(null, MSG_ONSERVICECONNECTED);
					msg.replyTo = service.getMessenger();
					send(messenger, msg);
				}
			}

			@Override
			public void disconnect(Context c) {
				connected = false;
			}
		};
	}

	public static void send(Messenger to, Message msg) {
		try {
			to.send(msg);
		} catch (RemoteException e) {
			// Both ends are in this process: nothing to lose.
		}
	}
}

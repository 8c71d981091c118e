// Stand-in for the APK expansion downloader library's download service. It runs in this process.
// Its download begins with a licence check, which goes to a stand-in for the licensing server
// that refuses every app: the state becomes STATE_FAILED_UNLICENSED and nothing is downloaded.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
	private static final String TAG = "DownloaderService";
	private static DownloaderService sRunning = null;

	private int mState = IDownloaderClient.STATE_IDLE;
	private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
				Message state = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
				state.arg1 = mState;
				DownloaderClientMarshaller.send(msg.replyTo, state);
			}
		}
	});

	public abstract String getPublicKey();

	public static void start(Context context, Class<?> serviceClass) {
		try {
			// The service is made by reflection and not started by the system, so no onCreate runs
			// and the instance has no base context; the library starts its service with an intent.
			DownloaderService service = (DownloaderService) serviceClass.getDeclaredConstructor().newInstance();
			service.mState = IDownloaderClient.STATE_CONNECTING;
			if (!licensingServerAllows(context.getPackageName(), service.getPublicKey()))
				service.mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
			Log.i(TAG, serviceClass.getSimpleName() + " started, state " + service.mState);
			sRunning = service;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static DownloaderService running(Class<?> serviceClass) {
		return serviceClass.isInstance(sRunning) ? sRunning : null;
	}

	/**
	 * Stands in for the licensing server, which can't be reached from here: it refuses every
	 * package and key.
	 */
	private static boolean licensingServerAllows(String packageName, String publicKey) {
		return false;
	}

	public Messenger getMessenger() {
		return mServiceMessenger;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceMessenger.getBinder();
	}
}

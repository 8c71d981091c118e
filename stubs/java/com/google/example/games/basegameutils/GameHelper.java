// Stand-in for the Play Games sign-in helper: a plain sign-in with no sign-in service behind it.
// Connecting (beginUserInitiatedSignIn, or onStart while connect-on-start is set) signs in and
// tells the listener; signOut, disconnect and onStop sign out.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
	public static final int CLIENT_GAMES = 0x01;
	private static final String TAG = "GameHelper";

	public interface GameHelperListener {
		void onSignInSucceeded();
		void onSignInFailed();
	}

	private final GoogleApiClient mClient = new GoogleApiClient();
	private GameHelperListener mListener;
	private boolean mConnectOnStart = true;
	private boolean mDebugLog = false;

	/**
	 * Both arguments are ignored, where the library keeps them to build its API client in setup.
	 */
	public GameHelper(Activity activity, int clientsToUse) {
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
	}

	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}

	public boolean isSignedIn() {
		return mClient.isConnected();
	}

	public GoogleApiClient getApiClient() {
		return mClient;
	}

	public void beginUserInitiatedSignIn() {
		connect();
	}

	public void signOut() {
		mClient.setConnected(false);
	}

	public void disconnect() {
		mClient.setConnected(false);
	}

	// No sign-in ever fails here.
	public String getSignInError() {
		return null;
	}

	public void setConnectOnStart(boolean connectOnStart) {
		mConnectOnStart = connectOnStart;
		debugLog("setConnectOnStart " + connectOnStart);
	}

	public void onStart(Activity activity) {
		if (mConnectOnStart)
			connect();
	}

	public void onStop() {
		mClient.setConnected(false);
	}

	public void setSkipNextConnectionFailure() {
	}

	/**
	 * Only logged; the library here finishes a sign-in resolution it started.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		debugLog("onActivityResult " + requestCode + "," + responseCode);
	}

	private void connect() {
		mClient.setConnected(true);
		if (mListener != null)
			mListener.onSignInSucceeded();
	}

	private void debugLog(String message) {
		if (mDebugLog)
			Log.d(TAG, message);
	}
}

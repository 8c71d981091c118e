/*
 * A launcher activity that forwards each start and each new intent to libActivity, with an extras
 * bundle that holds an empty flags string. It logs its lifecycle steps and shows a PopUtils window
 * while resumed, hiding it on pause.
 */
package com.cyvolix.rentanix.snowman2014;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.muzhiwan.embed.sdk.PopUtils;

import java.lang.reflect.Method;

import uk.co.rentanix.snowman2014.library.libActivity;

public class Snowman2014 extends Activity {
	private static final String TAG = "snowman2014Launcher";
	void launchLibActivity() {
		Intent i = new Intent(this, libActivity.class);
		// The target runs in a new task, separate from this launcher's back stack.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle b = new Bundle();
		b.putString("SNOWMAN2014_ANDROID_FLAGS", "");
		i.putExtras(b);
		startActivity(i);
    }
    
	@Override
	public Resources getResources() {
        Resources resources;
        try {
        	// If getBaseContext returns null, context.getResources() throws a
        	// NullPointerException, which lands in the catch and falls back to the Activity's own
        	// resources.
        	Method method = getClass().getMethod("getBaseContext");
            Context context = (Context) method.invoke(this);
            resources = context.getResources();
        } catch (Exception e) {
            e.printStackTrace();
            resources = super.getResources();
        }
        return resources;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate " + getIntent());
		super.onCreate(savedInstanceState);
		launchLibActivity();
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.i(TAG, "OnNewIntent " + intent);
		super.onNewIntent(intent);
	
		// Replacing the stored intent makes later getIntent calls return this newest intent
		// instead of the one the activity was created with.
		setIntent(intent);
		launchLibActivity();
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Log.i(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PopUtils.hideWindow(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PopUtils.showWindow(this);
	}
}

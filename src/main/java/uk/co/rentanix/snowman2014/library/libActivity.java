/*
 * Hosts a native game engine on Android and acts as the bridge between it and the platform. The
 * native library supplies launch flags, the store name and an analytics switch at creation. It
 * then calls the static entry points here for audio, web views, the progress wheel, alerts,
 * sharing, store links, expansion-file downloads and Google Play Games achievements and
 * leaderboards. Static fields hold the current instance and its views, so every static method acts
 * on whichever activity last ran onCreate. The GL view is built lazily once the window has focus,
 * and the 500 ms UI timer runs only while focused and resumed. A user sign-out is saved under
 * GPGS_DID_SIGN_OUT so automatic connection stays off on later starts.
 */
package uk.co.rentanix.snowman2014.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.view.Menu;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.example.games.basegameutils.GameHelper;
import com.muzhiwan.embed.sdk.PopUtils;

import java.lang.reflect.Method;

import uk.co.rentanix.audio.CLaudioSystem;
import uk.co.rentanix.input.CLshakeSensor;
import uk.co.rentanix.io.CLfileManager;
import uk.co.rentanix.render.CLengineGLSurfaceView;
import uk.co.rentanix.util.CLanalyticsManager;
import uk.co.rentanix.util.CLlog;
import uk.co.rentanix.util.CLutil;

/**
 * Single activity that owns the GL surface, the audio system and the service helpers. It receives
 * expansion-file downloader callbacks through IDownloaderClient and Play Games sign-in results
 * through GameHelperListener, and forwards both to the file manager or the native code.
 */
public class libActivity extends Activity  implements IDownloaderClient, GameHelper.GameHelperListener
{
	/**
	 * Seconds between the two most recent update() calls; with the timer running this is normally
	 * about 0.5.
	 */
	protected float timePassed_;
	/**
	 * Wall-clock milliseconds of the previous update(); seeded in onCreate, so the first interval
	 * is measured from creation.
	 */
	private long lastTimeCount_;
	/**
	 * Created during instance construction on the main thread, so the timer task it posts runs on
	 * the UI thread.
	 */
	private Handler updateTimeHandler_ = new Handler();
	/**
	 * Set in onCreate and read by every static entry point, so none of them may be called before
	 * the first onCreate.
	 */
	private static libActivity activity_ = null;
	/**
	 * Negative means no orientation request; onCreate sets landscape-by-sensor and each lifecycle
	 * step re-applies it while it is >= 0.
	 */
	private static int requiredScreenOrientation_ = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	private CLfileManager mFileManager = null;
	private CLshakeSensor mShakeSensor = null;
	private CLanalyticsManager mAnalyticsManager = null;
	private GameHelper mGooglePlayGameServicesHelper = null;
	/**
	 * Store identifier from the native side; compared against "GOOGLE" and "AMAZON" to choose Play
	 * Games setup and store links.
	 */
	private static String mStoreName;
	
	public static final boolean EXPANSION_FILES_DO_LICENSE_CHECK = true;
	public static final String GooglePlayPublicLicenseKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

	private static final String TAG = "snowman2014Library";
	
    /**
     * nativeHandleBack and nativeHandleMenu return true when the native code has consumed the key;
     * nativePassFlags receives the launch flags string.
     */
    public native void nativeDone();
    private native boolean nativeHandleBack();
    private native boolean nativeHandleMenu();
    private native void nativePassFlags(String flags);
    /**
     * Static natives below are called from the UI thread, the render thread or helper callbacks,
     * not only from instance methods.
     */
    private static native void nativeHandleAlertOption(int choiceSelected);
    private static native void nativeSetExpansionFilesDownloading();
    private static native void nativeSetGoogleGameServicesAvailable(boolean available);
    private static native String nativeGetStoreName();
    private static native boolean nativeGetFlurryEnabled();
    
	/**
	 * Null until the window first gains focus; onCreate and onDestroy reset it, so a new instance
	 * builds its own view.
	 */
	static CLengineGLSurfaceView GLView_ = null;
	static
	{
		// Loaded in the static initializer so the native methods are bound before onCreate calls
		// nativePassFlags.
		System.loadLibrary("snowman2014_library");
	}
	static CLaudioSystem audioSystem_ = null;
	/**
	 * Tracks the web view created by startWebView so endWebView can remove and destroy it.
	 */
	static WebView webView_ = null;
	
	/**
	 * Records the latest focus state so onResume knows whether it may start rendering or must wait
	 * for focus.
	 */
	private static boolean windowHasFocus = false;
	
	/**
	 * Full-size overlay added on top of the GL view; the web view and progress wheel are attached
	 * to it, and it is null until createGLViewIfNeeded runs.
	 */
	static RelativeLayout matchParentLayout_ = null;
	private static ProgressBar progressBar_ = null;
	
	/**
	 * Resolves resources through the base context, with getBaseContext found by reflection; any
	 * reflection failure logs the trace and falls back to the superclass lookup.
	 */
	@Override
	public Resources getResources() {
	    Resources resources;
	    
	    // Resolve resources through the base context, looked up by reflection.
	    try {
	        Method getBaseContext = this.getClass().getMethod("getBaseContext");
	        Context baseContext = (Context) getBaseContext.invoke(this);
	        resources = baseContext.getResources();
	    } catch (Exception ex) {
	        ex.printStackTrace();
	        resources = super.getResources();
	    }
	    return resources;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		CLlog.i(TAG, "onCreate " + getIntent() + " this=" + this);
		CLlog.i(TAG, "Device manufacturer name " + CLutil.getDeviceManufacturerName() + " device name "+CLutil.getDeviceModelName() + " OS Version " + CLutil.getOSversion());
		
        // Logging runs first; the rest of setup follows the superclass call.
        super.onCreate(savedInstanceState);
        
        // Stored before any helper is built, because those helpers or native callbacks may reach
        // static entry points that read activity_.
        activity_ = this;
        
		// A previous instance may have left its view in the static field; clearing it makes the
		// next focus gain build a fresh view for this activity.
		GLView_ = null;
		
		lastTimeCount_ = System.currentTimeMillis();
				
		// Flags default to an empty string when the launch intent has no extras or lacks the
		// SNOWMAN2014_ANDROID_FLAGS key.
		Bundle extras = getIntent().getExtras();
		String flags = "";
		
		if (extras!=null)
		{
			flags = extras.getString("SNOWMAN2014_ANDROID_FLAGS", flags);
		}		
		nativePassFlags(flags);
		
		// Fixed to landscape-by-sensor, so the >= 0 check always passes here; it guards the same
		// re-application in the other callbacks.
		requiredScreenOrientation_ = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE; // Setup the orientation we will use
		
		if (requiredScreenOrientation_ >= 0)
			setRequestedOrientation(requiredScreenOrientation_);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		audioSystem_ = new CLaudioSystem(this, this);    

		mShakeSensor = new CLshakeSensor(this);
		
		// Only checkForExpansionFileDownload sets the stub, so onStart and onStop skip connect and
		// disconnect until a download is needed.
		mDownloaderClientStub = null;
		mFileManager = new CLfileManager(this);
		mFileManager.init();
		
        boolean flurryEnabled = nativeGetFlurryEnabled();
        mAnalyticsManager = new CLanalyticsManager(this, flurryEnabled);		
		
		// Note we only set up the google play services helper if this build is targeted for google play services.
		// The store name comes from the native code and is "GOOGLE" for such builds.
		mStoreName = nativeGetStoreName();
		CLlog.d(TAG, "STORENAME WAS " + mStoreName);		
        if (mStoreName.equals("GOOGLE"))
        {
	        // Create the helper, passing it our context and the flag saying which version of the SDK our app works with.
	        mGooglePlayGameServicesHelper = new GameHelper(this, GameHelper.CLIENT_GAMES);
	        
	        // Registers this activity as listener, so sign-in results arrive in onSignInSucceeded
	        // and onSignInFailed.
	        mGooglePlayGameServicesHelper.setup(this);

	        // Enable debug logs (if applicable).
	        mGooglePlayGameServicesHelper.enableDebugLog(true);
        }
	}
	
	@Override
	public void onConfigurationChanged(Configuration conf)
	{
		CLlog.i(TAG, "onConfigurationChanged " + conf.orientation);
		super.onConfigurationChanged(conf);
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		CLlog.i(TAG, "OnNewIntent " + intent);
         
		super.onNewIntent(intent);
	
		setIntent(intent);
	}	
	
	public void startTimer()
	{
		// Removing pending posts first keeps repeated calls from stacking several self-reposting
		// chains; the first run comes 500 ms later.
		updateTimeHandler_.removeCallbacks(mUpdateTimeTask);
		updateTimeHandler_.postDelayed(mUpdateTimeTask, 500);
	}

	/**
	 * The only way to end the task's chain, since it reposts itself on every run.
	 */
	public void stopTimer()
	{
		updateTimeHandler_.removeCallbacks(mUpdateTimeTask);
	}

	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
									
			if (GLView_ != null)
				GLView_.updateUI();	// This fires every 500ms, not every frame
			
			// Reposted before update() so the chain continues even if updating fails; stopTimer
			// removes it.
			updateTimeHandler_.postDelayed(this, 500);

			update(); // this sets timePassed_
		}
	};
	
	public void update()
	{
		long now = System.currentTimeMillis();	
		// Example: previous count 10000 ms and now 10500 ms gives (10500 - 10000) / 1000 = 0.5
		// seconds.
		timePassed_ = (float)(now - lastTimeCount_) / 1000.0f; // seconds
		lastTimeCount_ = now;		
	}

	/**
	 * Builds the GL view and overlay once; later calls do nothing while GLView_ is non-null.
	 */
	void createGLViewIfNeeded()
	{
		if (GLView_==null)
		{
	        GLView_ = new CLengineGLSurfaceView(this, this);
	        GLView_.setZOrderOnTop(false);
			setContentView(GLView_);
			
			// Now we set up the "matchParentLayout_" et. al.
			matchParentLayout_ = new RelativeLayout(activity_);
			RelativeLayout.LayoutParams labelLayoutParams =
				    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			matchParentLayout_.setLayoutParams(labelLayoutParams);
			
			// Added after setContentView so the overlay sits above the GL view in the window
			// content.
			activity_.getWindow().addContentView(matchParentLayout_, labelLayoutParams);
		}		
	}
		
	@Override
	protected void onStart()
	{
		CLlog.i(TAG, "onStart");
		
		// Connects the downloader stub so progress callbacks resume while visible; a stub created
		// after this point is not connected until the next onStart.
		if (mDownloaderClientStub != null)
			mDownloaderClientStub.connect(this);
		
		super.onStart();
		
		mAnalyticsManager.onMainActivityStart();
		
        // If we have a GPGS helper, run its onStart() method.
        if (mGooglePlayGameServicesHelper != null)
        {
	        // If the user signed out previously, don't connect again on start
			boolean didSignOut = getPreferences(Context.MODE_PRIVATE).getBoolean("GPGS_DID_SIGN_OUT", false);
	        
			if (didSignOut)
			{
				mGooglePlayGameServicesHelper.setConnectOnStart(false);
			}
			
			mGooglePlayGameServicesHelper.onStart(this);
		}
	}

	@Override
	protected void onStop()
	{
		CLlog.i(TAG, "onStop");
		// Mirrors the connect in onStart so the stub does not receive callbacks while stopped.
		if (mDownloaderClientStub != null)
			mDownloaderClientStub.disconnect(this);
		
		super.onStop();
		
		mAnalyticsManager.onMainActivityStop();
		
        // If we have a GPGS helper, run its onstop() method
        if (mGooglePlayGameServicesHelper != null)
        {
        	mGooglePlayGameServicesHelper.onStop();
        }				
	}
		
	@Override
	protected void onRestart()
	{
		CLlog.i(TAG, "onRestart");
        
		super.onRestart();

		// Re-applies the saved orientation when coming back from the stopped state.
		if (requiredScreenOrientation_ >= 0)
			setRequestedOrientation(requiredScreenOrientation_);	
	}
	
	@Override
	protected void onPause()
	{
		CLlog.i(TAG, "libActivity::onPause");
        if (requiredScreenOrientation_ >= 0)
            setRequestedOrientation(requiredScreenOrientation_);
		
		super.onPause();
		
		// Hides the overlay window from the embedded SDK; onResume shows it again.
		PopUtils.hideWindow(this);			
		
		// Rendering and the UI timer stop on pause; onResume or regaining focus restarts them.
		stopTimer();

		if (GLView_!=null)
		{
			GLView_.onPause();
		}
		
		// The sensor is unregistered on each pause and registered again in onResume.
		if (mShakeSensor != null)	// Deregister the shake sensor if we paused.
			mShakeSensor.unregisterListener();		
	}
		
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		CLlog.i(TAG, "onWindowFocusChanged " + hasFocus);
		
		// Saved before any branch so onResume sees the current focus state.
		windowHasFocus = hasFocus;
		
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus)
		{
	        if (requiredScreenOrientation_ >= 0)
	            setRequestedOrientation(requiredScreenOrientation_);
			
			// On first launch the view is usually built here, because onResume only builds it when
			// the window already has focus.
			createGLViewIfNeeded();
									
			if (GLView_!=null)
			{
				GLView_.onResume();
			}			
			
			startTimer();
		}
		else
		{
			// Losing focus, for instance to a dialog, stops the timer and pauses rendering without
			// waiting for onPause.
			stopTimer();
			if (GLView_!=null)
			{
				GLView_.onPause();
			}
		}		
	}

	@Override
	protected void onResume()
	{
		CLlog.i(TAG, "onResume ");
		
		super.onResume();
		
		PopUtils.showWindow(this);			
        if (requiredScreenOrientation_ >= 0)
            setRequestedOrientation(requiredScreenOrientation_);
		
		// Without focus the view is not created or resumed here; onWindowFocusChanged(true) does
		// it later.
		if (windowHasFocus)
		{
			createGLViewIfNeeded();
						
			if (GLView_!=null)
			{
				GLView_.onResume();
			}			
			
			startTimer();
		}
		
		if (mShakeSensor != null)	// Register the shake sensor if we paused.
			mShakeSensor.registerListener();
	}
	
	@Override
	protected void onDestroy()
	{
		CLlog.i(TAG, "onDestroy");
		
		// Native teardown runs while the view reference still exists, then the static is cleared
		// so a new instance starts clean.
		nativeDone();
		GLView_ = null;
		
		super.onDestroy();
	}
	
	/**
	 * Queues work onto the GL render thread; when no view exists the runnable is dropped without
	 * running.
	 */
	public void runOnRenderThread(Runnable runnable)
	{
		if (GLView_ != null)
		{
			GLView_.queueEvent(runnable);
		}
	}

	@Override
	public void onBackPressed()
	{
		// The activity finishes only when native code returns false, meaning it did not consume
		// the back press.
		if (!nativeHandleBack())
			finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false keeps the options menu from appearing when native code handled the menu
		// key.
		if (nativeHandleMenu()) return false;
		
		return true;
	}
	
	/**
	 * Does nothing before the GL view exists.
	 */
	public static void systemUILowProfile(boolean dim)
	{
		if (GLView_!=null)
			GLView_.setDimUI(dim);
	}
	
	public static libActivity getActivityInstance()
	{
		return activity_;
	}

	public static CLfileManager getFileManager()
	{
		// Reads the instance field through activity_, so it depends on onCreate having run.
		return activity_.mFileManager;
	}
	
	public static boolean musicPlay(String fname, boolean isLooping)
	{
		CLlog.i(TAG, "musicPlay");
		// The music and sound methods forward to audioSystem_, which onCreate creates.
		return audioSystem_.musicPlay(fname, isLooping);
	}
	
	public static void musicPause()
	{
		CLlog.i(TAG, "musicPause");
		audioSystem_.musicPause();
	}
	
	public static void musicResume()
	{
		audioSystem_.musicResume();
	}
	
	public static void musicStop()
	{
		CLlog.i(TAG, "musicStop");
		audioSystem_.musicStop();
	}
	
	public static void musicVolume(float f)
	{
		CLlog.i(TAG, "musicVolume");
		audioSystem_.musicVolume(f);
	}

	
	/**
	 * Returns the id from the audio system that soundPlay takes.
	 */
	public static int soundLoad(String fname)
	{
		return audioSystem_.soundLoad(fname);
	}
	
	/**
	 * Returns the stream id that the pause, resume, stop, pitch and volume calls below take.
	 */
	public static int soundPlay(int soundId, float volume, float pitch, boolean loop)
	{
		return audioSystem_.soundPlay(soundId, volume, pitch, loop);
	}
	
	public static void soundPause(int streamID)
	{
		audioSystem_.soundPause(streamID);
	}
	
	public static void soundResume(int streamID)
	{
		audioSystem_.soundResume(streamID);
	}
	
	public static void soundStop(int streamID)
	{
		audioSystem_.soundStop(streamID);
	}
	
	public static void soundSetPitch(int streamID, float pitchAmount)
	{		
		audioSystem_.soundSetPitch(streamID, pitchAmount);
	}
	
	public static void soundSetVolume(int streamID, float gainAmount)
	{		
		audioSystem_.soundSetVolume(streamID, gainAmount);
	}

	/**
	 * Posted to the UI thread, because callers may be on the render thread; the URI goes to
	 * whatever app handles ACTION_VIEW.
	 */
	public static void openURL(final String url)
	{        
	    activity_.runOnUiThread(new Runnable() {
	           @Override
	           public void run() {
	                Intent intent = new Intent(Intent.ACTION_VIEW);
	                intent.setData(Uri.parse(url));
	                activity_.startActivity(intent);
	           }
	   });
	}
	
	/**
	 * Runs on the UI thread and does nothing if the overlay has not been built yet.
	 */
	public static void startWebView(final String url, final float ml, final float mt, final float mr, final float mb)
	{		
	    activity_.runOnUiThread(new Runnable() {
	           @Override
	           public void run() {
	        	   if (matchParentLayout_ != null)
	        	   {
	        		    webView_ = new WebView(activity_);
	        			RelativeLayout.LayoutParams labelLayoutParams =
	        				    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	        			// Margins are truncated to whole pixels, so 10.9 becomes 10.
	        			labelLayoutParams.setMargins((int)ml, (int)mt, (int)mr, (int)mb);
	        		    matchParentLayout_.addView(webView_, labelLayoutParams);
	        		    // Starts the page at 80 percent zoom.
	        		    webView_.setInitialScale(80);
	        		    webView_.loadUrl(url);
	        	   }
	           }	           
	   });
	}
	
	/**
	 * Removes the tracked web view from the overlay, then destroys it and clears the reference;
	 * with none tracked it does nothing.
	 */
	public static void endWebView()
	{		
	    activity_.runOnUiThread(new Runnable() {
	           @Override
	           public void run() {
	        	   if (webView_!=null)
	        	   {
	        		   if (matchParentLayout_ != null)
	        			   matchParentLayout_.removeView(webView_);
	        		   webView_.destroy();
	        		   webView_ = null;
	        	   }
	           }
	   });		
	}

	/**
	 * Returns false in every case; the purchase entry points below have empty bodies.
	 */
	public static boolean purchaseIsSupported()
	{
		return false; // purchasing is not supported.
	}
	
    public static final String getStoreName()
    {
    	return mStoreName;
    }
    
	public static void purchaseStart(String storeName)
	{
	}
	
	public static void purchaseRefreshProductDetails(String[] productIds)
	{
	}
	
	public static void purchaseItem(String productId)
	{
	}
	
	public static void purchaseRestoreMissingPurchases()
	{
	}
	
	/**
	 * Idempotent: showing while a wheel exists, or hiding when none exists, changes nothing; both
	 * paths post to the UI thread.
	 */
	public static void showProgressWheel(boolean show)
	{
		if (show)
		{						
		    // Local copy of the Activity.
		    final Activity self = activity_;
		    self.runOnUiThread(new Runnable() {
		    	@Override
		        public void run() {
			    	if (progressBar_ == null)
			    	{
			    		if (matchParentLayout_ != null)
			    		{
			    			progressBar_ = new ProgressBar(self, null, android.R.attr.progressBarStyleLarge);
			    			progressBar_.setIndeterminate(true);
			    			// A 150 by 150 pixel indeterminate wheel, centered in the overlay.
			    			RelativeLayout.LayoutParams progressLayoutParams =	new RelativeLayout.LayoutParams(150, 150);
			    		    progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);    			    			
			    			matchParentLayout_.addView(progressBar_, progressLayoutParams);
			    		}
			    	}
		    	}
		    });		    
		}
		else
		{	   		    
			// Local copy of the Activity.
		    final Activity self = activity_;
		    self.runOnUiThread(new Runnable() {
		    	@Override
		        public void run() {								    	
			    	// The reference is cleared even when the overlay is missing, so a later show
			    	// creates a new wheel.
			    	if (progressBar_ != null)
			    	{
						if (matchParentLayout_ != null)
							matchParentLayout_.removeView(progressBar_);
						progressBar_ = null;
			    	}
		    	}
		    });
		}		    
	}
	
	/**
	 * Shows a dialog on the UI thread and reports the choice to native code on the render thread:
	 * option1 sends 0, option2 sends 1, option3 sends 2.
	 */
	public static void launchAlertWithThreeOptions(final String title, final String body, final String option1, final String option2, final String option3)
	{
	    activity_.runOnUiThread(new Runnable() {
	           @Override
	           public void run() {														
	        	    AlertDialog.Builder builder = new AlertDialog.Builder(activity_);
	        	    builder.setTitle(title);
	        	    builder.setMessage(body);
	        	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        	        @Override
	        	        public void onClick(DialogInterface dialog, final int id) {
	        	        	// The dialog is closed before the choice is queued; if no GL view
	        	        	// exists the queued choice is dropped.
	        	        	dialog.cancel();
	        	        	activity_.runOnRenderThread(new Runnable() {
	        	        		@Override public void run()
	        	        		{
	        	        			if (id == DialogInterface.BUTTON_NEGATIVE)
	        	        				nativeHandleAlertOption(0);
	        	        			else if (id == DialogInterface.BUTTON_POSITIVE)
	        	        				nativeHandleAlertOption(1);
	        	        			else if (id == DialogInterface.BUTTON_NEUTRAL)
	        	        				nativeHandleAlertOption(2);
	        	        		}
	        	        	});         	        		
	        	        }
	        	    };
	        	    					
	        	    builder.setNegativeButton(option1, dialogClickListener);
	        	    builder.setPositiveButton(option2, dialogClickListener);
	        	    builder.setNeutralButton(option3, dialogClickListener);
	        	    builder.show();					
	           }
	    });		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		CLlog.d(TAG, "libActivity.onActivityResult - " + requestCode + "," + resultCode + "," + data);
		
		if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED && requestCode == GPGS_ACHIEVEMENT_AND_LEADERBOARD_ACTIVITY_REQUEST_CODE)
		{
			// We caught the case where the user signed out via the leaderboard/achievement interfaces' sign out button - we want to recognize this and treat it the same as our code's
			// clicking the sign out button - so we'll disconnect the GPGS API and disable in-game stuff assuming GPGS API to be unavailable to the game
			CLlog.i(TAG, "libActivity.onActivityResult - caught signout via leaderboard/achievement interface - disconnecting and disabling GPGS in-game");
				
			mGooglePlayGameServicesHelper.disconnect();
			// Native code is told at once that Play Games is unavailable, so in-game features turn
			// off.
			nativeSetGoogleGameServicesAvailable(false);
				
			// Make a note that we signed out, so that next time we can disable connection on startup
			SharedPreferences settings = activity_.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();				
			editor.putBoolean("GPGS_DID_SIGN_OUT", true);
			
			// commit writes the flag synchronously, so onStart in a later run reads the new value.
			editor.commit();				
			
	        // If we have a GPGS helper, make sure not to connect on startup
	        if (mGooglePlayGameServicesHelper != null)
	        {
	        	mGooglePlayGameServicesHelper.setConnectOnStart(false);
				// Suppresses the failure report that the disconnect would otherwise trigger on the
				// next connection attempt.
				mGooglePlayGameServicesHelper.setSkipNextConnectionFailure();
	        }					
		}
		else
		{		
			if (mGooglePlayGameServicesHelper != null)
				mGooglePlayGameServicesHelper.onActivityResult(requestCode, resultCode, data);
		}		
	}
	
	/**
	 * Sends a plain-text ACTION_SEND through a chooser titled with titleString; called directly,
	 * not posted to the UI thread.
	 */
	public static void share(String titleString, String textString, String imageFileName)
	{
	    CLlog.i(TAG, "share title " + titleString + " body " + textString + " imageFileName " + imageFileName);	    
	    
	    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		
	    	sharingIntent.setType("text/plain");
	    	sharingIntent.putExtra(Intent.EXTRA_TEXT, textString);
	    	activity_.startActivity(Intent.createChooser(sharingIntent, titleString));
	}	
	
	public static void rateApp()
	{
	    // Open the current app's page on the GP/Amazon app stores...
	    if (mStoreName.equals("AMAZON"))
	    {
	    	activity_.startActivity(
	    			new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + activity_.getPackageName())));
	    }
	    else if (mStoreName.equals("GOOGLE"))
	    {
	    	activity_.startActivity(
	    			new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity_.getPackageName())));
	    }	        
	    else
	    {
	    	CLlog.e(TAG, "rateApp: Unknown store!");
	    }
	}

	
	/**
	 * Uses the same store URIs as rateApp, so both land on the store listing for this package.
	 */
	public static void updateApp()
	{
	    // Open a page on the store listing where this game can be updated.
		if (mStoreName.equals("AMAZON"))
		{
			activity_.startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + activity_.getPackageName())));
		}
		else if (mStoreName.equals("GOOGLE"))
		{
			activity_.startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity_.getPackageName())));
		}        
		else
		{
			CLlog.e(TAG, "updateApp: Unknown store!");
		}		
	}

	/**
	 * Receives downloader service callbacks; created only when a download is needed and connected
	 * or disconnected in onStart and onStop.
	 */
	private IStub mDownloaderClientStub;
	
	/**
	 * @return true if a download was required.
	 * Progress and completion are then reported through 'onServiceConnected' and 'onDownloadStateChanged',
	 * which pass the result on to the file manager.
	 */
	public boolean checkForExpansionFileDownload()
	{
		// Returns false when no download is needed or the package lookup throws; in both cases the
		// stub stays null.
		CLlog.i(TAG, "[java] checkForExpansionFileDownload");
				
	    boolean downloadRequired = false;
		
		try
		{
	        // Build an Intent to start this activity from the Notification
	        Intent notifierIntent = new Intent(activity_, activity_.getClass());
	        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	        Intent.FLAG_ACTIVITY_CLEAR_TOP);	 
		    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request
		    // code 0 rather than creating a second one.
		    PendingIntent pendingIntent =
		        PendingIntent.getActivity(activity_, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		 		 		    
		    // Start the download service (if required)
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity_.getApplicationContext(),
			       pendingIntent, CLgooglePlayDownloaderService.class);
			
			// If a download is required, create the stub that receives the downloader's callbacks.
			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
			{
				CLlog.i(TAG, "checkForExpansionFileDownload - Download is required");
				
				// Keep the stub until the download is done
				mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(activity_, CLgooglePlayDownloaderService.class);
				
				downloadRequired = true;
				
				// Now tell the native code we're downloading.
				nativeSetExpansionFilesDownloading();				
			}
			else
			{
				CLlog.i(TAG, "checkForExpansionFileDownload - Download is NOT required");
			}			
		}
        catch (PackageManager.NameNotFoundException e)
        {
        	CLlog.i(TAG, "downloadExpansionFiles threw NameNotFoundException, message was " + e.getMessage());
        }
        		
        return (downloadRequired);		
	}
	
	@Override
	public void onServiceConnected(Messenger m)
	{				
		CLlog.i(TAG, "IDownloader interface: onServiceConnected!");
				
		// Wraps the service messenger in a proxy, then gives the service the stub's messenger so
		// state changes flow back here.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	private IDownloaderService mRemoteService;
	
	@Override
	public void onDownloadStateChanged(int newState)
	{
		CLlog.i(TAG, "IDownloader interface: onDownloadStateChanged " + newState);
		
		// Failures, cancellations and the cellular-permission pauses call
		// expansionFileDownloadFailed(false), and completion calls expansionFileDownloadCompleted.
		// The other pauses and in-progress states are only logged, and unknown states are ignored.
		switch (newState)
		{
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			CLlog.i(TAG, "IDownloader interface: onDownloadStateChanged STATE_FAILED_FETCHING_URL");
			mFileManager.expansionFileDownloadFailed(false);
			break;
		case IDownloaderClient.STATE_FAILED:
			CLlog.i(TAG, "IDownloader interface: onDownloadStateChanged STATE_FAILED");			
			mFileManager.expansionFileDownloadFailed(false);
			break;
		case IDownloaderClient.STATE_COMPLETED:
			CLlog.i(TAG, "IDownloader interface: onDownloadStateChanged STATE_COMPLETED");
			mFileManager.expansionFileDownloadCompleted();
			break;
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			CLlog.i(TAG, "IDownloader interface: onDownloadStateChanged STATE_PAUSED_BY_REQUEST");			
			break;
		case IDownloaderClient.STATE_PAUSED_ROAMING:
			CLlog.i(TAG, "IDownloader interface: onDownloadStateChanged STATE_PAUSED_ROAMING");
			break;
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			CLlog.i(TAG, "IDownloader interface: onDownloadStateChanged STATE_PAUSED_SDCARD_UNAVAILABLE");
			break;
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			CLlog.i(TAG, "IDownloader interface: onDownloadStateChanged STATE_FAILED_UNLICENSED");
			mFileManager.expansionFileDownloadFailed(false);			
			break;
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			CLlog.i(TAG, "IDownloader interface: onDownloadStateChanged STATE_PAUSED_NEED_CELLULAR_PERMISSION");
			mFileManager.expansionFileDownloadFailed(false);			
			break;
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			CLlog.i(TAG, "IDownloader interface: onDownloadStateChanged STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION");
			mFileManager.expansionFileDownloadFailed(false);			
			break;
		case IDownloaderClient.STATE_FETCHING_URL:
			CLlog.i(TAG, "IDownloader interface: onDownloadStateChanged STATE_FETCHING_URL");
			break;
		case IDownloaderClient.STATE_CONNECTING:
			CLlog.i(TAG, "IDownloader interface: onDownloadStateChanged STATE_CONNECTING");
			break;
		case IDownloaderClient.STATE_DOWNLOADING:
			CLlog.i(TAG, "IDownloader interface: onDownloadStateChanged STATE_DOWNLOADING");
			break;
		case IDownloaderClient.STATE_FAILED_CANCELED:
			CLlog.i(TAG, "IDownloader interface: onDownloadStateChanged STATE_FAILED_CANCELED");
			mFileManager.expansionFileDownloadFailed(false);			
			break;
		case IDownloaderClient.STATE_IDLE:
			CLlog.i(TAG, "IDownloader interface: onDownloadStateChanged STATE_IDLE");
			break;
		// The value 20, which the log names as a licensing connection error, is the only case that
		// passes true to expansionFileDownloadFailed.
		case 20: // licensing connection error
			CLlog.i(TAG, "IDownloader interface: onDownloadStateChanged STATE_FAILED_LICENSING_CONNECTION_ERROR");
			mFileManager.expansionFileDownloadFailed(true);			
			break;
		default:
			break;
		}		
	}    
	
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		// Progress is logged only; no progress value reaches the file manager or native code.
		CLlog.i(TAG, "IDownloader interface: onDownloadProgress");
	}

	private boolean isSignedIn()
    {
        // False when no helper exists, which is every build whose store name is not "GOOGLE".
        return (mGooglePlayGameServicesHelper != null && mGooglePlayGameServicesHelper.isSignedIn());
    }
	
	/**
	 * Null without a helper; the achievement and leaderboard calls only use it after isSignedIn
	 * has passed.
	 */
	private GoogleApiClient getApiClient()
	{
		GoogleApiClient result = null;
		if (mGooglePlayGameServicesHelper != null)
			result = mGooglePlayGameServicesHelper.getApiClient();
		return result;
	}
	
	
	private void beginUserInitiatedSignIn()
    {
        // Begin user-initiated sign in process. You should call this method when
        // the user clicks an explicit "Sign in" button.
        if (mGooglePlayGameServicesHelper != null)
        	mGooglePlayGameServicesHelper.beginUserInitiatedSignIn();
    }
	
	private void signOut()
    {
        // Sign out the user. After this, isSignedIn() will return false.
        if (mGooglePlayGameServicesHelper != null)
        	mGooglePlayGameServicesHelper.signOut();
    }
			
    @Override
    public void onSignInSucceeded()
    {
        // Handle a successful sign-in.
		CLlog.i(TAG, "Google Services SIGN IN SUCCEEDED");
		
		// Tell the Native code it can now use GPGS
		nativeSetGoogleGameServicesAvailable(true);
    }

    @Override
    public void onSignInFailed()
    {
        // Handle a failed sign-in. Many of these errors are handled by the GooglePlayServices
        // sdk, so a message does not need to be displayed to the user, but you will need
        // to reset your state or provide an opportunity for the user to retry.
    	CLlog.i(TAG, "Google Services SIGN IN FAILED - reason " + mGooglePlayGameServicesHelper.getSignInError());
    	
    	// Tell the Native code that the user isn't able to use GPGS
    	nativeSetGoogleGameServicesAvailable(false);
    }		
  
	/**
	 * Static entry point for native code; it forwards to the current instance.
	 */
	public static boolean setAchievementSteps(String CLACHIEVEMENT_ID, int stepsCompleted, int stepsMax)
	{
		// If stepsMax is greater than 1 the achievement is incremental and its steps are set to stepsCompleted;
		// otherwise the achievement is unlocked.
		return activity_.activitySetAchievementSteps(CLACHIEVEMENT_ID, stepsCompleted, stepsMax);		
	}
	
	private boolean activitySetAchievementSteps(String CLACHIEVEMENT_ID, int stepsCompleted, int stepsMax)
	{
		if (isSignedIn())
		{				
			// Find the string in the resources for this CLACHIEVEMENT_ID
			int stringID = getResources().getIdentifier(CLACHIEVEMENT_ID, "string", getPackageName());
			if (stringID > 0)
			{
				// Example: stepsMax 5 with stepsCompleted 3 sets 3 steps on an incremental
				// achievement, while stepsMax 1 or 0 unlocks the achievement outright.
				if (stepsMax > 1)
				{
					CLlog.i(TAG, "libActivity.activitySetAchievementSteps set " + stepsCompleted + " (of "+stepsMax+") for achievement ID " + CLACHIEVEMENT_ID + " resourceID " + stringID + " GPGS achievement ID " + getString(stringID));
					Games.Achievements.setSteps(getApiClient(), getString(stringID), stepsCompleted);
				}
				else
				{
					CLlog.i(TAG, "libActivity.activitySetAchievementSteps unlocking achievement ID " + CLACHIEVEMENT_ID + " resourceID " + stringID + " GPGS achievement ID " + getString(stringID));
					Games.Achievements.unlock(getApiClient(), getString(stringID));
				}								
				// True means the request was handed to the Games API, not that the server accepted
				// it.
				return true;
			}
			else
			{
				CLlog.i(TAG, "libActivity.activitySetAchievementSteps FAILED to set steps for achievement ID " + CLACHIEVEMENT_ID + " - no string resource found");
				return false;
			}				
		}
		else
		{
			CLlog.i(TAG, "libActivity.activitySetAchievementSteps FAILED to set steps for achievement ID " + CLACHIEVEMENT_ID + " - user not signed in");
			return false;
		}		
	}
	
	/**
	 * Static entry point for native code; it forwards to the current instance.
	 */
	public static boolean submitScoreToLeaderboard(String CLLEADERBOARD_ID, long score)
	{
		return activity_.activitySubmitScoreToLeaderboard(CLLEADERBOARD_ID, score);
	}
	
	private boolean activitySubmitScoreToLeaderboard(String CLLEADERBOARD_ID, long score)
	{
		if (isSignedIn())
		{				
			// Find the string in the resources for this CLLEADERBOARD_ID
			int stringID = getResources().getIdentifier(CLLEADERBOARD_ID, "string", getPackageName());
			if (stringID > 0)
			{
				CLlog.i(TAG, "libActivity.activitySubmitScoreToLeaderboard submitted score of " + score + " to leaderboard ID " + CLLEADERBOARD_ID);				
				Games.Leaderboards.submitScore(getApiClient(), getString(stringID), score);
				return true;
			}
			else
			{
				CLlog.i(TAG, "libActivity.activitySubmitScoreToLeaderboard FAILED to submit score to leaderboard ID " + CLLEADERBOARD_ID + " - no string resource found");
				return false;
			}				
		}
		else
		{
			CLlog.i(TAG, "libActivity.activitySubmitScoreToLeaderboard FAILED to submit score to leaderboard ID " + CLLEADERBOARD_ID + " - user not signed in");
			return false;
		}				
	}
	 
    /**
     * Shared by both Play Games screens so onActivityResult can spot a sign-out made inside
     * either.
     */
    final static int GPGS_ACHIEVEMENT_AND_LEADERBOARD_ACTIVITY_REQUEST_CODE = 1;
	public static void showAchievements()
	{		
		// Started for a result so that a sign-out in this screen reaches onActivityResult.
		activity_.startActivityForResult(Games.Achievements.getAchievementsIntent(activity_.getApiClient()), GPGS_ACHIEVEMENT_AND_LEADERBOARD_ACTIVITY_REQUEST_CODE);		
	}		
    
	public static void showLeaderboards()
	{
		activity_.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(activity_.getApiClient()), GPGS_ACHIEVEMENT_AND_LEADERBOARD_ACTIVITY_REQUEST_CODE);
	}
		
	/**
	 * Starts sign-in only when not signed in, then clears the saved sign-out flag and re-enables
	 * automatic connection before the sign-in outcome is known.
	 */
	public static void ggsSignIn()
	{				
		if (!activity_.isSignedIn())
		{
			activity_.beginUserInitiatedSignIn();
			
			// Reset the 'GPGS_DID_SIGN_OUT' flag in the activity's preferences
			SharedPreferences settings = activity_.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();				
			editor.putBoolean("GPGS_DID_SIGN_OUT", false);
			
			editor.commit();
			
			// If we have a GPGS helper, we'll set 'ConnectOnStart' back to true
	        if (activity_.mGooglePlayGameServicesHelper != null)
	        {
	        	activity_.mGooglePlayGameServicesHelper.setConnectOnStart(true);
	        }				
		}
		else
		{
			CLlog.i(TAG, "libActivity.ggsSignIn called but user is already signed in! Skipped.");
		}
	}

	/**
	 * Signs out, tells native code the services are gone and saves the sign-out flag, matching the
	 * sign-out path in onActivityResult apart from skipping the next connection failure.
	 */
	public static void ggsSignOut()
	{				
		if (activity_.isSignedIn())
		{
	        activity_.signOut();
	        nativeSetGoogleGameServicesAvailable(false);
			
			// Make a note that we signed out, so that next time we can disable connection on startup
			SharedPreferences settings = activity_.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();				
			editor.putBoolean("GPGS_DID_SIGN_OUT", true);
			
			editor.commit();
			
	        // If we have a GPGS helper, make sure not to connect on startup
	        if (activity_.mGooglePlayGameServicesHelper != null)
	        {
	        	activity_.mGooglePlayGameServicesHelper.setConnectOnStart(false);
	        }															
		}
		else
		{
			CLlog.i(TAG, "libActivity.ggsSignOut called but user is already signed out! Skipped.");
		}
	}	
}

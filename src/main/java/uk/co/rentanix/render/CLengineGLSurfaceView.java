/*
 * Hosts the OpenGL surface and passes each renderer callback (surface created, size changed, frame
 * drawn) to static native methods, so all drawing happens natively on the render thread that
 * GLSurfaceView starts for the renderer. A dim request may come from any thread, but it reaches
 * the system UI only when updateUI is next called on the UI thread.
 */
package uk.co.rentanix.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import uk.co.rentanix.snowman2014.library.libActivity;

/**
 * The GL view the engine draws into. Its renderer hands the surface and each frame to the engine.
 */
public class CLengineGLSurfaceView extends GLSurfaceView
{
	/**
	 * Written from any thread by setDimUI, applied on the UI thread by updateUI.
	 */
	private volatile boolean dimUI_ = false;

	public CLengineGLSurfaceView(Context context, libActivity activity)
	{
		super(context);
		// setRenderer must follow the super call, because setting the renderer starts the render
		// thread that makes the three callbacks below.
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
				nativeSurfaceCreated();
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height)
			{
				nativeSurfaceChanged(width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl)
			{
				nativeDrawFrame();
			}
		});
	}

	public void setDimUI(boolean dim)
	{
		dimUI_ = dim;
	}

	public void updateUI()
	{
		// VISIBLE clears low profile again, so every call applies the latest request in either
		// direction; it changes view state, so it belongs on the UI thread.
		setSystemUiVisibility(dimUI_ ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
	}

	private static native void nativeSurfaceCreated();
	private static native void nativeSurfaceChanged(int width, int height);
	private static native void nativeDrawFrame();
}

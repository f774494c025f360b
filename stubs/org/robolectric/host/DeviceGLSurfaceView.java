/*
 * Stand-in for the device's GL surface and OpenGL ES: under Robolectric a GLSurfaceView runs its GL
 * thread and queued events but has no EGL surface, so its Renderer is never called. Here the view's
 * surface is made once the view is attached and laid out (the holder's callbacks get
 * surfaceCreated, then surfaceChanged with the view's size, as a device's SurfaceView does), and the
 * view then calls its Renderer on its own GL thread: onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame each frame (about 60 a second), stopping on onPause and making the context again on
 * onResume. GL calls do nothing (GLES20 under Robolectric, the GL10 here). GLES20Device makes the
 * device report OpenGL ES 2.0 unless a test sets another ConfigurationInfo.
 * Active in every Robolectric run through src/test/resources/robolectric.properties.
 */
package org.robolectric.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(GLSurfaceView.class)
public class DeviceGLSurfaceView extends ShadowGLSurfaceView {

	@RealObject
	private GLSurfaceView view;
	/** The context's GL: every call does nothing and answers 0, false or null. */
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class },
			(proxy, method, args) -> method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);
	private GLSurfaceView.Renderer renderer;
	private boolean hasSurface, paused, running;
	private int width, height;
	/** id of the running frame loop; a new id stops the old loop */
	private volatile int loop;

	private final View.OnLayoutChangeListener layoutListener = (v, l, t, r, b, ol, ot, or, ob) -> {
		if (r - l == 0 || b - t == 0 || (hasSurface && r - l == width && b - t == height)) {
			return;
		}
		if (!hasSurface) {
			for (SurfaceHolder.Callback callback : getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(getFakeSurfaceHolder());
			}
		}
		for (SurfaceHolder.Callback callback : getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceChanged(getFakeSurfaceHolder(), PixelFormat.RGBA_8888, r - l, b - t);
		}
	};

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
		reflector(GLSurfaceViewReflector.class, view).setRenderer(renderer);
		view.addOnLayoutChangeListener(layoutListener);
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View v) {}

			public void onViewDetachedFromWindow(View v) {
				for (SurfaceHolder.Callback callback : getFakeSurfaceHolder().getCallbacks()) {
					callback.surfaceDestroyed(getFakeSurfaceHolder());
				}
			}
		});
	}

	@Implementation
	protected void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
	}

	@Implementation
	protected void surfaceChanged(SurfaceHolder holder, int format, final int w, final int h) {
		width = w;
		height = h;
		if (running) {
			view.queueEvent(() -> renderer.onSurfaceChanged(gl, w, h));
		} else {
			start();
		}
	}

	@Implementation
	protected void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		stop();
	}

	@Override
	@Implementation
	protected void onPause() {
		paused = true;
		stop();
	}

	@Override
	@Implementation
	protected void onResume() {
		paused = false;
		start();
	}

	/** A new EGL context on the GL thread: onSurfaceCreated, onSurfaceChanged, then the frames. */
	private void start() {
		if (!hasSurface || paused || running) {
			return;
		}
		running = true;
		final int id = ++loop;
		final int w = width, h = height;
		view.queueEvent(() -> {
			// The Renderer gets a null EGLConfig here, whereas GLSurfaceView on a device passes
			// the config it chose.
			renderer.onSurfaceCreated(gl, null);
			renderer.onSurfaceChanged(gl, w, h);
			drawFrame(id);
		});
	}

	private void stop() {
		running = false;
		loop++;
	}

	private void drawFrame(final int id) {
		if (id != loop) {
			return;
		}
		renderer.onDrawFrame(gl);
		try {
			Thread.sleep(16);
		} catch (InterruptedException e) {
			return;
		}
		// Frames keep coming about every 16 ms whatever the render mode is set to, whereas on a
		// device RENDERMODE_WHEN_DIRTY draws only after requestRender.
		view.queueEvent(() -> drawFrame(id));
	}

	@ForType(GLSurfaceView.class)
	interface GLSurfaceViewReflector {
		@Direct
		void setRenderer(GLSurfaceView.Renderer renderer);
	}

	/** The device's OpenGL ES version: 2.0 until a test sets its own ConfigurationInfo. */
	@Implements(ActivityManager.class)
	public static class GLES20Device extends ShadowActivityManager {
		public GLES20Device() {
			ConfigurationInfo info = new ConfigurationInfo();
			info.reqGlEsVersion = 0x20000;
			setDeviceConfigurationInfo(info);
		}
	}
}

/*
 * Picks the renderer once, in the constructor, from isSupportedGLES20. This class answers false,
 * so only a subclass can enable GLES 2.0. The client version and config chooser are set before
 * setRenderer, as GLSurfaceView requires. Lifecycle calls, surface size changes and picture
 * capture are then routed to that renderer.
 */
package jp.dalnodor.mikumikuphoto.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import jp.dalnodor.mikumikuphoto.event.IStorePictureCallback;
import jp.dalnodor.mikumikuphoto.event.OnSurfaceChangedListener;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.renderer.GLES10Renderer;
import jp.dalnodor.mikumikuphoto.renderer.GLES20Renderer;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.util.ProgressRunnable;

/**
 * モデルを描くGL画面。OpenGL ES 2.0 が使えれば GLES20Renderer、使えなければ GLES10Renderer で描く。
 * 下の写真・カメラ映像が透けるよう、アルファ付き(デプス・ステンシル付き)の透過サーフェスにする。
 */
public class GraphicSurfaceView extends GLSurfaceView {

	protected AbstractGLESRenderer renderer;
	private boolean canUseGLES20;
	private OnSurfaceChangedListener onSurfaceChangedListener;

	public GraphicSurfaceView(Context context, MikuPhotoSetting setting, ProgressRunnable initializeRunnable) {
		super(context);
		// Called from the constructor, so an override runs before the subclass's own fields are
		// initialised and must rely only on its argument.
		canUseGLES20 = isSupportedGLES20(context);
		if (canUseGLES20) {
			setEGLContextClientVersion(2);
			renderer = new GLES20Renderer(context, setting, initializeRunnable);
		} else {
			renderer = new GLES10Renderer(context, setting, initializeRunnable);
		}
		// Runs after canUseGLES20 is assigned, because an override may read canUseGLES20() to pick
		// the renderable type.
		chooseEGLConfig();
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setRenderer(renderer);
	}

	/**
	 * Froyo より前には GLES20 の API が無いので、ここでは常に false。
	 */
	protected boolean isSupportedGLES20(Context context) {
		return false;
	}

	/**
	 * RGBA8888、デプス16bit、ステンシル8bit。
	 */
	protected void chooseEGLConfig() {
		setEGLConfigChooser(8, 8, 8, 8, 16, 8);
	}

	public AbstractGLESRenderer getRenderer() {
		return renderer;
	}

	public boolean canUseGLES20() {
		return canUseGLES20;
	}

	public void setOnSurfaceChangedListener(OnSurfaceChangedListener onSurfaceChangedListener) {
		this.onSurfaceChangedListener = onSurfaceChangedListener;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		super.surfaceChanged(holder, format, w, h);
		// The listener is optional. It is told only after GLSurfaceView has handled the change
		// itself.
		if (onSurfaceChangedListener != null) {
			onSurfaceChangedListener.onSurfaceChanged(holder, format, w, h);
		}
	}

	/**
	 * 描画結果の読み出しはGLスレッドで行う。
	 */
	public void storeCompositePicture(final Bitmap backPicture, final IStorePictureCallback callback) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// backPicture and callback are captured as finals because this Runnable runs later
				// on the GL thread, not during this call.
				renderer.storeCompositePicture(backPicture, callback);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		renderer.onResume();
	}

	public void onDestroy() {
		renderer.onDestroy();
	}
}

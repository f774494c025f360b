/*
 * Supplies the two hooks that GraphicSurfaceView's constructor calls. GLES 2.0 support is read
 * from the device configuration. The config chooser is MultiSamplingConfigChooser when
 * VersionDependenceController allows it, otherwise the base fixed config. The chooser asks EGL for
 * 4 samples first, then for none, and throws if neither exists.
 */
package jp.dalnodor.mikumikuphoto.ui;

import android.app.ActivityManager;
import android.content.Context;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.util.ProgressRunnable;
import jp.dalnodor.mikumikuphoto.version.VersionDependenceController;

/**
 * Froyo 以降のGL画面。端末が OpenGL ES 2.0 を持てば GLES20 で描き、
 * マルチサンプリングが許される版ではそれを使う構成を選ぶ。
 */
public class NewGraphicSurfaceView extends GraphicSurfaceView {

	/** EGL_OPENGL_ES_BIT, EGL_OPENGL_ES2_BIT */
	private static final int EGL_OPENGL_ES_BIT = 1, EGL_OPENGL_ES2_BIT = 4;

	public NewGraphicSurfaceView(Context context, MikuPhotoSetting setting, ProgressRunnable initializeRunnable) {
		super(context, setting, initializeRunnable);
	}

	@Override
	protected boolean isSupportedGLES20(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means 2.0 and
		// any later version also passes.
		return 0x20000 <= activityManager.getDeviceConfigurationInfo().reqGlEsVersion;
	}

	@Override
	protected void chooseEGLConfig() {
		if (VersionDependenceController.isAllowMultiSumpling()) {
			// The renderable bit must match the context version chosen in the constructor, or the
			// chosen config may not support that context.
			setEGLConfigChooser(new MultiSamplingConfigChooser(canUseGLES20() ? EGL_OPENGL_ES2_BIT : EGL_OPENGL_ES_BIT));
		} else {
			super.chooseEGLConfig();
		}
	}

	/**
	 * RGBA8888、デプス16bit、ステンシル8bitに4xマルチサンプリング。無ければマルチサンプリング無し。
	 */
	private static class MultiSamplingConfigChooser implements EGLConfigChooser {
		private int renderableType;

		MultiSamplingConfigChooser(int renderableType) {
			this.renderableType = renderableType;
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			EGLConfig config = chooseConfig(egl, display, 4);
			if (config == null) {
				config = chooseConfig(egl, display, 0);
			}
			if (config == null) {
				throw new IllegalArgumentException("No config chosen");
			}
			return config;
		}

		private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, int samples) {
			// Sample buffers are requested only when samples is positive: 4 asks for 1 buffer and
			// 4 samples, while 0 asks for neither.
			int[] spec = {
					EGL10.EGL_RED_SIZE, 8,
					EGL10.EGL_GREEN_SIZE, 8,
					EGL10.EGL_BLUE_SIZE, 8,
					EGL10.EGL_ALPHA_SIZE, 8,
					EGL10.EGL_DEPTH_SIZE, 16,
					EGL10.EGL_STENCIL_SIZE, 8,
					EGL10.EGL_RENDERABLE_TYPE, renderableType,
					EGL10.EGL_SAMPLE_BUFFERS, (0 < samples ? 1 : 0),
					EGL10.EGL_SAMPLES, samples,
					EGL10.EGL_NONE
			};
			EGLConfig[] configs = new EGLConfig[1];
			int[] numConfig = new int[1];
			// Only the first match is kept. A false return or zero matches gives null, so the
			// caller can try the next sample count.
			if (!egl.eglChooseConfig(display, spec, configs, 1, numConfig) || numConfig[0] == 0) {
				return null;
			}
			return configs[0];
		}
	}
}

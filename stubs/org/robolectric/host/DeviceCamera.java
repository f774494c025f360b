/*
 * Stand-in for the phone's camera device (android.hardware.Camera) and for what its preview needs
 * (the TextureView's SurfaceTexture, which a device's hardware renderer makes). Before each run one
 * back camera with its sensor at 90 degrees is present: Camera.open() opens the first back camera,
 * or gives null when none is present (ShadowCamera.clearCameraInfo()), as on a device. Parameters
 * report the supported focus/scene/white balance/effect values; autoFocus answers; takePicture
 * stops the preview and hands the JPEG callback a plain frame of the picture size.
 * Active in every Robolectric run through src/test/resources/robolectric.properties and
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin (Installer).
 */
package org.robolectric.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

	/** Camera.Parameters のキー、初期値、対応値 */
	private static final String[][] MODES = {
		{ "focus-mode", "auto", "auto,infinity,macro,continuous-video,continuous-picture" },
		{ "scene-mode", "auto", "auto,action,portrait,landscape,night,night-portrait,theatre,beach,snow,sunset,steadyphoto,fireworks,sports,party,candlelight,hdr" },
		{ "whitebalance", "auto", "auto,incandescent,fluorescent,warm-fluorescent,daylight,cloudy-daylight,twilight,shade" },
		{ "effect", "none", "none,mono,negative,solarize,sepia,posterize,aqua" },
		{ "flash-mode", "off", "off,auto,on,torch" },
	};

	@RealObject
	private Camera camera;

	@Implementation
	protected static Camera open() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return Camera.open(i);
			}
		}
		return null;
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (parameters.get("effect-values") == null) {
			for (String[] mode : MODES) {
				parameters.set(mode[0], mode[1]);
				parameters.set(mode[0] + "-values", mode[2]);
			}
		}
		return parameters;
	}

	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		// Answers at once, inside the call and always with success; on a device the callback comes
		// later, after focusing, and may report failure.
		callback.onAutoFocus(true, camera);
	}

	/** 撮影はプレビューを止め、写真サイズの無地のフレームを JPEG で渡す。 */
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.rgb(96, 128, 160));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		stopPreview();
		if (shutter != null) shutter.onShutter();
		// The raw callback is never called, and the shutter and JPEG callbacks run before
		// takePicture returns; on a device they come later, and a raw callback that is given is
		// called too.
		if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), camera);
	}

	/** 各実行の前に、背面カメラ 1 台の端末に戻す。 */
	public static class Installer implements TestEnvironmentLifecyclePlugin {
		@Override
		public void onSetupApplicationState() {
			clearCameraInfo();
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
			info.orientation = 90;
			addCameraInfo(0, info);
			ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowCamera.class, "cameraParameters").clear();
		}
	}

	/** 実機では最初の描画で作られる SurfaceTexture を、大きさが決まった時点で作って渡す。 */
	@Implements(TextureView.class)
	public static class PreviewTexture extends ShadowTextureView {

		@Implementation
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			TextureView view = (TextureView) realView;
			if (view.getSurfaceTexture() != null || view.getSurfaceTextureListener() == null) {
				reflector(TextureViewReflector.class, view).onSizeChanged(w, h, oldw, oldh);
				return;
			}
			SurfaceTexture surface = new SurfaceTexture(false);
			view.setSurfaceTexture(surface);
			view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, w, h);
		}
	}

	@ForType(TextureView.class)
	interface TextureViewReflector {
		@Direct
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}
}

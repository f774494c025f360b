/*
 * Shows a live camera preview on a TextureView through the legacy Camera API and captures still
 * pictures, which are decoded to a Bitmap and handed to a listener. Surface callbacks and the
 * onResume/onPause hooks drive surfaceChanged, startCamera and stopCamera, which open the device
 * lazily, pick preview and picture sizes and reapply the remembered modes. The first successful
 * open records the supported mode lists and current modes once, and the mode setters accept only
 * listed values, restarting preview to apply them. The camera, isPreviewing and disableCamera
 * fields are shared by all paths, and once disableCamera is set the open, preview, capture and
 * setter paths return early. A capture runs takePicture, then optional autofocus, then
 * internalTakePicture, then onPictureTaken, so storePictureCallback and cameraEventListener must
 * be set before capturing.
 */
package jp.dalnodor.mikumikuphoto.ui.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.event.CameraEventListener;
import jp.dalnodor.mikumikuphoto.event.IStorePictureCallback;
import jp.dalnodor.mikumikuphoto.util.CollectionUtil;

public class CameraView extends TextureView implements TextureView.SurfaceTextureListener, Camera.PictureCallback {

	protected static final String TAG = "CameraView";

	/**
	 * Largest allowed difference between a candidate size's width/height ratio and the requested
	 * ratio; e.g. a 1280x720 target is 1.778, so 1280x768 (1.667, diff 0.111) is rejected while
	 * 1024x600 (1.707, diff 0.071) passes.
	 */
	protected static final double ASPECT_TOLERANCE = 0.1;

	protected SurfaceTexture surfaceTexture;
	protected Camera camera;
	/**
	 * True between a successful startPreview and stopCamera; surfaceChanged and startCamera read
	 * it to stop preview before reconfiguring.
	 */
	protected boolean isPreviewing = false;
	/**
	 * Set after the first read of supported lists and current modes, so reopening the camera keeps
	 * values chosen by the setters instead of device defaults.
	 */
	protected boolean isExtractedParameter = false;
	/**
	 * Becomes true when Camera.open fails twice; ensureCameraDevice returns at once while it is
	 * set, so it stays true for the life of the view.
	 */
	protected boolean disableCamera;
	/**
	 * Cleared by internalTakePicture when a capture started from autofocus fails; from then on
	 * takePicture skips autofocus.
	 */
	protected boolean enableAutoFocus = true;

	/**
	 * Filled once by ensureCameraDevice; each mode setter accepts only values contained in its
	 * list.
	 */
	protected List<String> supportedFocusModes;
	protected List<String> supportedFlashModes;
	protected List<String> supportedSceneModes;
	protected List<String> supportedWhiteBalance;
	protected List<String> supportedColorEffects;
	/**
	 * Current modes, first read from the device, then changed only by the setters after the camera
	 * accepts them, and reapplied by surfaceChanged.
	 */
	protected String focusMode;
	protected String flashMode;
	protected String sceneMode;
	protected String whiteBalance;
	protected String colorEffect;
	
	protected CameraEventListener cameraEventListener;
	protected IStorePictureCallback storePictureCallback;
	protected Activity activity;
	
	public CameraView(Activity activity) {
		super(activity);
		this.activity = activity;
		// Registers this view so the surface callbacks below open and release the camera.
		this.setSurfaceTextureListener(this);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Availability and size change share one path, which chooses sizes for the new width and
		// height.
		surfaceChanged(surface, width, height);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		surfaceChanged(surface, width, height);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		stopCamera();
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		// Invoked every time there's a new Camera preview frame
	}

	/**
	 * Errors anywhere here are logged, not thrown, so a failed setup leaves isPreviewing as it
	 * was.
	 */
	public void surfaceChanged(SurfaceTexture surfaceTexture, int w, int h) {
		try {
			Log.i(TAG, "surfaceChanged w=" + w + ", h=" + h);
			ensureCameraDevice();
			if (disableCamera) return;

			this.surfaceTexture = surfaceTexture;

			Camera.Parameters parameters = camera.getParameters();

			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			List<Camera.Size> picSizes = parameters.getSupportedPictureSizes();

			Camera.Size optimalSize = getOptimalPreviewSize(sizes, w, h);
			// The picture size is matched to the chosen preview size rather than to the view, so
			// preview and photo share nearly the same aspect ratio.
			Camera.Size optimalPicSize = getOptimalPreviewSize(picSizes, optimalSize.width, optimalSize.height);

			parameters.setPreviewSize(optimalSize.width, optimalSize.height);
			parameters.setPictureSize(optimalPicSize.width, optimalPicSize.height);
			parameters.setFocusMode(focusMode);
			// A camera without flash reports no flash mode, which the parameters do not take.
			if (flashMode != null) parameters.setFlashMode(flashMode);
			parameters.setSceneMode(sceneMode);
			parameters.setWhiteBalance(whiteBalance);
			parameters.setColorEffect(colorEffect);

			// Preview is stopped before new parameters such as preview size are applied.
			if (isPreviewing) {
				camera.stopPreview();
			}

			// On any failure the camera is released and opened again once and the same parameters
			// are applied; a second failure falls to the outer catch.
			try {
				setPreviewDisplay(this.surfaceTexture);
				camera.setParameters(parameters);
				camera.startPreview();
			} catch (Throwable e) {
				Log.i(TAG, " surfaceChanged retry:" + e.getMessage());
				stopCamera();
				ensureCameraDevice();
				setPreviewDisplay(this.surfaceTexture);
				camera.setParameters(parameters);
				camera.startPreview();
			}

			isPreviewing = true;
		} catch (Throwable e) {
			Log.e(TAG, " surfaceChanged error:" + getClass().getSimpleName(), e);
		}
	}

	/**
	 * Tries Camera.open, and once more after one second; a second failure sets disableCamera and
	 * shows a toast.
	 */
	protected void ensureCameraDevice() {
		if (camera != null || disableCamera) return;
		try {
			camera = Camera.open();
		} catch (Throwable e) {
			try {
				Thread.sleep(1000);
				camera = Camera.open();
			} catch (Throwable ee) {
			}
		}

		disableCamera = camera == null;
		if (disableCamera) {
			Toast.makeText(activity, R.string.message_fail_open_camera, Toast.LENGTH_LONG).show();
			return;
		}
		try {
			// Only the first successful open records lists and modes; later opens keep the stored
			// values.
			if (!isExtractedParameter) {
				Camera.Parameters parameters = camera.getParameters();
				supportedFocusModes = CollectionUtil.safeGet(parameters.getSupportedFocusModes());
				supportedFlashModes = CollectionUtil.safeGet(parameters.getSupportedFlashModes());
				supportedSceneModes = CollectionUtil.safeGet(parameters.getSupportedSceneModes());
				supportedWhiteBalance = CollectionUtil.safeGet(parameters.getSupportedWhiteBalance());
				supportedColorEffects = CollectionUtil.safeGet(parameters.getSupportedColorEffects());

				focusMode = parameters.getFocusMode();
				flashMode = parameters.getFlashMode();
				sceneMode = parameters.getSceneMode();
				whiteBalance = parameters.getWhiteBalance();
				colorEffect = parameters.getColorEffect();

				isExtractedParameter = true;
			}
		} catch (Throwable e) {
			Log.e(TAG, " ensureCameraDevice error:" + getClass().getSimpleName(), e);
		}
	}

	/**
	 * An IOException while binding the texture is only logged.
	 */
	protected void setPreviewDisplay(SurfaceTexture surfaceTexture) {
		Log.i(TAG, "setPreviewDisplay");
		if (disableCamera) return;
		try {
			camera.setPreviewTexture(surfaceTexture);
		} catch (IOException e) {
			Log.e(TAG, "setPreviewDisplay", e);
		}
	}

	/**
	 * A running preview is fully released and the camera reopened, so a resumed view always gets a
	 * fresh device bound to the surfaceTexture last stored by surfaceChanged.
	 */
	public void startCamera() {
		Log.i(TAG, "startCamera");
		if (isPreviewing) {
			stopCamera();
		}
		ensureCameraDevice();
		if (disableCamera) return;

		if (!isPreviewing) {
			Log.i(TAG, "startCamera previewStart");
			setPreviewDisplay(surfaceTexture);
			camera.startPreview();
			isPreviewing = true;
		}
	}

	/**
	 * Does nothing when no camera is open; otherwise releases the device so the next
	 * ensureCameraDevice opens it anew, while the supported lists and stored modes are kept.
	 */
	public void stopCamera() {
		Log.i(TAG, "stopCamera");
		if (camera != null) {
			Log.i(TAG, "stopCamera release");
			camera.stopPreview();
			camera.release();
			camera = null;
			isPreviewing = false;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Event
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	public void onResume() {
		startCamera();
	}

	public void onPause() {
		stopCamera();
	}

	public void onDestoroy() {
		stopCamera();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Capture
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	public void takePicture() {
		// Announces the capture to storePictureCallback before focusing or shooting.
		if (disableCamera) return;

		storePictureCallback.onPrepareStorePicture();

		// Autofocus runs only when the stored focus mode is auto and no earlier autofocus capture
		// failed.
		if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) && enableAutoFocus) {
			try {
				camera.autoFocus(new Camera.AutoFocusCallback() {
					public void onAutoFocus(boolean success, Camera camera) {
						CameraView.this.onAutoFocus();
					}
				});
			} catch (Throwable e) {
				Log.e(TAG, "auto focus error:" + e.getMessage());
				// If autoFocus itself throws, capture proceeds as if from autofocus, so a further
				// failure also turns autofocus off.
				internalTakePicture(true);
			}
		} else {
			internalTakePicture(false);
		}
	}

	/**
	 * Called from the autofocus callback whatever its success flag, so a failed focus still
	 * captures.
	 */
	public void onAutoFocus() {
		internalTakePicture(true);
	}

	/**
	 * If capture fails, preview is stopped and the capture is retried once from a new thread after
	 * one second, with preview started again. A failure on the autofocus path also turns autofocus
	 * off for all later captures.
	 */
	protected void internalTakePicture(boolean fromAutoFocus) {
		try {
			// Only the JPEG callback is passed, so onPictureTaken receives compressed image bytes.
			camera.takePicture(null, null, CameraView.this);
		} catch (Throwable e) {
			Log.e(TAG, "onAutoFocus error:" + e.getMessage());
			if (fromAutoFocus) enableAutoFocus = false;
			camera.stopPreview();

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ignored) {
					}
					// A camera captures only while previewing.
					camera.startPreview();
					camera.takePicture(null, null, CameraView.this);
				}
			}).start();
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Bitmap bitmap = null;
		try {
			// A decode failure leaves bitmap null, and that null is still passed on below.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Throwable e) {
			Log.e(TAG, "onPictureTaken error:" + getClass().getSimpleName(), e);
		}
		try {
			onPictureTaken(bitmap);
			// Preview stops after a capture, so it is restarted here; an exception from the
			// listener skips this restart.
			camera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "onPictureTaken error:" + getClass().getSimpleName(), e);
		}
	}

	/**
	 * Hook for subclasses to transform the image before it reaches the listener.
	 */
	protected void onPictureTaken(Bitmap bitmap) {
		cameraEventListener.onPictureTaken(bitmap, storePictureCallback);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Etc
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	public void setCameraEventListeners(CameraEventListener listener) {
		this.cameraEventListener = listener;
	}

	/**
	 * Picks the size whose ratio is within ASPECT_TOLERANCE of w/h and whose height is nearest h;
	 * e.g. for 1280x720 with 640x480, 1920x1080 and 1280x720, the first is rejected by ratio,
	 * 1920x1080 differs by 360 and 1280x720 by 0, so 1280x720 wins. Ties keep the earlier entry
	 * because the comparison is strict.
	 */
	protected Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		double aspectRatio = (double) w / h;
		// With no list to choose from, the requested size itself is returned.
		if (sizes == null) return camera.new Size(w, h);

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - aspectRatio) > ASPECT_TOLERANCE) continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// When no size passes the ratio test, the nearest height alone decides.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	public void setStorePictureCallback(IStorePictureCallback storePictureCallback) {
		this.storePictureCallback = storePictureCallback;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Panel Interface
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	public String getFocusMode() {
		return focusMode;
	}

	/**
	 * Updates the field only after setParameters succeeds, so a rejected value leaves the stored
	 * mode unchanged; the preview is stopped and restarted around the change.
	 */
	public void setFocusMode(String focusMode) {
		if (disableCamera || !supportedFocusModes.contains(focusMode)) return;
		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFocusMode(focusMode);
			camera.stopPreview();
			camera.setParameters(parameters);
			camera.startPreview();

			this.focusMode = focusMode;
		} catch (Throwable e) {
			Log.e(TAG, " setFocusMode error:" + getClass().getSimpleName(), e);
		}
	}

	public String getFlashMode() {
		return flashMode;
	}

	/**
	 * Same checks and preview restart as setFocusMode, applied to flash mode.
	 */
	public void setFlashMode(String flashMode) {
		if (disableCamera || !supportedFlashModes.contains(flashMode)) return;
		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(flashMode);
			camera.stopPreview();
			camera.setParameters(parameters);
			camera.startPreview();

			this.flashMode = flashMode;
		} catch (Throwable e) {
			Log.e(TAG, " setFlashMode error:" + getClass().getSimpleName(), e);
		}
	}

	public String getSceneMode() {
		return sceneMode;
	}

	/**
	 * Same checks and preview restart as setFocusMode, applied to scene mode.
	 */
	public void setSceneMode(String sceneMode) {
		if (disableCamera || !supportedSceneModes.contains(sceneMode)) return;
		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setSceneMode(sceneMode);
			camera.stopPreview();
			camera.setParameters(parameters);
			camera.startPreview();

			this.sceneMode = sceneMode;
		} catch (Throwable e) {
			Log.e(TAG, " setSceneMode error:" + getClass().getSimpleName(), e);
		}
	}

	public String getWhiteBalance() {
		return whiteBalance;
	}

	/**
	 * Same checks and preview restart as setFocusMode, applied to white balance.
	 */
	public void setWhiteBalance(String whiteBalance) {
		if (disableCamera || !supportedWhiteBalance.contains(whiteBalance)) return;
		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setWhiteBalance(whiteBalance);
			camera.stopPreview();
			camera.setParameters(parameters);
			camera.startPreview();

			this.whiteBalance = whiteBalance;
		} catch (Throwable e) {
			Log.e(TAG, " setWhiteBalance error:" + getClass().getSimpleName(), e);
		}
	}

	public String getColorEffect() {
		return colorEffect;
	}

	/**
	 * Same checks and preview restart as setFocusMode, applied to color effect.
	 */
	public void setColorEffect(String colorEffect) {
		if (disableCamera || !supportedColorEffects.contains(colorEffect)) return;
		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setColorEffect(colorEffect);
			camera.stopPreview();
			camera.setParameters(parameters);
			camera.startPreview();

			this.colorEffect = colorEffect;
		} catch (Throwable e) {
			Log.e(TAG, " setColorEffect error:" + getClass().getSimpleName(), e);
		}
	}

	/**
	 * Lists come from the first successful open and stay unset while the camera has never opened.
	 */
	public List<String> getSupportedFocusModes() {
		return supportedFocusModes;
	}

	public List<String> getSupportedFlashModes() {
		return supportedFlashModes;
	}

	public List<String> getSupportedSceneModes() {
		return supportedSceneModes;
	}

	public List<String> getSupportedWhiteBalance() {
		return supportedWhiteBalance;
	}

	public List<String> getSupportedColorEffects() {
		return supportedColorEffects;
	}

	/**
	 * Stays true once both open attempts have failed.
	 */
	public boolean isDisableCamera() {
		return disableCamera;
	}
}

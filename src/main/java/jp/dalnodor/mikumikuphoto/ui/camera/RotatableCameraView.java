/*
 * Makes preview and captured pictures follow the screen rotation. It keeps the device's current
 * preview size, picks a picture size matching it, and sets the display orientation from the
 * mounting angle of camera 0 and the display rotation. Each captured bitmap is rotated by that
 * same angle before reaching the listener. Unlike the base view, surfaceChanged here does not
 * reapply the stored modes, and the class reports Gingerbread as its minimum platform version.
 */
package jp.dalnodor.mikumikuphoto.ui.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.util.List;

import jp.dalnodor.mikumikuphoto.version.IVersionDependence;

public class RotatableCameraView extends CameraView implements IVersionDependence {

	protected static final String TAG = "RotatableCameraView";

	public RotatableCameraView(Activity activity) {
		super(activity);
	}

	@Override
	public int getMinSupportVersion() {
		return Build.VERSION_CODES.GINGERBREAD;
	}

	@Override
	public void surfaceChanged(SurfaceTexture surfaceTexture, int w, int h) {
		Log.i(TAG, "surfaceChanged w=" + w + ", h=" + h);
		try {
			ensureCameraDevice();
			if (disableCamera) return;

			this.surfaceTexture = surfaceTexture;

			int displayOrientation = calcDisplayOrientation();
			Camera.Parameters parameters = camera.getParameters();
			// The preview size stays the device's current one; only the picture size is chosen to
			// match it.
			Camera.Size optimalPicSize = calcPictureSize(parameters);

			parameters.setPictureSize(optimalPicSize.width, optimalPicSize.height);
			if (isPreviewing) {
				camera.stopPreview();
			}

			try {
				setPreviewDisplay(surfaceTexture);
				camera.setDisplayOrientation(displayOrientation);
				camera.setParameters(parameters);
				camera.startPreview();
			} catch (Throwable e) {
				Log.i(TAG, " surfaceChanged retry:" + e.getMessage());
				// Retries once with a freshly opened camera and the same orientation and
				// parameters.
				forceRestartCamera(displayOrientation, parameters);
			}

			isPreviewing = true;
		} catch (Throwable e) {
			Log.e(TAG, " surfaceChanged error:" + getClass().getSimpleName(), e);
		}
	}

	private Camera.Size calcPictureSize(Camera.Parameters parameters) {
		List<Camera.Size> picSizes = parameters.getSupportedPictureSizes();
		Camera.Size previewSize = parameters.getPreviewSize();
		return getOptimalPreviewSize(picSizes, previewSize.width, previewSize.height);
	}

	/**
	 * Any failure here propagates to the caller, where surfaceChanged's outer catch logs it.
	 */
	protected void forceRestartCamera(int displayOrientation, Camera.Parameters parameters) {
		stopCamera();
		ensureCameraDevice();
		setPreviewDisplay(surfaceTexture);
		camera.setDisplayOrientation(displayOrientation);
		camera.setParameters(parameters);
		camera.startPreview();
	}

	@Override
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

			// Sizing or orientation errors are only logged, and preview starts anyway with
			// whatever the device has.
			try {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size optimalPicSize = calcPictureSize(parameters);

				parameters.setPictureSize(optimalPicSize.width, optimalPicSize.height);
				camera.setDisplayOrientation(calcDisplayOrientation());
				camera.setParameters(parameters);
			} catch (Throwable e) {
				Log.e(TAG, " startCamera setParameter or setDisplayOrientation error:" + getClass().getSimpleName(), e);
			}
			camera.startPreview();

			isPreviewing = true;
		}
	}

	/**
	 * Combines the mounting angle of camera 0 with the display rotation; e.g. a sensor at 90 shown
	 * in portrait (0) gives 90, and in landscape (90) gives 0.
	 */
	protected int calcDisplayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		// Adding 360 keeps the result non-negative, e.g. orientation 0 with rotation 270 gives (0
		// - 270 + 360) % 360 = 90.
		return (info.orientation - degrees + 360) % 360;
	}

	@Override
	protected void onPictureTaken(Bitmap rawBitmap) {
		Bitmap resultBitmap = null;
		try {
			int w = rawBitmap.getWidth();
			int h = rawBitmap.getHeight();
			Matrix mtx = new Matrix();
			mtx.postRotate(calcDisplayOrientation());

			resultBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, w, h, mtx, true);
		} catch (Throwable e) {
			Log.e(TAG, "onPictureTaken error:" + getClass().getSimpleName(), e);
		} finally {
			cameraEventListener.onPictureTaken(resultBitmap, storePictureCallback);
		}
	}

}

/*
 * Camera-mode screen built on the shared GL activity base, adding a shutter button and a
 * camera-settings button. On creation it registers listeners on the CameraView held by
 * InstanceHolder. A taken picture then goes to the surface view for compositing, and a
 * StorePictureCallback is told when storing starts and ends. While a picture is being stored, the
 * shutter and photo-list buttons are disabled. Afterwards, on the UI thread, the camera image is
 * stretched to the configured size and the rendered bitmap is drawn over it. The result goes into
 * the media store, and either the saved image or a failure toast is shown.
 */
package jp.dalnodor.mikumikuphoto.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.constants.MikuPhotoConstants;
import jp.dalnodor.mikumikuphoto.controller.CameraSettingChanger;
import jp.dalnodor.mikumikuphoto.event.CameraEventListener;
import jp.dalnodor.mikumikuphoto.event.IStorePictureCallback;
import jp.dalnodor.mikumikuphoto.ui.camera.CameraView;
import jp.dalnodor.mikumikuphoto.util.AndroidImageUtil;
import jp.dalnodor.mikumikuphoto.version.VersionDependenceController;

public class CameraGLActivity extends AbstractGLActivity {

	/** タグ */
	private static final String TAG = "CameraGLActivity";

	/** カメラ設定変更ヘルパークラス */
	private CameraSettingChanger cameraSettingChanger;

	/** カメラ設定ボタン */
	private Button cameraSettingButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VersionDependenceController.settingOrientation(this);

		// Created before installCameraEvent and before any button listener exists, so a settings
		// click always finds a helper.
		cameraSettingChanger = new CameraSettingChanger();

		// カメライベントリスナーの設定
		installCameraEvent();
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		// シャッターボタン
		shutterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onShutterButtonClick();
			}
		});

		// カメラセッティングボタン
		cameraSettingButton = (Button) findViewById(R.id.buttonSettingCamera);
		cameraSettingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCameraSettingButtonClick();
			}
		});
	}

	/**
	 * インスタンスホルダのCameraViewに対してイベントリスナーをインストールします。
	 */
	private void installCameraEvent() {
		CameraView cameraView = InstanceHolder.getCamera();

		// Listeners are installed only from onCreate, so a CameraView registered after this point
		// gets none from this activity.
		if (cameraView == null) {
			return;
		}

		// The callback supplied by CameraView is passed through unchanged to
		// storeCompositePicture, together with the camera bitmap.
		cameraView.setCameraEventListeners(new CameraEventListener() {
			public void onPictureTaken(Bitmap bitmap,
					IStorePictureCallback callback) {
				surfaceView.storeCompositePicture(bitmap, callback);
			}
		});
		cameraView.setStorePictureCallback(new StorePictureCallback());
	}

	/**
	 * シャッターボタン押下時の振る舞い
	 */
	private void onShutterButtonClick() {
		CameraView cameraView = InstanceHolder.getCamera();
		// Clicks are ignored while no camera view is registered or it reports the camera disabled;
		// the settings button uses the same guard.
		if (cameraView == null || cameraView.isDisableCamera()) {
			return;
		}

		cameraView.takePicture();
	}

	/**
	 * 設定ボタン押下時の振る舞い
	 *
	 * 設定ダイアログを表示
	 */
	private void onCameraSettingButtonClick() {
		CameraView cameraView = InstanceHolder.getCamera();
		if (cameraView == null || cameraView.isDisableCamera()) {
			return;
		}

		// The dialog receives the camera view, the surface view's GLES 2.0 capability flag and the
		// renderer held by the base class.
		cameraSettingChanger.showDialog(this, cameraView,
				surfaceView.canUseGLES20(), renderer);
	}

	@Override
	public void onShowSettingDialog() {
		super.onShowSettingDialog();
		// カメラ設定ダイアログ用のボタンは隠す
		cameraSettingButton.setVisibility(View.GONE);
	}

	@Override
	public void onDismissSettingDialog() {
		super.onDismissSettingDialog();
		// カメラ設定ダイアログが非表示になったので復活させる
		cameraSettingButton.setVisibility(View.VISIBLE);
	}

	/**
	 * CameraViewから呼び出される写真保存通知用クラス
	 *
	 */
	private class StorePictureCallback implements IStorePictureCallback {

		/**
		 * Disabling both buttons blocks a second shutter press or opening the photo list while a
		 * save is running; doOnStoredPicture re-enables them on every path.
		 */
		public void onPrepareStorePicture() {
			shutterButton.setEnabled(false);
			photoListButton.setEnabled(false);
		}

		public void onStoredPicture(final Bitmap cameraBitmap,
				final Bitmap rendererBitmap) {

			// The work is posted to the UI thread because it updates buttons, shows a toast or
			// dialog, and uses the content resolver from the activity.
			runOnUiThread(new Runnable() {
				public void run() {
					doOnStoredPicture(cameraBitmap, rendererBitmap);
				}
			});
		}

		private void doOnStoredPicture(Bitmap cameraPicture,
				Bitmap rendererBitmap) {
			Uri resultImageUri = null;

			try {
				// The output size comes from setting.width and setting.height, not from the camera
				// bitmap. With a null source rect, the whole camera picture is stretched into that
				// rectangle; a 1280x720 picture with a 960x540 setting is scaled to 960x540. The
				// rendered bitmap is then drawn unscaled at the origin on top.
				Bitmap result = Bitmap.createBitmap(setting.width,
						setting.height, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(result);
				Rect clipRect = new Rect(0, 0, setting.width, setting.height);
				c.drawBitmap(cameraPicture, null, clipRect, null);
				c.drawBitmap(rendererBitmap, 0, 0, null);

				// A null Uri from insertImage, or any Throwable (including OutOfMemoryError)
				// caught below, leaves resultImageUri null and leads to the failure toast.
				resultImageUri = AndroidImageUtil.insertImage(
						getContentResolver(), result, MikuPhotoConstants.FileFormat
								.safeValuOf(setting.fileFormat),
						CameraGLActivity.this);
			} catch (Throwable t) {
				Log.e(TAG, "", t);
			}

			// Reached whether or not saving succeeded, so the buttons disabled in
			// onPrepareStorePicture are always restored.
			shutterButton.setEnabled(true);
			photoListButton.setEnabled(true);

			if (resultImageUri == null) {
				Toast.makeText(CameraGLActivity.this,
						R.string.message_fail_store_picture, Toast.LENGTH_SHORT)
						.show();
			} else {
				photoViewer
						.showDialog(CameraGLActivity.this, resultImageUri);
			}
		}

	}

	@Override
	protected int getLayoutResourceID() {
		return R.layout.main_camera_view;
	}

}

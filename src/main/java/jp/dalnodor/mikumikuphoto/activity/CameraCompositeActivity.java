/*
 * Hosts a full-screen camera view built by VersionDependenceController and registers it in
 * InstanceHolder. Lifecycle calls are forwarded to the camera view, and two version-dependent
 * overlay steps run once each, during creation and on first window attach. The activity finishes
 * when a started activity returns RESULT_CANCELED.
 */
package jp.dalnodor.mikumikuphoto.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.ui.camera.CameraView;
import jp.dalnodor.mikumikuphoto.version.VersionDependenceController;

public class CameraCompositeActivity extends Activity{

	private static final String TAG = "CameraCompositeActivity";

	private CameraView cameraView;

	private boolean isInitialized;

	private boolean isOverlayActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initializeOnce();

	}

	/**
	 * The flag makes repeat calls do nothing. The controller is initialized and orientation set
	 * before the camera view is created and shown, and the overlay hook runs last.
	 */
	private void initializeOnce() {
		if (isInitialized) {
			return;
		}
		VersionDependenceController.initialize();
		VersionDependenceController.settingOrientation(this);
		initCameraView();
		setContentView(cameraView);
		VersionDependenceController.overlayCameraActivityOnInitializeByCompositeActivity(this);
		isInitialized = true;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The flag limits the overlay step to the first time the window is attached.
		if (isOverlayActivity) {
			return;
		}
		VersionDependenceController.overlayCameraActivityOnAttachedToWindowByCompositeActivity(this);
		isOverlayActivity = true;
	}

	private void initCameraView() {

		cameraView = VersionDependenceController.createCameraView(this);
		// Registering the view globally makes the camera available to other code through
		// InstanceHolder.
		InstanceHolder.setCamera(cameraView);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		cameraView.onResume();
		super.onResume();

	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		cameraView.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		cameraView.onDestoroy();

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onRestart() {
		Log.i(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
	}

	/**
	 * Any other result code is ignored and the camera activity stays open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_CANCELED) {
			finish();
		}
	}

}

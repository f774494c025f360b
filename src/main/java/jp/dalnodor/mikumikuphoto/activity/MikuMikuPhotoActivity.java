/*
 * Entry screen with two buttons, one starting the camera-mode composite activity and one the
 * photo-mode composite activity. On first creation it asks for camera and external-storage-write
 * permission if either is missing. Both modes are started for a result, and a cancelled result
 * finishes this activity as well. The remaining lifecycle overrides only log and delegate.
 */
package jp.dalnodor.mikumikuphoto.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.util.Permissions;

/**
 * エントリーポイントとなるActivity
 *
 */
public class MikuMikuPhotoActivity extends Activity {

	/** タグ */
	private static final String TAG = "MikuMikuPhotoActivity";

	/**
	 * Guards initializeOnce within this instance; a recreated activity starts with false and runs
	 * the setup again.
	 */
	private boolean isInitialized;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		// Both window settings are applied before setContentView, since Android requires
		// requestWindowFeature to be called before content is added.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.entry);
		initializeOnce();
	}

	/**
	 * コンポーネントと1度だけ行う初期化処理
	 *
	 */
	private void initializeOnce() {
		if (isInitialized) {
			return;
		}

		Button cameraButton = (Button) findViewById(R.id.buttonEntryCamera);
		Button photoButton = (Button) findViewById(R.id.buttonEntryPhoto);

		cameraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onEntryCameraButtonClick();
			}
		});

		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onEntryPhotoButtonClick();
			}
		});

		// Only the missing ones trigger a request; the request is asynchronous and setup continues
		// without waiting for the answer.
		String[] requiredPermission = new String[] {
				Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE };

		if (!Permissions.hasPermissions(this, requiredPermission)) {
			ActivityCompat.requestPermissions(this, requiredPermission, 1);
		}

		isInitialized = true;
	}

	/**
	 * CAMERAボタンが押下された場合のイベント
	 */
	private void onEntryCameraButtonClick() {
		Intent intent = new Intent(this, CameraCompositeActivity.class);
		// Both modes use request code 0; onActivityResult looks only at the result code.
		startActivityForResult(intent, 0);
	}

	/**
	 * PHOTOボタンが押下された場合のイベント
	 */
	private void onEntryPhotoButtonClick() {
		Intent intent = new Intent(this, PhotoCompositeActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED is also the default when a child finishes without setting a result, so
		// backing out of a mode closes this screen; any other code keeps it open.
		if (resultCode == RESULT_CANCELED) {
			finish();
		}
	}

}

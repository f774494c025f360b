/*
 * Photo-mode host that shows a full-screen ImageView with a black background. The ImageView is
 * published through InstanceHolder so that PhotoGLActivity can display the chosen photo in it.
 * When the window is attached, this activity launches PhotoGLActivity over it. A cancelled result
 * from that overlay finishes this host too.
 */
package jp.dalnodor.mikumikuphoto.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.version.VersionDependenceController;

/**
 * 写真モードの合成Activity
 * <p>
 * ImageViewとPhoto用GLActivityを起動する。
 * </p>
 */
public class PhotoCompositeActivity extends Activity {

	/** タグ */
	private static final String TAG = "PhotoCompositeActivity";

	private ImageView imageView;

	private boolean isInitialized;

	/** PhotoGLActivityが重畳済みかどうかのフラグ */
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
	 * アプリケーション開始時に1度だけ行う初期化処理
	 */
	private void initializeOnce() {
		if (isInitialized) {
			return;
		}

		VersionDependenceController.initialize();
		initImageView();

		setContentView(imageView);

		isInitialized = true;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The flag limits the overlay launch to the first attach in this instance.
		if (!isOverlayActivity) {
			Intent intent = new Intent(this, PhotoGLActivity.class);
			startActivityForResult(intent, 0);
			isOverlayActivity = true;
		}

	}

	private void initImageView() {
		imageView = new ImageView(getApplicationContext());
		imageView.setAdjustViewBounds(true);
		imageView.setBackground(new ColorDrawable(getResources().getColor(R.color.black)));
		// Must be published before PhotoGLActivity.onCreate reads it; that ordering holds because
		// this runs in onCreate, before the attach-triggered launch.
		InstanceHolder.setImageView(imageView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// As on the entry screen, a cancelled overlay also closes this host, passing the cancel
		// back up the chain.
		if (resultCode == RESULT_CANCELED) {
			finish();
		}
	}

}

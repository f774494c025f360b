/*
 * Photo-mode screen. The user picks an image from a gallery, it is shown in the shared ImageView,
 * and the composite button saves it with the rendered scene overlaid. The chosen Uri and decoded
 * bitmap are kept in fields. The bitmap is re-decoded when the surface size changes, and the
 * selection is dropped on resume or after the photo list closes if the image can no longer be
 * queried. Saving takes two steps: the click disables the buttons and hands the bitmap to the
 * surface view, which calls onStoredPicture back. The composite is then built and inserted on the
 * UI thread, and the buttons are re-enabled.
 */
package jp.dalnodor.mikumikuphoto.activity;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.constants.MikuPhotoConstants;
import jp.dalnodor.mikumikuphoto.event.IStorePictureCallback;
import jp.dalnodor.mikumikuphoto.event.OnSurfaceChangedListener;
import jp.dalnodor.mikumikuphoto.io.BitmapSize;
import jp.dalnodor.mikumikuphoto.renderer.RenderingGate;
import jp.dalnodor.mikumikuphoto.util.AndroidImageUtil;

public class PhotoGLActivity extends AbstractGLActivity implements
		OnSurfaceChangedListener, IStorePictureCallback {

	/** タグ */
	private static final String TAG = "PhotoGLActivity";

	/** フォルダ選択画面リクエスト番号 */
	private static final int REQUEST_GALLERY = 0;

	/**
	 * Kept so the image can be decoded again at another size and checked for existence in the
	 * media store.
	 */
	private Uri selectedImageUri;

	/**
	 * Bitmap currently shown in the ImageView; each replaced bitmap is recycled after the new one
	 * is set.
	 */
	private Bitmap selectedImageBitmap = null;

	private Button imageSelectButton;

	private ImageView imageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageView = InstanceHolder.getImageView();
		surfaceView.setOnSurfaceChangedListener(this);
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		// フォルダ選択ボタン
		imageSelectButton = (Button) findViewById(R.id.buttonSelectPhoto);
		imageSelectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onImageSelectButtonClick();
			}
		});

		// 画像合成ボタン
		shutterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCompositeButtonClick();
			}
		});
		// Compositing stays disabled until a bitmap has been loaded successfully.
		shutterButton.setEnabled(false);
	}

	/**
	 * フォルダ選択ボタンのイベントリスナ
	 */
	private void onImageSelectButtonClick() {
		// 描画の完了を待つ
		RenderingGate.wait(renderer);

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, REQUEST_GALLERY);
	}

	/**
	 * 合成ボタン押下時のリスナ
	 */
	private void onCompositeButtonClick() {
		// The shutter is enabled only after a bitmap has loaded, so selectedImageBitmap is
		// non-null here; the buttons are disabled before the hand-off and re-enabled in
		// doOnStoredPicture.
		onPrepareStorePicture();
		surfaceView.storeCompositePicture(selectedImageBitmap, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, or any other request, leaves the current selection untouched.
		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode != REQUEST_GALLERY) {
			// 何もしない
			return;
		}

		onSelectedImage(data);
	}

	/**
	 * フォルダ選択画面で画像が選択された後の振る舞い
	 * @param data 画像の情報を持ったIntentデータ
	 */
	private void onSelectedImage(Intent data) {
		try {
			Uri selctedUri = data.getData();
			Bitmap b = AndroidImageUtil
					.readBitmap(selctedUri, this, true);
			// A null result returns before any field changes, so the previous image stays shown
			// and usable.
			if (b == null) {
				return;
			}

			// The new bitmap is displayed before the old one is recycled, so the ImageView is
			// never left holding a recycled bitmap.
			imageView.setImageBitmap(b);
			shutterButton.setEnabled(true);

			if (selectedImageBitmap != null) {
				selectedImageBitmap.recycle();
			}

			selectedImageBitmap = b;
			selectedImageUri = selctedUri;
		} catch (Exception e) {
			Log.e(TAG, "onSelectedImage", e);
		} catch (OutOfMemoryError e) {
			shutterButton.setEnabled(false);
		}

	}

	@Override
	public void onPrepareStorePicture() {
		imageSelectButton.setEnabled(false);
		shutterButton.setEnabled(false);
		photoListButton.setEnabled(false);
	}

	@Override
	public void onStoredPicture(final Bitmap photoBitmap,
			final Bitmap rendererBitmap) {

		// Posted to the UI thread because buttons, toasts and dialogs are updated there.
		runOnUiThread(new Runnable() {
			public void run() {
				doOnStoredPicture(photoBitmap, rendererBitmap);
			}
		});
	}

	private void doOnStoredPicture(Bitmap photoBitmap, Bitmap rendererBitmap) {
		Uri imageUri = null;

		try {
			// 画像を合成して保存する
			int w = photoBitmap.getWidth();
			int h = photoBitmap.getHeight();
			// The output takes the photo's own size, and the rendered bitmap is shifted so its
			// centre sits on the photo's centre. For example, with a setting of 800x480 and a
			// photo of 600x480, clipX is 100 and clipY is 0, so drawing at x=-100 lays the middle
			// 600 columns over the photo. Odd differences truncate.
			int clipX = (setting.width - w) / 2;
			int clipY = (setting.height - h) / 2;
			Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(result);
			Rect clipRect = new Rect(0, 0, w, h);
			c.drawBitmap(photoBitmap, null, clipRect, null);
			c.drawBitmap(rendererBitmap, -clipX, -clipY, null);

			imageUri = AndroidImageUtil.insertImage(getContentResolver(),
					result, MikuPhotoConstants.FileFormat.safeValuOf(setting.fileFormat),
					PhotoGLActivity.this);
			// The renderer and result bitmaps are recycled once inserted; the photo bitmap is not
			// touched here.
			rendererBitmap.recycle();
			result.recycle();

		} catch (Throwable t) {
			Log.e(TAG, "doOnStoredPicture", t);
		}

		// Reached on every path, restoring the three buttons disabled by onPrepareStorePicture.
		imageSelectButton.setEnabled(true);
		shutterButton.setEnabled(true);
		photoListButton.setEnabled(true);

		if (imageUri == null) {
			Toast.makeText(PhotoGLActivity.this,
					R.string.message_fail_store_picture, Toast.LENGTH_SHORT)
					.show();
		} else {
			photoViewer.showDialog(PhotoGLActivity.this, imageUri);
		}
	}

	/*
	 * surfaceサイズ変更時の処理 画像サイズを変更する
	 */
	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		if (selectedImageBitmap == null) {
			return;
		}

		BitmapSize current = new BitmapSize(selectedImageBitmap);
		// Decoding happens again only when the adjusted size for the new surface dimensions
		// differs from the current bitmap's size.
		BitmapSize next = AndroidImageUtil.toAdjustSize(current, width, height);

		// サイズに変化なし
		if (current.width == next.width && current.height == next.height) {
			return;
		}

		// Bitmapを再生成
		Bitmap b = AndroidImageUtil.readBitmap(selectedImageUri,
				this, true);
		// A null read keeps the current bitmap, as a null pick does.
		if (b == null) {
			return;
		}
		imageView.setImageBitmap(b);

		if (selectedImageBitmap != null) {
			selectedImageBitmap.recycle();
		}
		selectedImageBitmap = b;

	}

	@Override
	protected void onDismissPhotoListDialog(DialogInterface dialog) {
		checkExistSelectedImage();
	}

	@Override
	protected void onResume() {
		super.onResume();

		checkExistSelectedImage();
	}

	/**
	 * 保存状態に伴う、選択中画像の存在チェック
	 *
	 * <p>
	 * 直前に保存した画像や、写真一覧から削除された場合の対応
	 * </p>
	 */
	private void checkExistSelectedImage() {
		if (selectedImageUri == null) {
			return;
		}

		ContentResolver resolver = this.getContentResolver();

		// Only the TITLE column is requested; the row count alone decides whether the image still
		// exists.
		Cursor c = resolver.query(selectedImageUri,
				new String[] { Images.Media.TITLE }, null, null, null);
		int count = c == null ? 0 : c.getCount();
		if (c != null) {
			c.close();
		}
		// Zero rows, or no cursor at all, means the selected image can no longer be read. The
		// selection is cleared and compositing is disabled.
		if (count == 0) {
			Toast.makeText(this, R.string.message_selection_image_deleted, Toast.LENGTH_LONG).show();
			selectedImageUri = null;
			selectedImageBitmap = null;
			// Clearing the view and disabling the shutter ensures the dropped selection cannot be
			// composited.
			imageView.setImageBitmap(null);
			shutterButton.setEnabled(false);
		}
	}

	@Override
	public void onShowSettingDialog() {
		super.onShowSettingDialog();
		// The select button is hidden while the settings dialog is shown and restored when it is
		// dismissed.
		imageSelectButton.setVisibility(View.GONE);
	}

	@Override
	public void onDismissSettingDialog() {
		super.onDismissSettingDialog();
		imageSelectButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected int getLayoutResourceID() {
		return R.layout.main_photo_view;
	}

}

/*
 * Shows the saved images in a full-screen grid of thumbnails. The image ids come from a MediaStore
 * query on the title, and the result order is reversed. Tapping a thumbnail opens an
 * ExPhotoPagerDialog at the same index. When that pager is dismissed after a deletion, the ids are
 * queried again: the list closes if none remain, and otherwise the grid and pager are refreshed. A
 * seek bar scales the column width, which is shared by the grid and its adapter.
 */
package jp.dalnodor.mikumikuphoto.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.constants.MikuPhotoConstants;
import jp.dalnodor.mikumikuphoto.resource.ResourceManager;
import jp.dalnodor.mikumikuphoto.util.MagnificationCalculator;

/**
 * 既に生成したイメージの一覧を表示するダイアログ
 */
public class PhotoListDialog extends Dialog implements OnDismissListener {

	/**
	 * Matches titles ending in "_mmp", or in "_mmp" followed by the JPEG or PNG extension; the
	 * leading % lets any prefix match.
	 */
	private static final String SELECTION =
            MediaStore.MediaColumns.TITLE + " like '%" + "_mmp"
            + "' OR " + MediaStore.MediaColumns.TITLE + " like '%" + "_mmp" + MikuPhotoConstants.FileFormat.JPEG.toExt() + "'"
            + " OR " + MediaStore.MediaColumns.TITLE + " like '%" + "_mmp" + MikuPhotoConstants.FileFormat.PNG.toExt() + "'";

    
	private Activity activity;

	private PhotoListGridAdapter adapter;
	private GridView gridView;
	private ExPhotoPagerDialog photoPagerDialog;
	private List<Long> imageIds;

	private SeekBar photoListSeekbar;
	/**
	 * Base column width in pixels that the seek bar factor scales; columWidth holds the width in
	 * effect now.
	 */
	private int orgWidth = 160;
	private int columWidth = orgWidth;


	/**
	 * コンストラクタ。ダイアログの初期化を行う。
	 *
	 * @param context 呼び出し元のActivity
	 */
	public PhotoListDialog(Activity context) {
		super(context, R.style.Dialog_Fullscreen);
		this.activity = context;
		setContentView(R.layout.photo_list);

		// The ids are loaded before the pager is built, because the pager derives its URI list
		// from them. Grid position i and pager page i therefore name the same image.
		imageIds = loadImageIds();
		photoPagerDialog = new ExPhotoPagerDialog(context, imageIds);

		setContentView(R.layout.photo_list);

		//
		// 一覧の表示に使用するアダプターの初期化処理
		//

		gridView = (GridView) findViewById(R.id.gridView1);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setNumColumns(GridView.AUTO_FIT);
		// The grid and the adapter must use the same width; the seek bar listener updates both.
		gridView.setColumnWidth(columWidth);
		gridView.setVerticalSpacing(16);
		gridView.setHorizontalSpacing(16);

		gridView.setOnItemClickListener(new OnImageClickListener());

		adapter = new PhotoListGridAdapter(context, R.layout.photo_list_item, imageIds);
		adapter.setColumnWidth(columWidth);
		gridView.setAdapter(adapter);


		photoListSeekbar = (SeekBar) findViewById(R.id.seekBarPhotoList);
		photoListSeekbar.setMax(100);
		photoListSeekbar.setProgress(50);

		MagnificationCalculator calculator = new MagnificationCalculator(0.5, 2, 50, 0, 100);
		photoListSeekbar.setOnSeekBarChangeListener(new OnPhotoListSeekBarChangeListener(calculator));

        setOnDismissListener(this);
	}


	/**
	 * アダプターにイメージIDをセットし、ビューを更新する。
	 */
	private void reloadAdapter() {

		adapter.clear();
		for (Long imageId : imageIds) {
			adapter.add(imageId);
		}

		adapter.notifyDataSetChanged();

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Releases the thumbnail loader's cache and stops its thread when the list closes.
		adapter.destroy();
	}


    @Override
    protected void onStart() {
        super.onStart();

    }

	/**
	 * すべてのMMPイメージのIDを取得して返す。
	 */
	private List<Long> loadImageIds() {

		List<Long> imageIds = new ArrayList<Long>();

		//
		// MediaProviderからimage_idの一覧を取得
		//

		//クエリー失敗（SQLExceptionなど）が発生した場合はExceptionがそのままActivityに投げられる。
		String[] projection = { BaseColumns._ID };
		// No sort order is given, so rows arrive in the provider's default order before the list
		// is reversed.
		Cursor cursor = activity.managedQuery(ResourceManager.getContentURI(), projection, SELECTION, null, null);

		// カーソル初期化
		cursor.moveToFirst();

        // Each row is read after moveToFirst; a query with no rows yields an empty list.
        for (int i = 0; i < cursor.getCount(); i++) {

            // 取得
        	long imageId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));

        	imageIds.add(imageId);

            cursor.moveToNext();
        }

        // リストを逆順にする
        Collections.reverse(imageIds);

        return imageIds;
	}



	/**
	 * GridViewのアイテムクリック処理
	 */
	private class OnImageClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // Drops the grid's cached thumbnails before the pager decodes its full images.
            PhotoListDialog.this.adapter.clearCache();
			photoPagerDialog.showDialog(position);
		}

	}

	/**
	 * フォトリストの画像を削除した時のイベントハンドラ
	 */
	private void onDeleteImageByDialog() {
		// 状態をDBから再現し、ビューを再描画
		imageIds = loadImageIds();
		// If the last image was deleted, the list dialog cancels itself instead of showing an
		// empty grid.
		if (imageIds.isEmpty()) {
			PhotoListDialog.this.cancel();
		} else {
			reloadAdapter();
			// The pager is given the fresh ids so its pages again line up with the grid.
			photoPagerDialog.setImageIds(imageIds);
		}
	}

	public boolean hasImage(){
		return !imageIds.isEmpty();
	}


	/**
	 * 画像削除後の画面更新を行う実装を加えた画像表示ダイアログ
	 */
	private class ExPhotoPagerDialog extends PhotoPagerDialog {
		public ExPhotoPagerDialog(Activity activity, List<Long> imageIds) {
			super(activity, imageIds);
		}

		/**
		 * The base constructor registers the dialog as its own dismiss listener, so this runs on
		 * each pager dismissal. isDeleted is set by doDelete.
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {
			//画像削除後にリストの画面更新する為の処理を追加
			if (isDeleted) {
				PhotoListDialog.this.onDeleteImageByDialog();
			}
		}
	}

	/**
	 * シークバーの動きに合わせて画像の表示サイズを更新するイベントハンドラ
	 */
	private class OnPhotoListSeekBarChangeListener implements OnSeekBarChangeListener {

		private MagnificationCalculator calculator;


		public OnPhotoListSeekBarChangeListener(MagnificationCalculator calculator) {
			this.calculator = calculator;
		}


		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags resize the grid; the setProgress(50) call in the constructor is
			// ignored here.
			if (!fromUser) {
				return;
			}

			// The result is truncated to an int; for example, a factor of 1.5 gives 160 × 1.5 =
			// 240 pixels.
			columWidth = (int) (orgWidth * calculator.calc(progress));
			adapter.setColumnWidth(columWidth);
			gridView.setColumnWidth(columWidth);

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			//noop
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			//noop
		}

	}


}

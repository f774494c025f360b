package jp.dalnodor.mikumikuphoto.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ViewSwitcher.ViewFactory;

import java.util.ArrayList;
import java.util.List;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.resource.ResourceManager;
import jp.dalnodor.mikumikuphoto.util.AndroidImageUtil;

/**
 * Pages through full-size images from a list of MediaStore ids, which are turned into content
 * URIs. It offers delete and share for the page on screen. position follows swipes and explicit
 * page choices. doDelete removes the image, steps back one page and sets isDeleted, which
 * subclasses read when the dialog is dismissed. The dialog registers itself for its own cancel and
 * dismiss events, which are empty here, so subclasses can override them.
 */
public class PhotoPagerDialog extends Dialog implements ViewFactory, OnCancelListener, OnDismissListener {

	protected Activity activity;
	protected Button buttonDelete;
    protected Button buttonShare;
	protected ViewPager viewPager;
	protected View view;

	/**
	 * Becomes true once a deletion goes through, so an owner can refresh its own views.
	 */
	protected boolean isDeleted;
	protected int position;
	protected List<Uri> uris;

	public PhotoPagerDialog(Activity activity, List<Long> imageIds) {
		super(activity, R.style.Theme_PhotoViewDialog);

		this.activity = activity;
		// The list must exist before setImageIds runs at the end of the constructor.
		uris = new ArrayList<Uri>();

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.view = layoutInflater.inflate(R.layout.photo_switch_view, null);

        // 削除ボタン
        buttonDelete = (Button) view.findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(new DeleteClickListener());

        // 共有ボタン
        buttonShare = (Button) view.findViewById(R.id.buttonShare);
        buttonShare.setOnClickListener(new ShareClickListener());

        // スワイプ可能画像
        viewPager = (ViewPager) view.findViewById(R.id.imagePager);
        // Keeps position in step with swipes so delete and share act on the image on screen.
        viewPager.setOnPageChangeListener(new ViewPageChangeListener());

        setContentView(view, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setOnCancelListener(this);
		setOnDismissListener(this);

		setImageIds(imageIds);
	}

	public void setImageIds(List<Long> imageIds) {
		// The list is rebuilt in place and a new adapter is installed, so pages for earlier ids
		// are dropped.
		uris.clear();
		for (Long imageId : imageIds) {
			uris.add(ContentUris.withAppendedId(ResourceManager.getContentURI(), imageId));
		}

        viewPager.setAdapter(new PhotoPagerAdapter(activity, uris, buttonDelete, buttonShare));
	}

	public void showDialog(int position) {
		// The page is selected before showing, so the clicked image appears first. A pager already
		// on that page reports no page change, so position is set here too.
		this.position = position;
		// Setting the page before show makes the tapped image appear first; position is set too,
		// because a pager already on that page reports no change.
		viewPager.setCurrentItem(position);
		show();
	}

	@Override
	public View makeView() {
		// Builds an image view with the same scale and layout settings as the pager pages.
		ImageView iv = new ImageView(getContext());
		iv.setScaleType(ScaleType.FIT_CENTER);
		iv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		iv.setAdjustViewBounds(true);
		return iv;
	}


	/**
	 * 削除ボタンが押された時のイベントハンドラ
	 */
	private class DeleteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Asks for confirmation first; only the positive button calls doDelete.
			new AlertDialog.Builder(getContext())
					.setTitle(R.string.dialog_title_confirm_delete)
					.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							PhotoPagerDialog.this.doDelete();
						}
					})
				    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener(){
				    	public void onClick(DialogInterface dialog, int which) {
				    	}
				    })
					.show();
		}
	}

	/**
	 * 共有ボタンが押された時のイベントハンドラ
	 */
	private class ShareClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
		    PhotoPagerDialog.this.doShare();
		}
	}

	/**
	 * 画面をスライドさせた時のイベントハンドラ
	 */
	private class ViewPageChangeListener extends SimpleOnPageChangeListener{
		@Override
		public void onPageSelected(int position) {
			PhotoPagerDialog.this.position = position;
		}
	}




	/**
	 * 削除ボタンの処理
	 */
	private void doDelete() {
		try {
			//データ削除 (削除に失敗したらリストはそのまま)
			Uri target = uris.get(position);
			// If the delete throws, the exception is logged, and the list, the position and
			// isDeleted stay as they were.
			getContext().getContentResolver().delete(target, null, null);
			uris.remove(position);

			// Steps back one page, stopping at 0; for example, deleting page 3 of 5 leaves page 2,
			// and deleting page 0 keeps 0.
			position = Math.max(0, position - 1);
			if (uris.size() == 0) {
				// When the last image is gone the dialog cancels, which also dismisses it, so the
				// owner's dismiss handling runs.
				this.cancel();
			} else {
			    // A fresh adapter over the shortened list replaces the old pages before the pager
			    // moves to the new position.
			    viewPager.setAdapter(new PhotoPagerAdapter(activity, uris, buttonDelete, buttonShare));
				viewPager.setCurrentItem(position);
				viewPager.getAdapter().notifyDataSetChanged();
			}

            isDeleted = true;

		} catch(Exception e) {
			Log.e("PhotoViewer", "delete error", e);
		}
	}

	/**
	 * 共有ボタンの処理
	 */
	private void doShare() {
	    // Shares the image on the page currently tracked by position.
	    AndroidImageUtil.sendCooperationActivity(uris.get(position), activity);
	}



    @Override
    public void onCancel(DialogInterface dialog) {
    }


    /**
     * Empty here; ExPhotoPagerDialog overrides it to refresh the photo list after a deletion.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
    }


}

package jp.dalnodor.mikumikuphoto.controller;

import android.app.Activity;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.util.List;

import jp.dalnodor.mikumikuphoto.util.AndroidImageUtil;

/**
 * Supplies one full-size ImageView per content URI to a ViewPager and decodes each bitmap when its
 * page is created. The URI list is the same list object that PhotoPagerDialog edits. After adding
 * a page, the adapter raises the delete and share buttons above it.
 */
public class PhotoPagerAdapter extends PagerAdapter {

	private Activity activity;
	private List<Uri> uris;
	private Button buttonDelete;
	private Button buttonShare;

	public PhotoPagerAdapter(Activity activity, List<Uri> uris, Button buttonDelete, Button buttonShare) {
		this.activity = activity;
		this.uris = uris;
		this.buttonDelete = buttonDelete;
		this.buttonShare = buttonShare;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		// The count tracks the shared list, so removals made by the dialog show up here.
		return uris.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		ViewPager viewPager = ((ViewPager) container);
		ImageView imageview = new ImageView(activity);
		// The bitmap is decoded on the calling thread each time a page is created.
		imageview.setImageBitmap(AndroidImageUtil.readBitmap(uris.get(position), activity));
		imageview.setScaleType(ScaleType.FIT_CENTER);
		imageview.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		imageview.setAdjustViewBounds(true);

		viewPager.addView(imageview);
		// Adding a page puts it on top of the container, so both buttons are brought forward again
		// to stay visible.
		buttonDelete.bringToFront();
		buttonShare.bringToFront();
		return imageview;
	}

	@Override
	public boolean isViewFromObject(View container, Object object) {
		// Each page's key object is its own ImageView, as returned by instantiateItem.
		return container == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE makes the pager discard and rebuild every page on
		// notifyDataSetChanged, so no page for a deleted image survives.
		return POSITION_NONE;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

}

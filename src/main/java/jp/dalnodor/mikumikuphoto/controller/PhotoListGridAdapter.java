/*
 * Adapts a list of image ids to square ImageViews for the photo grid and hands each id to an
 * ImageLoader to fill its view. The column width is pushed in from outside, and destroy shuts the
 * loader down.
 */
package jp.dalnodor.mikumikuphoto.controller;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import jp.dalnodor.mikumikuphoto.util.ImageLoader;

public class PhotoListGridAdapter extends ArrayAdapter<Long> {
	
	private ImageLoader imageLoader;
    
	/**
	 * Default side length until setColumnWidth is called; PhotoListDialog sets it right after
	 * construction.
	 */
	private int columWidth = 80;
	
	public PhotoListGridAdapter(Context context, int textViewResourceId, List<Long> objects) {
		super(context, textViewResourceId, objects);
		imageLoader = new ImageLoader(context);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		Log.i("Adapter", "getView:" + position);
        ImageView imageView;
        if (convertView == null) {  // if it's not recycled, create a new view
            imageView = new ImageView(getContext());
        } else {
            imageView = (ImageView) convertView;
        }
        
        // The size is reapplied on every call, so recycled views also pick up a changed column
        // width.
        imageView.setLayoutParams(new AbsListView.LayoutParams(columWidth, columWidth));
        imageLoader.displayImage(getItem(position), imageView);
        
        return imageView;
    }

	public void setColumnWidth(int columWidth) {
		this.columWidth = columWidth;
	}
	
	public void destroy() {
		imageLoader.clearCache();
		imageLoader.stopThread();
	}
	
	public void clearCache() {
		imageLoader.clearCache();
	}
	
}

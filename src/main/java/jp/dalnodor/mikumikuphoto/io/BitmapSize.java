/*
 * Holds a pixel width and height, given directly or copied from a Bitmap. The fields are public
 * and mutable.
 */
package jp.dalnodor.mikumikuphoto.io;

import android.graphics.Bitmap;

/**
 * 画像の幅と高さ
 */
public class BitmapSize {

    public int width;
    public int height;

    public BitmapSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public BitmapSize(Bitmap bitmap) {
        this(bitmap.getWidth(), bitmap.getHeight());
    }
}

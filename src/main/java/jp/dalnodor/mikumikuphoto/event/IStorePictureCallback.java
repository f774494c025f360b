package jp.dalnodor.mikumikuphoto.event;

import android.graphics.Bitmap;

/**
 * 写真を登録する間に実行されるコールバック
 *
 */
public interface IStorePictureCallback
{
    /**
     * 写真登録前
     */
    void onPrepareStorePicture();

    /**
     * 写真登録後
     */
    void onStoredPicture(Bitmap picture, Bitmap rendererBitmap);
}

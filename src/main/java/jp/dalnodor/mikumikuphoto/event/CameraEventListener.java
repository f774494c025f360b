package jp.dalnodor.mikumikuphoto.event;

import android.graphics.Bitmap;

/**
 * カメライベントのリスナー
 *
 */
public interface CameraEventListener
{
    /**
     * 写真撮影時イベント<br/>
     *
     * @param picture 写真
     * @param storePictureCallback 写真登録コールバック
     */
    void onPictureTaken(Bitmap picture, IStorePictureCallback storePictureCallback);

}

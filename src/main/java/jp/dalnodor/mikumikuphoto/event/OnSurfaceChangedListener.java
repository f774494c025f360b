package jp.dalnodor.mikumikuphoto.event;

import android.view.SurfaceHolder;

/**
 * サーフェス変更時リスナー
 * 
 */
public interface OnSurfaceChangedListener
{
    /**
     * サーフェス変更
     * 
     * @param holder ホルダ
     * @param format フォーマット 
     * @param width 幅
     * @param height 高さ
     */
    void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);
}

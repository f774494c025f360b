/*
 * Routes touch events to the renderer and tracks a long-press move mode. The GestureDetector sees
 * every event. Its long-press callback sets isLongPressing and shows a toast, but only when the
 * renderer has a model loaded. Single-pointer events go to renderer.onTouchEvent with the flag,
 * and multi-pointer events go to onMultiTouch. The flag is cleared only after the renderer has
 * handled the ACTION_UP.
 */
package jp.dalnodor.mikumikuphoto.controller;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;

/**
 * タップコントローラ<br/>
 * 
 */
public class TouchController
{
    /**
     * ロングプレス中か
     */
    protected boolean isLongPressing;

    /**
     * コンテキスト
     */
    protected Context context;

    /**
     * レンダラ
     */
    protected AbstractGLESRenderer renderer;

    /**
     * ジェスチャ
     */
    protected GestureDetector gestureDetector;

    public TouchController(Context context, AbstractGLESRenderer renderer) {
        this.context = context;
        this.renderer = renderer;
        // The listener is an inner class, so it can set isLongPressing and read the renderer and
        // context fields of this controller.
        gestureDetector = new GestureDetector(context, new MMDOnGestureListener());
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The detector gets every event whatever the pointer count, so it sees the full down and
        // up sequence it needs to time a long press.
        gestureDetector.onTouchEvent(event);
        if (2 <= event.getPointerCount()) {
            // Multi touch
            renderer.onMultiTouch(event);
        }
        else {
            renderer.onTouchEvent(event, isLongPressing);
        }

        // The flag is reset only after the renderer has handled the up event in move mode.
        if (isLongPressing && MotionEvent.ACTION_UP == event.getAction()) {
            isLongPressing = false;
        }
        // Returning true, including for ACTION_DOWN, keeps the view delivering the rest of the
        // gesture to this controller.
        return true;
    }

    /**
     * ジェスチャーリスナークラス
     * 
     */
    private class MMDOnGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public void onLongPress(MotionEvent e) {
            // モデルがロード済みであること
            if (null == renderer.getModel()) {
                // With no model loaded a long press is ignored and move mode stays off.
                return;
            }

            // 位置移動モードへ
            isLongPressing = true;
            // The toast uses the context passed to the constructor.
            Toast.makeText(context, R.string.message_move_mode, Toast.LENGTH_SHORT).show();
        }
    }

}

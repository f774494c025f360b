/*
 * Adds pinch zoom to the base touch routing. Every event first goes to the base class's gesture
 * detector, which detects long presses. Events with two or more pointers go to the renderer's
 * multi-touch handler and then to a ScaleGestureDetector, whose listener passes each scale step to
 * renderer.onScale. Single-pointer events go to the renderer together with the move-mode flag. The
 * minimum version reported is FROYO, the API level at which ScaleGestureDetector exists.
 */
package jp.dalnodor.mikumikuphoto.controller;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.version.IVersionDependence;

/**
 * タップコントローラ<br/>
 * 拡縮あり。
 * 
 */
public class ScalableTouchController extends TouchController implements IVersionDependence
{
    /**
     * 拡縮
     */
    private ScaleGestureDetector scaleGestureDetector;

    public ScalableTouchController(Context context, AbstractGLESRenderer renderer) {
        super(context, renderer);
        // Built once per controller. The listener is an inner class, so it reaches the renderer
        // field inherited from TouchController.
        scaleGestureDetector = new ScaleGestureDetector(context, new MMDOnScaleGestureListener());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        if (2 <= event.getPointerCount()) {
            // Multi touch
            renderer.onMultiTouch(event);
            // The scale detector only gets events while two or more pointers are down, and only
            // after the renderer has already handled them as multi-touch.
            scaleGestureDetector.onTouchEvent(event);
        }
        else {
            renderer.onTouchEvent(event, isLongPressing);
        }

        // The renderer has already received this up event with move mode still on, and lifting
        // the finger ends move mode.
        if (isLongPressing && MotionEvent.ACTION_UP == event.getAction()) {
            isLongPressing = false;
        }
        // Returning true for every event, ACTION_DOWN included, keeps the view sending the rest of
        // the gesture here.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMinSupportVersion() {
        return Build.VERSION_CODES.FROYO;
    }

    /**
     * 拡縮操作のリスナー
     * 
     */
    private class MMDOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is the span ratio since the previous scale event, not since the
            // gesture began. If the fingers spread 5% between two events, the renderer receives
            // 1.05, so each call is one incremental step.
            renderer.onScale(detector.getScaleFactor());
            return true;
        }
    }

}

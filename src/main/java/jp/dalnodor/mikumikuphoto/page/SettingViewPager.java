/*
 * A ViewPager that never intercepts touch events meant for its children, so a drag inside a
 * settings page stays with that page instead of becoming a page swipe.
 */
package jp.dalnodor.mikumikuphoto.page;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SettingViewPager extends ViewPager {
    public SettingViewPager(Context context) {
        super(context);
    }

    public SettingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        //スワイプに反応しないようにする.
        return false;
    }
}

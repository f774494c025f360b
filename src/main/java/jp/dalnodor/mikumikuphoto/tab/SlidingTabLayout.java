/*
 * Builds one TextView tab per adapter page inside a TabStrip and follows the pager through
 * InternalViewPagerListener. Every scroll or selection updates the strip's position and offset,
 * which onDraw turns into a sliding indicator. A selection also scrolls the row to centre the
 * chosen tab. Colours come only from a TabColorizer, so nothing is drawn until
 * setCustomTabColorizer is called.
 */
package jp.dalnodor.mikumikuphoto.tab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPagerのページ名を横に並べたタブ。タブを押すとそのページを選び、選択中のタブの下に
 * インジケータを引く。ページ変更は setOnPageChangeListener のリスナーにも伝える。
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * タブの色を位置ごとに決める。
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private static final int TAB_PADDING_DIPS = 12;
    private static final int INDICATOR_THICKNESS_DIPS = 3;

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * Optional outside listener. Each pager callback is passed on to it after the strip is
     * updated; null means no forwarding.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Makes the strip at least as wide as the scroll view, so a few narrow tabs still fill the
        // whole row.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.tabColorizer = tabColorizer;
        tabStrip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    /**
     * アダプタを設定した後のViewPagerを渡す。
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Old tabs are removed, so each call rebuilds the row from the adapter as it is now.
        tabStrip.removeAllViews();
        viewPager.addOnPageChangeListener(new InternalViewPagerListener());

        // The adapter must already be set, because the loop calls getCount on it.
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = toPixel(TAB_PADDING_DIPS);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }
        // Starts the indicator at the pager's current page without waiting for a pager callback.
        tabStrip.selectedPosition = viewPager.getCurrentItem();
    }

    private int toPixel(int dips) {
        // The int cast rounds down. For example, 12 dips at density 1.5 give 18 px, while at
        // density 1.33 they give 15.96, stored as 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics());
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the left-hand visible page, and positionOffset moves from 0 towards 1 as
            // the next page slides in. onDraw uses it to move the indicator.
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.onViewPagerPageChanged(position, 0f);
            // 選んだタブが見えるように寄せる
            View tab = tabStrip.getChildAt(position);
            if (tab != null) {
                // This scroll x centres the tab. With the tab's left at 600, a width of 200 and a
                // 1000 px view, 600 - (1000 - 200) / 2 = 200, which puts the tab at 400 to 600 on
                // screen.
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * タブを並べ、インジケータと区切り線を描く。
     */
    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private TabColorizer tabColorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default. This turns drawing back on so the indicator
            // and dividers appear.
            setWillNotDraw(false);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = getChildCount();
            // Nothing is drawn without colours or tabs. A position at or past the tab count, such
            // as after the tabs were rebuilt, is skipped rather than read.
            if (tabColorizer == null || count == 0 || count <= selectedPosition) {
                return;
            }
            int height = getHeight();

            // スクロール中は次のタブへ向けて寄せる
            View selected = getChildAt(selectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            // For example, offset 0.25 with the selected tab at 0 to 100 and the next at 100 to
            // 250 gives an indicator from 25 to 137.5. The last tab has no next tab, so it is
            // never stretched.
            if (0f < selectionOffset && selectedPosition < count - 1) {
                View next = getChildAt(selectedPosition + 1);
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            paint.setColor(tabColorizer.getIndicatorColor(selectedPosition));
            canvas.drawRect(left, height - toPixel(INDICATOR_THICKNESS_DIPS), right, height, paint);

            // Dividers are 1 px wide at the right edge of every tab but the last, inset by a
            // quarter of the strip height at top and bottom. A height of 48 gives a line from 12
            // to 36.
            int dividerMargin = height / 4;
            for (int i = 0; i < count - 1; i++) {
                View child = getChildAt(i);
                paint.setColor(tabColorizer.getDividerColor(i));
                canvas.drawRect(child.getRight(), dividerMargin, child.getRight() + 1, height - dividerMargin, paint);
            }
        }
    }
}

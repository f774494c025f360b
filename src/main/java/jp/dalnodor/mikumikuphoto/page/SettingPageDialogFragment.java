/*
 * Shows the settings tabs as a full-screen dialog over the host GL activity and reports its
 * lifecycle back to it: onShowSettingDialog when shown, onDismissSettingDialog on dismiss and on
 * cancel. onCreateView builds the pager with a new adapter on the child fragment manager, links a
 * SlidingTabLayout to it, and opens on the tab whose key is stored in the activity's setting. Each
 * tab selection writes the new key back to that setting, so the next opening returns to the same
 * tab.
 */
package jp.dalnodor.mikumikuphoto.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.activity.AbstractGLActivity;
import jp.dalnodor.mikumikuphoto.annotation.UnsafeClassCast;
import jp.dalnodor.mikumikuphoto.tab.SlidingTabLayout;

public class SettingPageDialogFragment extends DialogFragment {
    private AbstractGLActivity activity;

    @UnsafeClassCast
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an AbstractGLActivity, or this cast throws ClassCastException; every
        // later callback relies on this field.
        this.activity = (AbstractGLActivity) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // Hides the status bar while the dialog is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                SettingPageDialogFragment.this.activity.onShowSettingDialog();
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        this.activity.onDismissSettingDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancel reports to the activity the same way dismiss does.
        this.activity.onDismissSettingDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.setting_tab, container, false);
        SettingViewPager pager = (SettingViewPager) result.findViewById(R.id.pager);
        // The tab fragments are nested inside this dialog fragment, so they are managed by its
        // child fragment manager.
        final SettingFragmentStatePagerAdapter adapter = new SettingFragmentStatePagerAdapter(activity, getChildFragmentManager());
        pager.setAdapter(adapter);
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) result.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setViewPager(pager);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tab_indicator);
            }

            @Override
            public int getDividerColor(int position) {
                return getResources().getColor(R.color.tab_background);
            }
        });

        slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Stores the key rather than the position, because positions vary with which
                // optional tabs exist.
                activity.getSetting().selectedSettingPageKey = adapter.pageToPageKey(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        slidingTabLayout.setBackgroundColor(getResources().getColor(R.color.tab_background));

        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches on the pager go to the activity's touch handler, and its return value
                // decides whether the pager consumes them.
                return activity.onTouchEvent(event);
            }
        });

        // A stored key with no matching tab opens the first tab, through pageKeyToPosition's
        // fallback.
        pager.setCurrentItem(adapter.pageKeyToPosition(activity.getSetting().selectedSettingPageKey));
        return result;
    }
}

/*
 * Base for setting panels hosted by an AbstractGLActivity. onAttach keeps the host. Each onStart
 * rebuilds the subclass's component holder from the view, loads the activity's current setting
 * into it, and installs listeners bound to that setting, the default setting and the surface
 * view's renderer. It then lets the subclass hide controls based on the setting and on GLES 2.0
 * support. onStop removes the listeners, so they are only active between onStart and onStop.
 */
package jp.dalnodor.mikumikuphoto.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import jp.dalnodor.mikumikuphoto.activity.AbstractGLActivity;
import jp.dalnodor.mikumikuphoto.annotation.UnsafeClassCast;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.ui.GraphicSurfaceView;

/**
 * 設定情報Fragment<br/>
 * 
 */
public abstract class AbstractSettingFragment<SettingComponents> extends Fragment
{
    /**
     * Set in onAttach and used from onStart onward.
     */
    protected AbstractGLActivity activity;
    protected SettingComponents components;

    @Override
    @UnsafeClassCast
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an AbstractGLActivity; any other host makes this cast throw
        // ClassCastException.
        this.activity = (AbstractGLActivity) activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        // The holder is rebuilt on every start, and it must be assigned before the hooks below
        // run, because they all read the components field.
        components = createSettingComponents();
        MikuPhotoSetting setting = activity.getSetting();
        MikuPhotoSetting settingDefault = activity.getDefaultSetting();
        GraphicSurfaceView surfaceView = activity.getSurfaceView();
        // Values are written before the listeners are installed, so filling the widgets does not
        // fire listeners that would write back into the setting.
        setValueToComponents(setting);
        installListeners(setting, settingDefault, surfaceView.getRenderer());
        // The base controlVisibility does nothing; subclasses override it to hide controls.
        controlVisibility(setting, surfaceView.canUseGLES20());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
        // Paired with installListeners in onStart, so a restart does not leave the previous
        // listeners attached.
        uninstallListeners();
    }

    /**
     * Componentsの作成
     * 
     * @return Components
     */
    protected abstract SettingComponents createSettingComponents();


    /**
     * 設定値をComponentsに設定
     * 
     * @param setting 設定
     */
    protected abstract void setValueToComponents(MikuPhotoSetting setting);

    /**
     * リスナー設定
     * 
     * @param setting 設定
     * @param settingDefault デフォルト設定
     * @param renderer AbstractGLESRenderer
     */
    protected abstract void installListeners(MikuPhotoSetting setting, MikuPhotoSetting settingDefault, AbstractGLESRenderer renderer);

    /**
     * リスナー解除
     * 
     */
    protected abstract void uninstallListeners();

    /**
     * コンポーネントのvisibilityをコントロールする<br/>
     * 
     * @param setting 設定
     * @param canUseGles20 GLES20が使用できるか
     */
    protected void controlVisibility(MikuPhotoSetting setting, boolean canUseGles20) {}

}

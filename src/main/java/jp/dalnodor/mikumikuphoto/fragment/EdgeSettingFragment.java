/*
 * Panel for edge drawing. A checkbox toggles setting.isDrawEdge, and a seek bar sets
 * edgeWidthCoefficient at 1/10000 per step. Each user change is written straight into the shared
 * setting, followed by renderer.notifyUpdateSetting. The label and the seek bar are shown only
 * while isDrawEdge is true. Their visibility is set at start and again whenever the checkbox
 * changes the flag.
 */
package jp.dalnodor.mikumikuphoto.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.event.OnSeekBarChangeAdapter;
import jp.dalnodor.mikumikuphoto.fragment.bean.EdgeSettingComponents;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;

/**
 * 輪郭線設定
 *
 */
public class EdgeSettingFragment extends AbstractSettingFragment<EdgeSettingComponents>
{
    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.setting_edge, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected EdgeSettingComponents createSettingComponents() {
        View view = getView();
        EdgeSettingComponents components = new EdgeSettingComponents();
        components.checkEdge = (CheckBox) view.findViewById(R.id.checkBoxEdge);
        components.textEdge = (TextView) view.findViewById(R.id.textEdge);
        components.seekBarEdge = (SeekBar) view.findViewById(R.id.seekBarEdge);
        return components;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setValueToComponents(MikuPhotoSetting setting) {
        components.checkEdge.setChecked(setting.isDrawEdge);
        // Scaled by 10000 and truncated: a coefficient of 0.0025 becomes progress 25.
        components.seekBarEdge.setProgress((int) (setting.edgeWidthCoefficient * 10000));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void installListeners(final MikuPhotoSetting setting, MikuPhotoSetting settingDefault,
                                    final AbstractGLESRenderer renderer) {
        // 輪郭線表示
        components.checkEdge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The equality check skips the update, the visibility change and the renderer
                // notification when the box already matches the setting.
                if (setting.isDrawEdge != isChecked) {
                    setting.isDrawEdge = isChecked;
                    // Visibility is recomputed at once, so the width controls appear or disappear
                    // as the box is toggled.
                    controlVisibility(setting);
                    // The renderer is told only after the setting and the visibility have both
                    // been updated.
                    renderer.notifyUpdateSetting();
                }
            }
        });

        // 輪郭線の濃さ
        components.seekBarEdge.setOnSeekBarChangeListener(new EdgeSeekBarListener(setting, renderer));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void uninstallListeners() {
        components.checkEdge.setOnCheckedChangeListener(null);
        // Without these listeners, widget changes while stopped no longer reach the setting or the
        // renderer.
        components.seekBarEdge.setOnSeekBarChangeListener(null);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void controlVisibility(MikuPhotoSetting setting, boolean canUseGles20) {
        // The GLES 2.0 flag is ignored; only isDrawEdge decides what is shown.
        controlVisibility(setting);
    }

    /**
     * コンポーネントのvisibilityをコントロールする<br/>
     * 
     * @param setting 設定
     */
    protected void controlVisibility(final MikuPhotoSetting setting) {
        // GONE also removes the controls from the layout, so the space they took up closes while
        // edge drawing is off.
        int visibility = (setting.isDrawEdge ? View.VISIBLE : View.GONE);
        components.textEdge.setVisibility(visibility);
        components.seekBarEdge.setVisibility(visibility);
    }

    /**
     * シークバーの変更
     *
     */
    private static class EdgeSeekBarListener extends OnSeekBarChangeAdapter
    {
        /** 設定*/
        private MikuPhotoSetting setting;
        /**
         * Set by the constructor together with the setting, and notified after each user change.
         */
        private AbstractGLESRenderer renderer;

        public EdgeSeekBarListener(MikuPhotoSetting setting, AbstractGLESRenderer renderer) {
            super();
            this.setting = setting;
            this.renderer = renderer;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress changes made by code, such as the one in setValueToComponents, are ignored,
            // so loading values does not rewrite the setting.
            if (!fromUser) {
                return;
            }
            // The inverse of the scaling in setValueToComponents: progress 25 gives 0.0025.
            setting.edgeWidthCoefficient = progress / 10000f;
            renderer.notifyUpdateSetting();
        }

    }

}

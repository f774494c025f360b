/*
 * Edits the light position with three seek bars, one each for X, Y and Z. Each position is shifted
 * by +100 into seek bar progress and shifted back by −100 in the listener, so progress 0 stands
 * for −100. Each user move writes one coordinate of setting.lightPosition, recomputes the planar
 * projected shadow matrix and then notifies the renderer. The seek bar ranges come from the
 * layout, not from this code.
 */
package jp.dalnodor.mikumikuphoto.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.fragment.bean.LightSettingComponents;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;

public class LightSettingFragment extends AbstractSettingFragment<LightSettingComponents> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting_light, null);
    }

    @Override
    protected LightSettingComponents createSettingComponents() {
        final View view = getView();
        LightSettingComponents components = new LightSettingComponents();
        components.seekBarX = (SeekBar) view.findViewById(R.id.seekBarX);
        components.seekBarY = (SeekBar) view.findViewById(R.id.seekBarY);
        components.seekBarZ = (SeekBar) view.findViewById(R.id.seekBarZ);
        return components;
    }

    @Override
    protected void setValueToComponents(final MikuPhotoSetting setting) {
        // 位置に100足して0始まりのシークバー値にして設定。
        components.seekBarX.setProgress((int) setting.lightPosition[0] + 100);
        // The cast happens before 100 is added and truncates toward zero. For example, -35.7
        // becomes -35, which gives progress 65.
        components.seekBarY.setProgress((int) setting.lightPosition[1] + 100);
        components.seekBarZ.setProgress((int) setting.lightPosition[2] + 100);
    }

    @Override
    protected void installListeners(final MikuPhotoSetting setting, MikuPhotoSetting settingDefault, final AbstractGLESRenderer renderer) {
        // The index picks which element of lightPosition each bar writes: 0 for X, 1 for Y, 2 for
        // Z.
        components.seekBarX.setOnSeekBarChangeListener(new SeekBarListener(0, setting, renderer));
        components.seekBarY.setOnSeekBarChangeListener(new SeekBarListener(1, setting, renderer));
        components.seekBarZ.setOnSeekBarChangeListener(new SeekBarListener(2, setting, renderer));
    }

    @Override
    protected void uninstallListeners() {
        // Detaches the three listeners installed above, so later setProgress calls change no
        // setting.
        components.seekBarX.setOnSeekBarChangeListener(null);
        components.seekBarY.setOnSeekBarChangeListener(null);
        components.seekBarZ.setOnSeekBarChangeListener(null);
    }

    /**
     * One instance per axis. All three share the same setting and renderer and differ only in
     * lightIndex.
     */
    private static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        private MikuPhotoSetting setting;
        private AbstractGLESRenderer renderer;
        private int lightIndex;

        public SeekBarListener(final int lightIndex, final MikuPhotoSetting setting, final AbstractGLESRenderer renderer) {
            this.lightIndex = lightIndex;
            this.setting = setting;
            this.renderer = renderer;
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Ignores setProgress calls made from code, such as those in setValueToComponents.
            if (!fromUser) {
                return;
            }
            // The inverse of the +100 shift: progress 150 gives position 50, and progress 0 gives
            // -100.
            setting.lightPosition[lightIndex] = (progress - 100);
            // Recomputed after every position write and before the renderer is notified, so the
            // notified update sees the new matrix.
            setting.recalcPlanarProjectedShadowMatrix();
            renderer.notifyUpdateSetting();
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }
    }
}

/*
 * Base for panels that edit one RGB color with three seek bars and a label showing the default
 * color. The current and default colors arrive as float arrays in the fragment arguments under
 * KEY_ARG_COLOR and KEY_ARG_DEFAULT_COLOR. Components from 0.0 to 1.0 are scaled by 255 into
 * progress values and divided by 255 on the way back. A user drag on any bar, or a tap on the
 * default label, builds a new three-element color and passes it to the subclass's onChangeColor,
 * then calls renderer.notifyUpdateSetting. The order of the hooks comes from
 * AbstractSettingFragment.onStart.
 */
package jp.dalnodor.mikumikuphoto.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.fragment.bean.ColorSettingComponents;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.util.ColorUtil;

/**
 * 色設定画面の機能<br/>
 * 
 */
public abstract class AbstractColorSettingFragment extends AbstractSettingFragment<ColorSettingComponents>
{
    /** キー*/
    public static final String KEY_ARG_COLOR = "KEY_ARG_COLOR";
    /** キー*/
    public static final String KEY_ARG_DEFAULT_COLOR = "KEY_ARG_DEFAULT_COLOR";

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.setting_color, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ColorSettingComponents createSettingComponents() {
        // getView returns the view from onCreateView, because the base class calls this method
        // from onStart, after the view exists.
        View view = getView();
        ColorSettingComponents components = new ColorSettingComponents();
        components.seekBarR = (SeekBar) view.findViewById(R.id.seekBarR);
        components.seekBarG = (SeekBar) view.findViewById(R.id.seekBarG);
        components.seekBarB = (SeekBar) view.findViewById(R.id.seekBarB);
        components.labelColorDefault = (TextView) view.findViewById(R.id.labelColorDefault);
        return components;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setValueToComponents(MikuPhotoSetting setting) {
        Bundle bundle = getArguments();
        // Both argument arrays must be present and hold at least three elements, red, green and
        // blue in that order; indexes 0 to 2 are read with no checks.
        float[] color = bundle.getFloatArray(KEY_ARG_COLOR);
        float[] colorDefault = bundle.getFloatArray(KEY_ARG_DEFAULT_COLOR);
        // The cast truncates: a component of 0.5 becomes 127.5 and then progress 127.
        components.seekBarR.setProgress((int) (color[0] * 255));
        components.seekBarG.setProgress((int) (color[1] * 255));
        components.seekBarB.setProgress((int) (color[2] * 255));
        // The label always shows the default color, not the current one; ColorUtil.toColor turns
        // the float array into the color value.
        components.labelColorDefault.setBackgroundColor(ColorUtil.toColor(colorDefault));
    }

    /**
     * 色変更
     * 
     * @param setting 設定
     * @param color 色
     */
    protected abstract void onChangeColor(MikuPhotoSetting setting, float[] color);

    /**
     * {@inheritDoc}
     */
    @Override
    protected void installListeners(MikuPhotoSetting setting, MikuPhotoSetting defaultSetting, AbstractGLESRenderer renderer) {
        // Each bar gets its own listener, but every listener reads all three bars, so a move on
        // any one bar sends the whole color.
        components.seekBarR.setOnSeekBarChangeListener(new SeekBarListener(setting, renderer));
        components.seekBarG.setOnSeekBarChangeListener(new SeekBarListener(setting, renderer));
        components.seekBarB.setOnSeekBarChangeListener(new SeekBarListener(setting, renderer));
        components.labelColorDefault.setOnClickListener(new LabelOnClickListener(setting, renderer));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void uninstallListeners() {
        // Removing the listeners in onStop stops the bars from writing into the setting while the
        // fragment is stopped.
        components.seekBarR.setOnSeekBarChangeListener(null);
        components.seekBarG.setOnSeekBarChangeListener(null);
        components.seekBarB.setOnSeekBarChangeListener(null);
        components.labelColorDefault.setOnClickListener(null);
    }

    /**
     * シークバーの変更
     *
     */
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener
    {
        /** 設定*/
        private MikuPhotoSetting setting;
        private AbstractGLESRenderer renderer;

        public SeekBarListener(MikuPhotoSetting setting, AbstractGLESRenderer renderer) {
            super();
            this.setting = setting;
            this.renderer = renderer;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        /**
         * {@inheritDoc}
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}

        /**
         * {@inheritDoc}
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls made by code, in setValueToComponents and in the label click,
            // report fromUser false. They stop here, so the setting is not rewritten with
            // truncated values.
            if (!fromUser) {
                return;
            }
            // The round trip loses a little: 0.5 is shown as progress 127, and 127 / 255 is about
            // 0.498.
            float color[] = { components.seekBarR.getProgress() / 255f, components.seekBarG.getProgress() / 255f,
                    components.seekBarB.getProgress() / 255f };
            onChangeColor(setting, color);
            renderer.notifyUpdateSetting();
        }
    }

    /**
     * ラベルクリックリスナ
     *
     */
    private class LabelOnClickListener implements View.OnClickListener
    {
        /** 設定*/
        private MikuPhotoSetting setting;
        private AbstractGLESRenderer renderer;

        public LabelOnClickListener(MikuPhotoSetting setting, AbstractGLESRenderer renderer) {
            super();
            this.setting = setting;
            this.renderer = renderer;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View v) {
            // Reads the default from the arguments on each click, so the same precondition on
            // KEY_ARG_DEFAULT_COLOR applies.
            Bundle bundle = getArguments();
            float[] colorDefault = bundle.getFloatArray(KEY_ARG_DEFAULT_COLOR);
            // These calls pass fromUser false to SeekBarListener, so the color is applied only
            // once, below.
            components.seekBarR.setProgress((int) (colorDefault[0] * 255));
            components.seekBarG.setProgress((int) (colorDefault[1] * 255));
            components.seekBarB.setProgress((int) (colorDefault[2] * 255));
            // Uses the exact default floats instead of reading back the truncated progress values,
            // and builds a fresh array, so the array held in the arguments bundle is never passed
            // to onChangeColor.
            float color[] = new float[] { colorDefault[0], colorDefault[1], colorDefault[2] };
            onChangeColor(setting, color);
            renderer.notifyUpdateSetting();
        }

    }
}

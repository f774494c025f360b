/*
 * Builds and shows a full-screen dialog that edits the rendering options held in a
 * MikuPhotoSetting: shader, shadow and its transparency, edge and its width, and blur with its
 * sampling count and dispersion. showDialog inflates the layout and caches the widgets in fields.
 * It then fills them from the setting and only afterwards installs listeners. Each listener writes
 * its new value straight into the shared setting object and calls renderer.notifyUpdateSetting().
 * On dismiss the listeners are detached and RenderingGate.wait is called with the surface view's
 * renderer.
 */
package jp.dalnodor.mikumikuphoto.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.event.OnSeekBarChangeAdapter;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.renderer.RenderingGate;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting.BasicShader;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting.ShadowType;
import jp.dalnodor.mikumikuphoto.ui.GraphicSurfaceView;

/**
 * One instance holds the widgets of the most recent dialog only, because each showDialog call
 * overwrites the widget fields.
 */
public class DrawSettingChanger {
    /**
     * The widget fields stay null until showDialog runs, and every private helper below reads
     * them, so the helpers must only be called from showDialog after the findViewById lookups.
     */
    private Spinner shaderSpinner;
    private CheckBox checkShadow;
    private SeekBar seekBarEdge;
    private SeekBar seekBarShadowTransparency;
    private CheckBox checkEdge;
    private Spinner spinnerBlurLevel;
    private SeekBar seekBarBlur;
    private Button buttonBlurInfo;
    private CheckBox checkBlur;


    /**
     * Steps run in a fixed order: widget lookup, adapters, initial values, listeners, then
     * visibility. Adapters must be set before setValueToComponents, because Spinner.setSelection
     * needs items to select.
     */
    public void showDialog(final Activity activity, final MikuPhotoSetting setting, final GraphicSurfaceView surfaceView){
        // draw_setting.xmlを表示
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View drawSettingView = inflater.inflate(R.layout.draw_setting, null);

        shaderSpinner = (Spinner)drawSettingView.findViewById(R.id.spinnerShader);
        checkShadow = (CheckBox)drawSettingView.findViewById(R.id.checkBoxShadow);
        seekBarShadowTransparency = (SeekBar)drawSettingView.findViewById(R.id.seekBarShadowTransparency);
        checkEdge = (CheckBox)drawSettingView.findViewById(R.id.checkBoxEdge);
        seekBarEdge = (SeekBar)drawSettingView.findViewById(R.id.seekBarEdge);
        checkBlur = (CheckBox)drawSettingView.findViewById(R.id.checkBoxBlur);
        spinnerBlurLevel = (Spinner)drawSettingView.findViewById(R.id.spinnerBlurLevel);
        seekBarBlur = (SeekBar)drawSettingView.findViewById(R.id.seekBarBlur);
        buttonBlurInfo = (Button)drawSettingView.findViewById(R.id.buttonBlurInfo);

        shaderSpinner.setAdapter(createShaderSpinnerAdapter(activity));
        spinnerBlurLevel.setAdapter(createBlurLevelSpinnerAdapter(activity));

        // Values are pushed before listeners are attached, so the check boxes' initial setChecked
        // calls reach no listener and the setting is not touched.
        setValueToComponents(setting);
        // The same renderer instance is captured by every listener, so all updates from this
        // dialog go to the renderer that was current when the dialog opened.
        final AbstractGLESRenderer renderer = surfaceView.getRenderer();
        installListeners(setting, renderer);
        // Runs after the values are set; hiding a widget does not change its value or its
        // listener.
        controlVisibility(surfaceView.canUseGLES20(), drawSettingView);

        // ダイアログのレイアウト設定
        Dialog drawerDialog = new Dialog(activity, R.style.Theme_TransparentDialog);
        drawerDialog.setContentView(drawSettingView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        drawerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Detaching the listeners drops the widgets' references to the setting and
                // renderer once the dialog is closed.
                uninstallListeners();
                // The renderer is fetched again from the surface view here rather than reusing the
                // captured one.
                RenderingGate.wait(surfaceView.getRenderer());
            }
        });
        // ダイアログを表示
        drawerDialog.show();
    }

    private void setValueToComponents(MikuPhotoSetting setting) {
        // Index 0 is TOON and index 1 covers every other shader, matching the position mapping in
        // ShaderItemSelectedListener and the order of the settings_shader array.
        shaderSpinner.setSelection((BasicShader.TOON == setting.basicShader) ? 0 : 1);

        checkShadow.setChecked(setting.isDrawShadow());
        checkEdge.setChecked(setting.isDrawEdge);
        checkBlur.setChecked(setting.isUseGaussianFilter);

        // The bar shows transparency in percent, the inverse of alpha: alpha 0.7 gives 100 - 70 =
        // 30. The cast truncates, so a fractional percentage rounds toward zero.
        seekBarShadowTransparency.setProgress(100 - (int)(setting.shadowColor[3] * 100));
        // The transparency bar is usable only while shadows are drawn; the shadow check box
        // listener keeps this in step afterwards.
        seekBarShadowTransparency.setEnabled(setting.isDrawShadow());

        // The edge width is scaled by 1000: a coefficient of 0.005 shows as progress 5.
        // EdgeSeekBarListener divides by 1000 to reverse this.
        seekBarEdge.setProgress((int)(setting.edgeWidthCoefficient * 1000));
        seekBarEdge.setEnabled(setting.isDrawEdge);

        // The sampling counts 1, 2, 4, 6 and 8 map to positions 0 to 4, the reverse of
        // BlurLevelItemSelectedListener. Any other count falls through and leaves position 0
        // selected.
        int spinnerBlurQualitySelection = 0;
        switch (setting.gaussianFilterSamplingCount){
            case 1: spinnerBlurQualitySelection = 0; break;
            case 2: spinnerBlurQualitySelection = 1; break;
            case 4: spinnerBlurQualitySelection = 2; break;
            case 6: spinnerBlurQualitySelection = 3; break;
            case 8: spinnerBlurQualitySelection = 4; break;
        }
        spinnerBlurLevel.setSelection(spinnerBlurQualitySelection);
        spinnerBlurLevel.setEnabled(setting.isUseGaussianFilter);

        // The max is raised before setProgress, so dispersions above 1.0 are not clamped to the
        // SeekBar's default max of 100. With max 400, dispersion ranges from 0 to 4.0; for
        // example, 1.5 shows as 150.
        seekBarBlur.setMax(400);
        seekBarBlur.setProgress((int) (setting.gaussianFilterDispersion * 100));
        seekBarBlur.setEnabled(setting.isUseGaussianFilter);
    }

    private void installListeners(final MikuPhotoSetting setting, final AbstractGLESRenderer renderer) {
        // Each check box listener writes to the setting only when the new state differs from it.
        // It enables or disables the dependent controls, then asks the renderer to pick up the
        // change.
        checkShadow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (setting.isDrawShadow() != isChecked){
                    // Checking always selects HARD shadows and unchecking selects NONE.
                    setting.shadowType = isChecked ? ShadowType.HARD : ShadowType.NONE;
                    seekBarShadowTransparency.setEnabled(isChecked);
                    renderer.notifyUpdateSetting();
                }
            }
        });
        checkEdge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (setting.isDrawEdge != isChecked){
                    setting.isDrawEdge = isChecked;
                    seekBarEdge.setEnabled(isChecked);
                    renderer.notifyUpdateSetting();
                }
            }
        });
        checkBlur.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (setting.isUseGaussianFilter != isChecked){
                    setting.isUseGaussianFilter = isChecked;
                    seekBarBlur.setEnabled(isChecked);
                    spinnerBlurLevel.setEnabled(isChecked);
                    renderer.notifyUpdateSetting();
                }
            }
        });

        // The seek bar listeners act only on user drags, so programmatic setProgress calls do not
        // write to the setting.
        seekBarEdge.setOnSeekBarChangeListener(new EdgeSeekBarListener(setting, renderer));
        seekBarShadowTransparency.setOnSeekBarChangeListener(new ShadowTransparencySeekBarListener(setting, renderer));
        seekBarBlur.setOnSeekBarChangeListener(new BlurSeekBarListener(setting, renderer));
        shaderSpinner.setOnItemSelectedListener(new ShaderItemSelectedListener(setting, renderer));
        spinnerBlurLevel.setOnItemSelectedListener(new BlurLevelItemSelectedListener(setting, renderer));

        buttonBlurInfo.setOnClickListener(new BlurInfoButtonClickListener());
    }

    private void uninstallListeners() {
        checkShadow.setOnCheckedChangeListener(null);
        checkEdge.setOnCheckedChangeListener(null);
        checkBlur.setOnCheckedChangeListener(null);

        seekBarEdge.setOnSeekBarChangeListener(null);
        seekBarShadowTransparency.setOnSeekBarChangeListener(null);
        seekBarBlur.setOnSeekBarChangeListener(null);

        shaderSpinner.setOnItemSelectedListener(null);
        spinnerBlurLevel.setOnItemSelectedListener(null);

        buttonBlurInfo.setOnClickListener(null);
    }

    /**
     * Without GLES 2.0 this hides the shader, edge and blur controls together with their labels
     * and info button. The shadow controls stay visible in both cases.
     */
    private void controlVisibility(boolean canUseGLES20, View drawSettingView) {
        int visibility = canUseGLES20 ? View.VISIBLE : View.GONE;

        drawSettingView.findViewById(R.id.textViewShader).setVisibility(visibility);
        shaderSpinner.setVisibility(visibility);

        checkEdge.setVisibility(visibility);
        seekBarEdge.setVisibility(visibility);

        checkBlur.setVisibility(visibility);
        seekBarBlur.setVisibility(visibility);
        spinnerBlurLevel.setVisibility(visibility);
        buttonBlurInfo.setVisibility(visibility);

        drawSettingView.findViewById(R.id.textEdge).setVisibility(visibility);
        drawSettingView.findViewById(R.id.textViewBlur).setVisibility(visibility);
        drawSettingView.findViewById(R.id.textBlurQuality).setVisibility(visibility);
    }

    /**
     * The order of R.array.settings_shader must match positions 0 (TOON) and 1 (BLINN_PHONG) used
     * in setValueToComponents and ShaderItemSelectedListener.
     */
    private ArrayAdapter<CharSequence> createShaderSpinnerAdapter(Context context) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                context, R.array.settings_shader, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * The order of R.array.settings_blur_level must match the position-to-sampling-count table (1,
     * 2, 4, 6, 8) used on both sides.
     */
    private ArrayAdapter<CharSequence> createBlurLevelSpinnerAdapter(Context context) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                context, R.array.settings_blur_level, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Turns edge bar progress into setting.edgeWidthCoefficient by dividing by 1000: progress 5
     * becomes 0.005.
     */
    private static class EdgeSeekBarListener extends OnSeekBarChangeAdapter {
        private MikuPhotoSetting setting;
        private AbstractGLESRenderer renderer;

        public EdgeSeekBarListener(MikuPhotoSetting setting, AbstractGLESRenderer renderer) {
            this.setting = setting;
            this.renderer = renderer;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser){
                setting.edgeWidthCoefficient = progress / 1000f;
                renderer.notifyUpdateSetting();
            }
        }
    }

    /**
     * Turns transparency percent back into alpha, stored in shadowColor[3]: progress 30 becomes 1
     * - 0.30 = 0.7.
     */
    private static class ShadowTransparencySeekBarListener extends OnSeekBarChangeAdapter {
        private MikuPhotoSetting setting;
        private AbstractGLESRenderer renderer;

        public ShadowTransparencySeekBarListener(MikuPhotoSetting setting, AbstractGLESRenderer renderer) {
            this.setting = setting;
            this.renderer = renderer;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser){
                setting.shadowColor[3] = 1f - (progress / 100f);
                renderer.notifyUpdateSetting();
            }
        }
    }

    /**
     * Divides progress by 100 and stores it through setGaussianFilterDispersion: progress 150
     * gives dispersion 1.5.
     */
    private static class BlurSeekBarListener extends OnSeekBarChangeAdapter {
        private MikuPhotoSetting setting;
        private AbstractGLESRenderer renderer;

        public BlurSeekBarListener(MikuPhotoSetting setting, AbstractGLESRenderer renderer) {
            this.setting = setting;
            this.renderer = renderer;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser){
                float dispersion = progress / 100f;
                setting.setGaussianFilterDispersion(dispersion);
                renderer.notifyUpdateSetting();
            }
        }
    }

    /**
     * Maps the blur level position to a sampling count and pushes it only when it differs from the
     * current one. This guard also absorbs the selection callback the spinner makes for its
     * initial setSelection.
     */
    private static class BlurLevelItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private MikuPhotoSetting setting;
        private AbstractGLESRenderer renderer;

        public BlurLevelItemSelectedListener(MikuPhotoSetting setting, AbstractGLESRenderer renderer) {
            this.setting = setting;
            this.renderer = renderer;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // An unmatched position keeps the default of 2 samples.
            int samplingCount = 2;

            switch (position){
                case 0: samplingCount = 1; break;
                case 1: samplingCount = 2; break;
                case 2: samplingCount = 4; break;
                case 3: samplingCount = 6; break;
                case 4: samplingCount = 8; break;
            }
            if (setting.getGaussianFilterSamplingCount() != samplingCount){
                setting.setGaussianFilterSamplingCount(samplingCount);
                renderer.notifyUpdateSetting();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Maps position 0 to TOON and 1 to BLINN_PHONG; any other position yields null, and that null
     * is assigned to the setting. It notifies the renderer only when the shader actually changes.
     */
    private static class ShaderItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private MikuPhotoSetting setting;
        private AbstractGLESRenderer renderer;

        public ShaderItemSelectedListener(MikuPhotoSetting setting, AbstractGLESRenderer renderer) {
            this.setting = setting;
            this.renderer = renderer;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            BasicShader newShader = null;

            switch (position){
                case 0: newShader = BasicShader.TOON; break;
                case 1: newShader = BasicShader.BLINN_PHONG; break;
            }
            if (setting.basicShader != newShader){
                setting.basicShader = newShader;
                renderer.notifyUpdateSetting();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Shows an AlertDialog with the blur explanation; its OK button does nothing beyond the
     * dialog's own dismissal.
     */
    static class BlurInfoButtonClickListener implements View.OnClickListener {
        private BlurInfoButtonClickListener(){}
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(v.getContext())
                    .setMessage(R.string.message_blur_info)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing to do
                        }
                    })
                .show();
        }
    }
}

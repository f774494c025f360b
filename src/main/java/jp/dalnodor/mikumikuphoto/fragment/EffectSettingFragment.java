/*
 * Builds the blur (Gaussian filter) panel of the settings screen. It finds the checkbox, info
 * button, quality label, level spinner and seek bar in the inflated layout, then loads the current
 * MikuPhotoSetting into them. Its listeners write each user change back into that same setting
 * object and call renderer.notifyUpdateSetting. Spinner positions and sampling counts are
 * converted in both directions by two matching switch statements. The seek bar holds the
 * dispersion times 100. The checkbox shows or hides the four detail widgets.
 */
package jp.dalnodor.mikumikuphoto.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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
import android.widget.TextView;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.event.OnSeekBarChangeAdapter;
import jp.dalnodor.mikumikuphoto.fragment.bean.EffectSettingComponents;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;

public class EffectSettingFragment extends AbstractSettingFragment<EffectSettingComponents> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent. The returned view is what getView() later gives back to
        // createSettingComponents.
        return inflater.inflate(R.layout.setting_effect, null);
    }

    @Override
    protected EffectSettingComponents createSettingComponents() {
        // getView() is only non-null once onCreateView has returned the layout, so this lookup
        // must run after it.
        final View view = getView();
        EffectSettingComponents components = new EffectSettingComponents();
        components.checkBlur = (CheckBox) view.findViewById(R.id.checkBoxBlur);
        components.buttonBlurInfo = (Button) view.findViewById(R.id.buttonBlurInfo);
        components.textBlurQuality = (TextView) view.findViewById(R.id.textBlurQuality);
        components.spinnerBlurLevel = (Spinner) view.findViewById(R.id.spinnerBlurLevel);
        components.textViewBlur = (TextView) view.findViewById(R.id.textViewBlur);
        components.seekBarBlur = (SeekBar) view.findViewById(R.id.seekBarBlur);

        // Uses the activity field as the adapter context. The order of the array's items must
        // match the position-to-count switch in BlurLevelItemSelectedListener.
        components.spinnerBlurLevel.setAdapter(createBlurLevelSpinnerAdapter(activity));

        return components;
    }


    @Override
    protected void setValueToComponents(final MikuPhotoSetting setting) {
        components.checkBlur.setChecked(setting.isUseGaussianFilter);
        // Maps the sampling count to a spinner position, the inverse of
        // BlurLevelItemSelectedListener: 2→1, 4→2, 6→3, 8→4. Any other count, including 1, selects
        // position 0, which the listener reads back as 1.
        final int samplingCount = setting.gaussianFilterSamplingCount;
        final int index;
        switch (samplingCount) {
            case 2:
                index = 1;
                break;
            case 4:
                index = 2;
                break;
            case 6:
                index = 3;
                break;
            case 8:
                index = 4;
                break;
            default:
                index = 0;
                break;
        }
        components.spinnerBlurLevel.setSelection(index);
        // The max is set before the progress because setProgress clamps to the current max. The
        // range 0 to 400 covers dispersions from 0.00 to 4.00.
        components.seekBarBlur.setMax(400);
        // The progress is the dispersion times 100, truncated by the cast. For example, 1.257
        // becomes 125 and is read back as 1.25.
        components.seekBarBlur.setProgress((int) (setting.gaussianFilterDispersion * 100));
    }

    @Override
    protected void installListeners(final MikuPhotoSetting setting, MikuPhotoSetting settingDefault, final AbstractGLESRenderer renderer) {
        components.checkBlur.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The comparison skips the write, the visibility change and the renderer
                // notification when the value is unchanged.
                if (setting.isUseGaussianFilter != isChecked) {
                    setting.isUseGaussianFilter = isChecked;
                    controlVisibility(setting);
                    renderer.notifyUpdateSetting();
                }
            }
        });
        components.seekBarBlur.setOnSeekBarChangeListener(new BlurSeekBarListener(setting, renderer));
        components.spinnerBlurLevel.setOnItemSelectedListener(new BlurLevelItemSelectedListener(setting, renderer));
        components.buttonBlurInfo.setOnClickListener(new BlurInfoButtonClickListener());

    }

    @Override
    protected void uninstallListeners() {
        components.checkBlur.setOnCheckedChangeListener(null);
        components.seekBarBlur.setOnSeekBarChangeListener(null);
        components.spinnerBlurLevel.setOnItemSelectedListener(null);
        components.buttonBlurInfo.setOnClickListener(null);
    }

    @Override
    protected void controlVisibility(final MikuPhotoSetting setting, final boolean canUseGles20) {
        controlVisibility(setting);
    }

    protected void controlVisibility(final MikuPhotoSetting setting) {
        // GONE rather than INVISIBLE, so the hidden widgets take no layout space while blur is
        // off.
        final int visibility = setting.isUseGaussianFilter ? View.VISIBLE : View.GONE;
        components.textBlurQuality.setVisibility(visibility);
        components.spinnerBlurLevel.setVisibility(visibility);
        components.textViewBlur.setVisibility(visibility);
        components.seekBarBlur.setVisibility(visibility);
    }

    private ArrayAdapter<CharSequence> createBlurLevelSpinnerAdapter(Context context) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                context, R.array.settings_blur_level, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Static, so it holds only the setting and the renderer and no reference to the fragment.
     */
    private static class BlurSeekBarListener extends OnSeekBarChangeAdapter {
        private MikuPhotoSetting setting;
        private AbstractGLESRenderer renderer;

        public BlurSeekBarListener(MikuPhotoSetting setting, AbstractGLESRenderer renderer) {
            this.setting = setting;
            this.renderer = renderer;
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Changes made from code, such as setProgress in setValueToComponents, arrive with
            // fromUser false and are ignored.
            if (!fromUser) {
                return;
            }
            // Reverses the ×100 scaling: progress 250 gives dispersion 2.5F.
            final float dispersion = progress / 100F;
            setting.setGaussianFilterDispersion(dispersion);
            renderer.notifyUpdateSetting();
        }
    }

    private static class BlurLevelItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private MikuPhotoSetting setting;
        private AbstractGLESRenderer renderer;

        public BlurLevelItemSelectedListener(final MikuPhotoSetting setting, final AbstractGLESRenderer renderer) {
            this.setting = setting;
            this.renderer = renderer;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            final int samplingCount;
            // Position to sampling count: 0→1, 1→2, 2→4, 3→6, 4→8. Any other position falls back
            // to 2.
            switch (position) {
                case 0:
                    samplingCount = 1;
                    break;
                case 1:
                    samplingCount = 2;
                    break;
                case 2:
                    samplingCount = 4;
                    break;
                case 3:
                    samplingCount = 6;
                    break;
                case 4:
                    samplingCount = 8;
                    break;
                default:
                    samplingCount = 2;
                    break;
            }

            // Selection events can repeat the current count. The comparison keeps those events
            // from writing the setting or notifying the renderer again.
            if (setting.getGaussianFilterSamplingCount() != samplingCount) {
                setting.setGaussianFilterSamplingCount(samplingCount);
                renderer.notifyUpdateSetting();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private static class BlurInfoButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Shows the blur info message in a dialog. The OK handler is empty because an
            // AlertDialog button dismisses the dialog on its own.
            new AlertDialog.Builder(view.getContext())
                    .setMessage(R.string.message_blur_info)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
    }

}

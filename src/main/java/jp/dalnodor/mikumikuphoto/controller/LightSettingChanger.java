/*
 * Builds and shows a light-settings dialog. Its three seek bars edit the light position, and its
 * four color buttons edit the diffuse, ambient, specular and shadow colors of a MikuPhotoSetting.
 * The listeners write straight into the setting's own arrays, so each change lands in the live
 * setting at once and is followed by renderer.notifyUpdateSetting(). The default setting only
 * supplies the default colors handed to the pickers. When the dialog is dismissed, every listener
 * is detached before RenderingGate.wait(renderer) is called.
 */
package jp.dalnodor.mikumikuphoto.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.renderer.RenderingGate;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.ui.ColorPickerDialog;
import jp.dalnodor.mikumikuphoto.util.ColorUtil;

public class LightSettingChanger {

    /*
     * カラーボタン用のリスナ
     */
    static class ColorButtonClickListener implements View.OnClickListener {

        /**
         * Color int shown on the label and given to the picker as its starting color; it is
         * replaced after each pick, so reopening the picker starts from the last choice.
         */
        int color;
        /**
         * Fourth component of the setting array, captured once at construction and reused for
         * every pick.
         */
        float alpha;
        /**
         * The very array held by the setting (for example setting.lightDiffuse), not a copy, so
         * writing into it changes the setting in place.
         */
        float[] settingColor;
        AbstractGLESRenderer renderer;
        TextView label;
        /**
         * Color int from the default setting, forwarded to the picker alongside the current color.
         */
        private int defaultColor;


        /*
         * カラー設定ボタン用のリスナコンストラクタ
         */
        public ColorButtonClickListener(TextView label, float[] settingColor, int defaultColor, AbstractGLESRenderer renderer) {
            this.label = label;
            this.settingColor = settingColor;
            this.renderer = renderer;
            this.color = ColorUtil.toColor(settingColor);
            this.alpha = settingColor[3];
            this.defaultColor = defaultColor;
            // The label shows the current setting before any pick is made.
            label.setBackgroundColor(color);
        }

        @Override
        public void onClick(View view) {
            ColorPickerDialog dialog = new ColorPickerDialog(view.getContext(), new ColorPickerDialog.OnColorChangedListener() {
                @Override
                public void colorChanged(String title, int color) {
                    ColorButtonClickListener.this.color = color;
                    label.setBackgroundColor(color);
                    // The shared array is written before the renderer is notified, so the update
                    // it is told about is already in the setting.
                    ColorUtil.setToArray(color, settingColor, alpha);
                    renderer.notifyUpdateSetting();
                }
            }, "", color, defaultColor);
            dialog.show();
        }
    }


    /*
     * シークバーリスナ
     */
    private static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * Which component of setting.lightPosition this bar drives: 0 for X, 1 for Y, 2 for Z.
         */
        private int lightIndex;
        private MikuPhotoSetting setting;
        private AbstractGLESRenderer renderer;

        public SeekBarListener(int lightIndex, MikuPhotoSetting setting, AbstractGLESRenderer renderer) {
            this.lightIndex = lightIndex;
            this.setting = setting;
            this.renderer = renderer;
        }

        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are written back; programmatic setProgress calls are ignored, so
            // they cannot feed back into the setting.
            if (fromUser) {
                // Progress is shifted by 100, so progress 100 is coordinate 0 and progress 30
                // gives -70; showDialog applies the inverse +100.
                setting.lightPosition[lightIndex] = progress - 100;
                // The cached shadow matrix depends on lightPosition, so it is rebuilt before the
                // renderer is notified.
                setting.recalcPlanarProjectedShadowMatrix();
                renderer.notifyUpdateSetting();
            }
        }
    }


    // ダイアログ生成
    public void showDialog(Activity activity, final MikuPhotoSetting setting, final MikuPhotoSetting defaultSetting, final AbstractGLESRenderer renderer) {

        LayoutInflater inflater =
                (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.light_setting, null);

        // These default colors are converted once here and are used only as the pickers' default
        // colors.
        int defaultDiffuse = ColorUtil.toColor(defaultSetting.lightDiffuse);
        int defaultAmbient = ColorUtil.toColor(defaultSetting.lightAmbient);
        int defaultSpecular = ColorUtil.toColor(defaultSetting.lightSpecular);
        int defaultShadow = ColorUtil.toColor(defaultSetting.shadowColor);

        // 各種ビューを取得
        final SeekBar seekBarX = (SeekBar)view.findViewById(R.id.seekBarX);
        final SeekBar seekBarY = (SeekBar)view.findViewById(R.id.seekBarY);
        final SeekBar seekBarZ = (SeekBar)view.findViewById(R.id.seekBarZ);
        final TextView labelDiffuse = (TextView)view.findViewById(R.id.labelDiffuse);
        final TextView labelAmbient = (TextView)view.findViewById(R.id.labelAmbient);
        final TextView labelSpecular = (TextView)view.findViewById(R.id.labelSpecular);
        final TextView labelShadow = (TextView)view.findViewById(R.id.labelShadow);
        final Button buttonDiffuse = (Button)view.findViewById(R.id.buttonDiffuse);
        final Button buttonAmbient = (Button)view.findViewById(R.id.buttonAmbient);
        final Button buttonSpecular = (Button)view.findViewById(R.id.buttonSpecular);
        final Button buttonShadow = (Button)view.findViewById(R.id.buttonShadow);

        // SeekBar設定
        seekBarX.setProgress((int)setting.lightPosition[0]+100);
        seekBarY.setProgress((int)setting.lightPosition[1]+100);
        seekBarZ.setProgress((int)setting.lightPosition[2]+100);

        // Each listener pairs one label with the setting's live array and the matching default
        // color.
        ColorButtonClickListener diffuseListener = new ColorButtonClickListener(labelDiffuse, setting.lightDiffuse, defaultDiffuse, renderer);
        ColorButtonClickListener ambientListener = new ColorButtonClickListener(labelAmbient, setting.lightAmbient, defaultAmbient, renderer);
        ColorButtonClickListener specularListener = new ColorButtonClickListener(labelSpecular, setting.lightSpecular, defaultSpecular, renderer);
        ColorButtonClickListener shadowListener = new ColorButtonClickListener(labelShadow, setting.shadowColor, defaultShadow, renderer);

        buttonDiffuse.setOnClickListener(diffuseListener);
        buttonAmbient.setOnClickListener(ambientListener);
        buttonSpecular.setOnClickListener(specularListener);
        buttonShadow.setOnClickListener(shadowListener);

        seekBarX.setOnSeekBarChangeListener(new SeekBarListener(0, setting, renderer));
        seekBarY.setOnSeekBarChangeListener(new SeekBarListener(1, setting, renderer));
        seekBarZ.setOnSeekBarChangeListener(new SeekBarListener(2, setting, renderer));

        final Dialog dialog = new Dialog(activity, R.style.Theme_TransparentDialog);
        dialog.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // 各ビューからリスナを外す。
                seekBarX.setOnSeekBarChangeListener(null);
                seekBarY.setOnSeekBarChangeListener(null);
                seekBarZ.setOnSeekBarChangeListener(null);
                buttonDiffuse.setOnClickListener(null);
                buttonAmbient.setOnClickListener(null);
                buttonSpecular.setOnClickListener(null);
                buttonShadow.setOnClickListener(null);
                RenderingGate.wait(renderer);
            }
        });

        dialog.show();
    }
}

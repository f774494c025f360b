/*
 * Holds public references to a RadioGroup with three RadioButtons, then to three SeekBars, each
 * declared beside a TextView; the class has no methods, so callers fill and read the fields
 * directly.
 */
package jp.dalnodor.mikumikuphoto.fragment.bean;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 影の設定のコンポーネントをラップした単なるJavaBeanです。
 */
public class ShadowSettingComponents {

    public RadioGroup radioGroupShadowType;
    public RadioButton radioNoneShadow;
    public RadioButton radioHardShadow;
    public RadioButton radioSoftShadow;

    public SeekBar seekBarShadowTransparency;
    public TextView textShadowTransparency;
    public TextView textSoftShadowBlurLevel;
    public SeekBar seekBarSoftShadowBlurLevel;
    public TextView textSoftShadowGap;
    public SeekBar seekBarSoftShadowGap;

}

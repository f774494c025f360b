/*
 * Holds public references to the widgets of one settings group: a CheckBox, a SeekBar, two
 * TextViews, a Spinner and a Button, with no logic of its own.
 */
package jp.dalnodor.mikumikuphoto.fragment.bean;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * エフェクトタブのコンポーネントリストぅ
 */
public class EffectSettingComponents {

    public CheckBox checkBlur;
    public SeekBar seekBarBlur;
    public TextView textViewBlur;
    public Spinner spinnerBlurLevel;
    public TextView textBlurQuality;

    public Button buttonBlurInfo;

}

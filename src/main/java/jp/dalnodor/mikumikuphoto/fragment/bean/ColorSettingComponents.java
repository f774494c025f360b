/*
 * Holds public references to a label and three SeekBar widgets, with no behavior of its own.
 */
package jp.dalnodor.mikumikuphoto.fragment.bean;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 色調整のコンポーネントぅ
 */
public class ColorSettingComponents {

    public TextView labelColorDefault;
    public SeekBar seekBarR;
    public SeekBar seekBarG;
    public SeekBar seekBarB;

}

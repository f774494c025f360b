/*
 * Holds three SeekBar references as plain public fields, with no behavior.
 */
package jp.dalnodor.mikumikuphoto.fragment.bean;

import android.widget.SeekBar;

/**
 * 光源設定のコンポーネント群をラップした単なるJavaBeanです。
 */
public class LightSettingComponents {

    public SeekBar seekBarX;
    public SeekBar seekBarY;
    public SeekBar seekBarZ;

}

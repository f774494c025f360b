/*
 * Holds public references to a CheckBox, a SeekBar and a TextView, with no logic of its own.
 */
package jp.dalnodor.mikumikuphoto.fragment.bean;

import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 輪郭描画のコンポーネントリストぅ
 */
public class EdgeSettingComponents {

    public CheckBox checkEdge;
    public SeekBar seekBarEdge;
    public TextView textEdge;

}

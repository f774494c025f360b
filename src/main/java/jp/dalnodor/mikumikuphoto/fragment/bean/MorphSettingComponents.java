/*
 * Pairs one TextView with one SeekBar as plain public fields.
 */
package jp.dalnodor.mikumikuphoto.fragment.bean;

import android.widget.SeekBar;
import android.widget.TextView;

public class MorphSettingComponents {
    public TextView text;
    public SeekBar seekBar;
}

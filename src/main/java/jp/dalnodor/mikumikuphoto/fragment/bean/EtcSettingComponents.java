/*
 * Holds a RadioGroup and its two RadioButton references as plain public fields.
 */
package jp.dalnodor.mikumikuphoto.fragment.bean;

import android.widget.RadioButton;
import android.widget.RadioGroup;

public class EtcSettingComponents {

    public RadioGroup group;
    public RadioButton radioFileFormatJPG;
    public RadioButton radioFileFormatPNG;

}

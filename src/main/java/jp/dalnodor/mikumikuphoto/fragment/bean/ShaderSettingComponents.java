/*
 * Holds a RadioGroup and two RadioButton references as public fields, with no behavior.
 */
package jp.dalnodor.mikumikuphoto.fragment.bean;

import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * シェーダー設定のコンポーネント群ぅ
 */
public class ShaderSettingComponents {

    public RadioGroup group;
    public RadioButton realShaderRadio;
    public RadioButton toonShaderRadio;

}

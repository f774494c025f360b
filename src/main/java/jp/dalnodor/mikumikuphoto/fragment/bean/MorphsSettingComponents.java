/*
 * Holds a single TableLayout reference as a plain public field.
 */
package jp.dalnodor.mikumikuphoto.fragment.bean;

import android.widget.TableLayout;

public class MorphsSettingComponents {
    public TableLayout morphTableLayout;
}

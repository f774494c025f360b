/*
 * Copies a chosen color into both the ambient and diffuse light arrays of the setting, so one
 * picker sets both light terms.
 */
package jp.dalnodor.mikumikuphoto.fragment;

import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;

public class LightColorSettingFragment extends AbstractColorSettingFragment {
    @Override
    protected void onChangeColor(final MikuPhotoSetting setting, final float[] colorArray) {
        System.arraycopy(colorArray, 0, setting.lightAmbient, 0, colorArray.length);
        System.arraycopy(colorArray, 0, setting.lightDiffuse, 0, colorArray.length);
    }
}

/*
 * Lets the user choose the image file format, JPEG or PNG, with a radio group.
 * setValueToComponents checks the button that matches setting.fileFormat. The group listener
 * writes the chosen enum's name back into that field. Unlike the effect and light panels, it does
 * not notify the renderer and has no widgets to show or hide.
 */
package jp.dalnodor.mikumikuphoto.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.constants.MikuPhotoConstants;
import jp.dalnodor.mikumikuphoto.fragment.bean.EtcSettingComponents;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;

public class EtcSettingFragment extends AbstractSettingFragment< EtcSettingComponents> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting_etc, null);
    }

    @Override
    protected EtcSettingComponents createSettingComponents() {
        final View view = getView();
        EtcSettingComponents components = new EtcSettingComponents();
        components.group = (RadioGroup) view.findViewById(R.id.radioGroupFileFormat);
        components.radioFileFormatJPG = (RadioButton) view.findViewById(R.id.radioFileFormatJPG);
        components.radioFileFormatPNG = (RadioButton) view.findViewById(R.id.radioFileFormatPNG);
        return components;
    }


    @Override
    protected void setValueToComponents(final MikuPhotoSetting setting) {
        // safeValuOf turns the stored string into a FileFormat. A value that matches neither case
        // leaves both buttons as they are.
        switch (MikuPhotoConstants.FileFormat.safeValuOf(setting.fileFormat)) {
            case JPEG:
                components.radioFileFormatJPG.setChecked(true);
                break;
            case PNG:
                components.radioFileFormatPNG.setChecked(true);
                break;
        }
    }

    @Override
    protected void installListeners(final MikuPhotoSetting setting, MikuPhotoSetting settingDefault, final AbstractGLESRenderer renderer) {
        // Only the setting is passed on; the defaults and the renderer are not used by this panel.
        components.group.setOnCheckedChangeListener(new FileFormatItemSelectedListener(setting));
    }

    @Override
    protected void uninstallListeners() {
        components.group.setOnCheckedChangeListener(null);
    }

    @Override
    protected void controlVisibility(final MikuPhotoSetting setting, final boolean canUseGles20) {
        // do nothing.
    }

    private static class FileFormatItemSelectedListener implements RadioGroup.OnCheckedChangeListener {
        private MikuPhotoSetting setting;

        public FileFormatItemSelectedListener(final MikuPhotoSetting setting) {
            this.setting = setting;
        }

        @Override
        public void onCheckedChanged(final RadioGroup group, final int checkedId) {
            final String format;
            // Maps the checked button id back to an enum name, the form that safeValuOf reads. Any
            // other id, such as -1 when the group's check is cleared, stores null.
            switch (checkedId) {
                case R.id.radioFileFormatJPG:
                    format = MikuPhotoConstants.FileFormat.JPEG.name();
                    break;

                case R.id.radioFileFormatPNG:
                    format = MikuPhotoConstants.FileFormat.PNG.name();
                    break;
                default:
                    format = null;
                    break;
            }
            setting.fileFormat = format;
        }
    }
}

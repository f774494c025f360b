package jp.dalnodor.mikumikuphoto.fragment;

import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;

public class ShadowColorSettingFragment extends AbstractColorSettingFragment {

	@Override
	protected void onChangeColor(MikuPhotoSetting setting, float[] color) {
		// Fills the existing shadowColor array in place; it must hold at least color.length values.
		System.arraycopy(color, 0, setting.shadowColor, 0, color.length);
	};

}

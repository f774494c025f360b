package jp.dalnodor.mikumikuphoto.fragment;

import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;

public class ShadowColorSettingFragment extends AbstractColorSettingFragment {

	@Override
	protected void onChangeColor(MikuPhotoSetting setting, float[] c) {
		// Fills the existing shadowColor array in place; it must hold at least c.length values.
		System.arraycopy(c, 0, setting.shadowColor, 0, c.length);
	};

}

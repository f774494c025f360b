/*
 * Edits the shadow part of a shared MikuPhotoSetting: the shadow type through a radio group, plus
 * three seek bars for transparency, soft-shadow gap and blur dispersion. After inflation the
 * widgets are gathered into a components bean. setValueToComponents converts the setting's values
 * into seek-bar positions, and the listeners convert positions back and notify the renderer.
 * Choosing a type refreshes both the values and the visible rows, and the soft radio is hidden
 * when GLES 2.0 or soft shadows are not allowed.
 */
package jp.dalnodor.mikumikuphoto.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.event.OnSeekBarChangeAdapter;
import jp.dalnodor.mikumikuphoto.fragment.bean.ShadowSettingComponents;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting.ShadowType;
import jp.dalnodor.mikumikuphoto.version.VersionDependenceController;

/**
 * 影設定用Fragment
 *
 */
public class ShadowSettingFragment extends AbstractSettingFragment<ShadowSettingComponents> {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setting_shadow, null);
	}

	@Override
	protected ShadowSettingComponents createSettingComponents() {
		// Needs the view from onCreateView to exist, since getView() is null before then.
		View v = getView();
		ShadowSettingComponents components = new ShadowSettingComponents();
		components.radioGroupShadowType = (RadioGroup)v.findViewById(R.id.radioGroupShadowType);
		components.radioHardShadow = (RadioButton)v.findViewById(R.id.radioShadowTypeHard);
		components.radioSoftShadow = (RadioButton)v.findViewById(R.id.radioShadowTypeSoft);
		components.radioNoneShadow = (RadioButton)v.findViewById(R.id.radioShadowTypeNone);
		components.textShadowTransparency = (TextView)v.findViewById(R.id.textShadowTransparency);
		components.seekBarShadowTransparency = (SeekBar)v.findViewById(R.id.seekBarShadowTransparency);
		components.textSoftShadowGap = (TextView)v.findViewById(R.id.textSoftShadowGap);
		components.seekBarSoftShadowGap = (SeekBar)v.findViewById(R.id.seekBarSoftShadowGap);
		components.textSoftShadowBlurLevel = (TextView) v.findViewById(R.id.textSoftShadowBlurLevel);
		components.seekBarSoftShadowBlurLevel = (SeekBar)v.findViewById(R.id.seekBarSoftShadowBlurLevel);
		return components;
	}

	@Override
	protected void setValueToComponents(MikuPhotoSetting setting) {
		// Any type other than HARD or SOFT checks the None radio.
		switch(setting.shadowType) {
		case HARD:
			components.radioHardShadow.setChecked(true);
			break;
		case SOFT:
			components.radioSoftShadow.setChecked(true);
			break;
		default:
			components.radioNoneShadow.setChecked(true);
			break;
		}
		// The bar shows transparency in percent, the inverse of alpha: alpha 0.6 gives 100 - 60 =
		// 40. The int cast drops any fraction of the product.
		components.seekBarShadowTransparency.setProgress(100 - (int)(setting.shadowColor[3] * 100f));
		components.seekBarShadowTransparency.setEnabled(setting.isDrawShadow());
		// The gap is scaled by 10000 for the bar: 0.0025 gives progress 25.
		components.seekBarSoftShadowGap.setProgress((int)(setting.softShadowGap * 10000.0f));
		components.seekBarSoftShadowGap.setEnabled(setting.isDrawShadow());
		// The bar is zero-based while the dispersion is one-based: dispersion 3 gives progress 2.
		components.seekBarSoftShadowBlurLevel.setProgress(setting.softShadowBlurDispersion - 1);
		components.seekBarSoftShadowBlurLevel.setEnabled(setting.isDrawShadow());
	}
	
	@Override
	protected void installListeners(MikuPhotoSetting setting,
			MikuPhotoSetting settingDefault, AbstractGLESRenderer renderer) {
		// All four listeners share the same setting and renderer, and each one writes its own
		// field of the setting.
		components.seekBarShadowTransparency.setOnSeekBarChangeListener(new ShadowTransparencySeekBarListener(setting, renderer));
		components.seekBarSoftShadowGap.setOnSeekBarChangeListener(new SoftShadowGapSeekBarListener(setting, renderer));
		components.seekBarSoftShadowBlurLevel.setOnSeekBarChangeListener(new SoftShadowBlueDispersionSeekBarListener(setting, renderer));
		components.radioGroupShadowType.setOnCheckedChangeListener(new ShadowTypeSelectedListener(setting, renderer));
	}

	@Override
	protected void uninstallListeners() {
		// Detaching all listeners stops later setChecked and setProgress calls from writing into
		// the setting.
		components.radioGroupShadowType.setOnCheckedChangeListener(null);
		components.seekBarShadowTransparency.setOnSeekBarChangeListener(null);
		components.seekBarSoftShadowGap.setOnSeekBarChangeListener(null);
		components.seekBarSoftShadowBlurLevel.setOnSeekBarChangeListener(null);
	}

	@Override
	protected void controlVisibility(MikuPhotoSetting setting, boolean canUseGles20) {
		// Row visibility for the current type is set first; the soft radio may then be hidden on
		// top. The one-argument overload never touches the radios, so that hiding survives later
		// type changes.
		controlVisibility(setting);
		if(!canUseGles20 || !VersionDependenceController.isAllowSoftShadow()) {
			// アセットモデルや対応端末でない場合はソフトシャドウを選択させない
			components.radioSoftShadow.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 表示する項目を制御
	 */
	protected void controlVisibility(MikuPhotoSetting setting) {
		// HARD shows only the transparency row, SOFT shows all three rows, and NONE hides them
		// all.
		switch(setting.shadowType) {
		case HARD:
			components.textShadowTransparency.setVisibility(View.VISIBLE);
			components.seekBarShadowTransparency.setVisibility(View.VISIBLE);
			components.textSoftShadowGap.setVisibility(View.GONE);
			components.seekBarSoftShadowGap.setVisibility(View.GONE);
			components.textSoftShadowBlurLevel.setVisibility(View.GONE);
			components.seekBarSoftShadowBlurLevel.setVisibility(View.GONE);
			break;
		case SOFT:
			components.textShadowTransparency.setVisibility(View.VISIBLE);
			components.seekBarShadowTransparency.setVisibility(View.VISIBLE);
			components.textSoftShadowGap.setVisibility(View.VISIBLE);
			components.seekBarSoftShadowGap.setVisibility(View.VISIBLE);
			components.textSoftShadowBlurLevel.setVisibility(View.VISIBLE);
			components.seekBarSoftShadowBlurLevel.setVisibility(View.VISIBLE);
			break;
		case NONE:
			components.textShadowTransparency.setVisibility(View.GONE);
			components.seekBarShadowTransparency.setVisibility(View.GONE);
			components.textSoftShadowGap.setVisibility(View.GONE);
			components.seekBarSoftShadowGap.setVisibility(View.GONE);
			components.textSoftShadowBlurLevel.setVisibility(View.GONE);
			components.seekBarSoftShadowBlurLevel.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Shadow Type選択時のHandler
	 * 
	 *
	 */
	private class ShadowTypeSelectedListener implements RadioGroup.OnCheckedChangeListener {
		
		private MikuPhotoSetting setting;
		private AbstractGLESRenderer renderer;
		
		public ShadowTypeSelectedListener(MikuPhotoSetting setting, AbstractGLESRenderer renderer) {
			this.setting = setting;
			this.renderer = renderer;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// An id matching none of the three radios leaves the type at NONE.
			ShadowType newShadowType = ShadowType.NONE;
			switch(checkedId) {
			case R.id.radioShadowTypeNone:
				newShadowType = ShadowType.NONE;
				break;
			case R.id.radioShadowTypeHard:
				newShadowType = ShadowType.HARD;
				break;
			case R.id.radioShadowTypeSoft:
				newShadowType = ShadowType.SOFT;
				break;
			}
			// On a real change only, the seek bars are refreshed and their enabled state
			// recomputed for the new type. This class is non-static because it calls the outer
			// fragment's setValueToComponents and controlVisibility.
			if(setting.shadowType != newShadowType) {
				setting.shadowType = newShadowType;
				// the sliders were enabled for the type the page opened with
				setValueToComponents(setting);
				
				// Shows or hides the soft-shadow rows to match the newly chosen type.
				controlVisibility(setting);
				
				// 忘れずに呼ぶこと
				renderer.notifyUpdateSetting();
			}
		}
	}
	
	/**
	 * 透明度変更Handler
	 * 
	 *
	 */
	private static class ShadowTransparencySeekBarListener extends OnSeekBarChangeAdapter {

		private MikuPhotoSetting setting;
		private AbstractGLESRenderer renderer;
		
		public ShadowTransparencySeekBarListener(final MikuPhotoSetting setting, final AbstractGLESRenderer renderer) {
			this.setting = setting;
			this.renderer = renderer;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// setProgress calls from setValueToComponents also reach this callback with fromUser
			// false. Returning here keeps loading the page from writing values back into the
			// setting or notifying the renderer.
			if(!fromUser) {
				return;
			}
			
			// Inverse of the mapping in setValueToComponents: progress 40 gives alpha 1 - 0.4 =
			// 0.6, and progress 0 gives a fully opaque 1.0.
			float alpha = 1.0f - (float)progress/100;
			setting.shadowColor[3] = alpha;
			
			// 忘れずに呼ぶこと
			renderer.notifyUpdateSetting();
		}
	}
	
	/**
	 * ブラー境界波幅変更Handler
	 * 
	 *
	 */
	private static class SoftShadowGapSeekBarListener extends OnSeekBarChangeAdapter {

		private MikuPhotoSetting setting;
		private AbstractGLESRenderer renderer;
		
		public SoftShadowGapSeekBarListener(final MikuPhotoSetting setting, final AbstractGLESRenderer renderer) {
			this.setting = setting;
			this.renderer = renderer;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Same guard as the transparency listener, so only user drags change the gap.
			if(!fromUser) {
				return;
			}
			
			// Progress 25 gives a gap of 25 / 10000 = 0.0025.
			setting.softShadowGap = progress/10000f;
			
			// 忘れずに呼ぶこと
			renderer.notifyUpdateSetting();
		}
	}
	
	/**
	 * 影の分散度合い変更Handler
	 * 
	 *
	 */
	private static class SoftShadowBlueDispersionSeekBarListener extends OnSeekBarChangeAdapter {

		private MikuPhotoSetting setting;
		private AbstractGLESRenderer renderer;
		
		public SoftShadowBlueDispersionSeekBarListener(final MikuPhotoSetting setting, final AbstractGLESRenderer renderer) {
			this.setting = setting;
			this.renderer = renderer;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Same guard as the other seek-bar listeners.
			if(!fromUser) {
				return;
			}
			
			// Progress 0 gives dispersion 1, so a value set from the bar is never below 1, because
			// progress is never negative.
			setting.softShadowBlurDispersion = progress + 1;
			
			// 忘れずに呼ぶこと
			renderer.notifyUpdateSetting();
		}
	}
}

/*
 * Lets the user pick the basic shader with a radio group and writes the choice into a shared
 * MikuPhotoSetting. Once the layout is inflated, its radios are looked up into a components bean.
 * setValueToComponents then checks the radio for the current shader, and installListeners attaches
 * a listener that writes each new choice into the setting and notifies the renderer. Both radios
 * are hidden when GLES 2.0 is unavailable, and uninstallListeners detaches the listener again.
 */
package jp.dalnodor.mikumikuphoto.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.fragment.bean.ShaderSettingComponents;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting.BasicShader;

public class ShaderSettingFragment extends AbstractSettingFragment<ShaderSettingComponents>  {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setting_shade, null);
	}

	@Override
	protected ShaderSettingComponents createSettingComponents() {
		// Needs the view returned by onCreateView, since getView() is null before it has been
		// created.
		View v = getView();
		ShaderSettingComponents components = new ShaderSettingComponents();
		components.group = (RadioGroup)v.findViewById(R.id.radioGroupShader);
		components.toonShaderRadio = (RadioButton)v.findViewById(R.id.radioShaderToon);
		components.realShaderRadio = (RadioButton)v.findViewById(R.id.radioShaderReal);
		return components;
	}

	@Override
	protected void setValueToComponents(MikuPhotoSetting setting) {
		// Any shader other than TOON checks the real radio, so exactly one of the two radios is
		// checked.
		if(BasicShader.TOON == setting.basicShader) {
			components.toonShaderRadio.setChecked(true);
		} else {
			components.realShaderRadio.setChecked(true);
		}
	}
	
	@Override
	protected void installListeners(MikuPhotoSetting setting, MikuPhotoSetting settingDefault,
			AbstractGLESRenderer renderer) {
		// The listener writes straight into the passed setting object, so the change is visible to
		// everyone holding that same instance.
		components.group.setOnCheckedChangeListener(new ShaderItemSelectedListener(setting, renderer));
	}

	@Override
	protected void uninstallListeners() {
		// Detaching stops later setChecked calls from writing into the setting or notifying the
		// renderer.
		components.group.setOnCheckedChangeListener(null);
	}
	
	@Override
	protected void controlVisibility(MikuPhotoSetting setting,
			boolean canUseGles20) {
		// Both radios are hidden unless GLES 2.0 can be used; the group itself keeps its
		// visibility.
		int radioVisibility = canUseGles20 ? View.VISIBLE : View.GONE;
		components.toonShaderRadio.setVisibility(radioVisibility);
		components.realShaderRadio.setVisibility(radioVisibility);
	}
	
	/**
	 * Shader選択時のHandler
	 * 
	 *
	 */
	private static class ShaderItemSelectedListener implements RadioGroup.OnCheckedChangeListener {
		
		private MikuPhotoSetting setting;
		private AbstractGLESRenderer renderer;
		
		public ShaderItemSelectedListener(MikuPhotoSetting setting, AbstractGLESRenderer renderer) {
			this.setting = setting;
			this.renderer = renderer;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			BasicShader newShader =  null;
			// Maps the checked radio id to a shader: radioShaderToon gives TOON and
			// radioShaderReal gives BLINN_PHONG.
			switch(checkedId) {
			case R.id.radioShaderToon:
				newShader = BasicShader.TOON;
				break;
			case R.id.radioShaderReal:
				newShader = BasicShader.BLINN_PHONG;
				break;
			}
			// Re-checking the radio that is already selected leaves the setting alone and sends no
			// renderer notification.
			if(setting.basicShader != newShader) {
				setting.basicShader = newShader;
				// 忘れずに呼ぶこと
				renderer.notifyUpdateSetting();
			}
		}
		
	}

}

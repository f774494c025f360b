/*
 * Shows a translucent full-screen dialog with up to four spinners (focus mode, scene mode, white
 * balance and, when requested, color effect) and applies each pick to the camera view. For each
 * spinner, setup reads a "key,display name" array resource and maps each key to a Parameters
 * constant through one of the name maps. It keeps only the values the camera reports as supported
 * and preselects the current one. Each listener subclass reads the current value and writes the
 * new one through the camera view. On dismissal every spinner listener is detached before
 * RenderingGate.wait is called with the renderer.
 */
package jp.dalnodor.mikumikuphoto.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera.Parameters;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer.ColorEffect;
import jp.dalnodor.mikumikuphoto.renderer.RenderingGate;
import jp.dalnodor.mikumikuphoto.ui.camera.CameraView;

public class CameraSettingChanger {
	
	/**
	 * Translates the keys in the settings array resources into Parameters constants; setup skips
	 * any array entry whose key has no mapping here. The instance initializer blocks fill these
	 * maps when the object is built.
	 */
	private Map<String, String> focusModeNameMap = new HashMap<String, String>();
	{
		focusModeNameMap.put("FOCUS_MODE_AUTO", Parameters.FOCUS_MODE_AUTO);
		focusModeNameMap.put("FOCUS_MODE_INFINITY", Parameters.FOCUS_MODE_INFINITY);
		focusModeNameMap.put("FOCUS_MODE_MACRO", Parameters.FOCUS_MODE_MACRO);
	};
	
	private Map<String, String> sceneModeNameMap = new HashMap<String, String>();
	{
		sceneModeNameMap.put("SCENE_MODE_AUTO", Parameters.SCENE_MODE_AUTO);
		sceneModeNameMap.put("SCENE_MODE_ACTION", Parameters.SCENE_MODE_ACTION);
		sceneModeNameMap.put("SCENE_MODE_BEACH", Parameters.SCENE_MODE_BEACH);
		sceneModeNameMap.put("SCENE_MODE_CANDLELIGHT", Parameters.SCENE_MODE_CANDLELIGHT);
		sceneModeNameMap.put("SCENE_MODE_FIREWORKS", Parameters.SCENE_MODE_FIREWORKS);
		sceneModeNameMap.put("SCENE_MODE_LANDSCAPE", Parameters.SCENE_MODE_LANDSCAPE);
		sceneModeNameMap.put("SCENE_MODE_NIGHT", Parameters.SCENE_MODE_NIGHT);
		sceneModeNameMap.put("SCENE_MODE_NIGHT_PORTRAIT", Parameters.SCENE_MODE_NIGHT_PORTRAIT);
		sceneModeNameMap.put("SCENE_MODE_PARTY", Parameters.SCENE_MODE_PARTY);
		sceneModeNameMap.put("SCENE_MODE_PORTRAIT", Parameters.SCENE_MODE_PORTRAIT);
		sceneModeNameMap.put("SCENE_MODE_SNOW", Parameters.SCENE_MODE_SNOW);
		sceneModeNameMap.put("SCENE_MODE_SPORTS", Parameters.SCENE_MODE_SPORTS);
		sceneModeNameMap.put("SCENE_MODE_STEADYPHOTO", Parameters.SCENE_MODE_STEADYPHOTO);
		sceneModeNameMap.put("SCENE_MODE_SUNSET", Parameters.SCENE_MODE_SUNSET);
		sceneModeNameMap.put("SCENE_MODE_THEATRE", Parameters.SCENE_MODE_THEATRE);
	};
	
	private Map<String, String> whiteBalanceNameMap = new HashMap<String, String>();
	{
		whiteBalanceNameMap.put("WHITE_BALANCE_AUTO", Parameters.WHITE_BALANCE_AUTO);
		whiteBalanceNameMap.put("WHITE_BALANCE_CLOUDY_DAYLIGHT", Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
		whiteBalanceNameMap.put("WHITE_BALANCE_DAYLIGHT", Parameters.WHITE_BALANCE_DAYLIGHT);
		whiteBalanceNameMap.put("WHITE_BALANCE_FLUORESCENT", Parameters.WHITE_BALANCE_FLUORESCENT);
		whiteBalanceNameMap.put("WHITE_BALANCE_INCANDESCENT", Parameters.WHITE_BALANCE_INCANDESCENT);
		whiteBalanceNameMap.put("WHITE_BALANCE_SHADE", Parameters.WHITE_BALANCE_SHADE);
		whiteBalanceNameMap.put("WHITE_BALANCE_TWILIGHT", Parameters.WHITE_BALANCE_TWILIGHT);
		whiteBalanceNameMap.put("WHITE_BALANCE_WARM_FLUORESCENT", Parameters.WHITE_BALANCE_WARM_FLUORESCENT);
	};
	
	/**
	 * Holds only the three effects that OnColorEffectItemSelectedListener translates into a
	 * renderer ColorEffect.
	 */
	private Map<String, String> colorEffectNameMap = new HashMap<String, String>();
	{
		colorEffectNameMap.put("EFFECT_NONE", Parameters.EFFECT_NONE);
		colorEffectNameMap.put("EFFECT_MONO", Parameters.EFFECT_MONO);
		colorEffectNameMap.put("EFFECT_SEPIA", Parameters.EFFECT_SEPIA);
	};
	
	
	/**
	 * カメラ設定ダイアログを表示する。
	 * @param activity 呼び出し元のActivity
	 * @param cameraView 設定対象のカメラビュー
	 * @param showColorEffect カラーエフェクトの設定を表示するかどうか
	 * @param renderer カラーエフェクトを適用するレンダラー
	 */
	public void showDialog(Activity activity, CameraView cameraView, boolean showColorEffect, final AbstractGLESRenderer renderer) {
		
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The view is inflated with no parent; its layout params are supplied later by
		// setContentView.
		View view = layoutInflater.inflate(R.layout.camera_setting, null);
		
		final Spinner spinnerFocusMode = (Spinner) view.findViewById(R.id.spinnerFocusMode);
		final Spinner spinnerSceneMode = (Spinner) view.findViewById(R.id.spinnerSceneMode);
		final Spinner spinnerWhiteBalance = (Spinner) view.findViewById(R.id.spinnerWhiteBalance);
		final Spinner spinnerColorEffect = (Spinner) view.findViewById(R.id.spinnerColorEffect);
		
		final TextView textFocusMode = (TextView) view.findViewById(R.id.textFocusMode);
		final TextView textSceneMode = (TextView) view.findViewById(R.id.textSceneMode);
		final TextView textWhiteBalance = (TextView) view.findViewById(R.id.textWhiteBalance);
		final TextView textColorEffect = (TextView) view.findViewById(R.id.textColorEffect);
		
		// Each call fills one spinner and label pair, and hides both if the camera supports none
		// of the listed values.
		setup(
				activity,
				spinnerFocusMode,
				textFocusMode,
				R.array.settings_focus_mode,
				cameraView.getSupportedFocusModes(),
				focusModeNameMap,
				new OnFocusModeItemSelectedListener(cameraView)
		);
		setup(
				activity,
				spinnerSceneMode,
				textSceneMode,
				R.array.settings_scene_mode,
				cameraView.getSupportedSceneModes(),
				sceneModeNameMap,
				new OnSceneModeItemSelectedListener(cameraView)
		);
		setup(
				activity,
				spinnerWhiteBalance,
				textWhiteBalance,
				R.array.settings_white_balance,
				cameraView.getSupportedWhiteBalance(),
				whiteBalanceNameMap,
				new OnWhiteBalanceItemSelectedListener(cameraView)
		);
		
		// When the color effect is not shown, the spinner and label are hidden and no listener is
		// attached to that spinner.
		if (showColorEffect) {
			setup(
					activity,
					spinnerColorEffect,
					textColorEffect,
					R.array.settings_effect,
					cameraView.getSupportedColorEffects(),
					colorEffectNameMap,
					new OnColorEffectItemSelectedListener(cameraView, renderer)
			);
		} else {
			spinnerColorEffect.setVisibility(View.GONE);
			textColorEffect.setVisibility(View.GONE);
		}
		
		
		
		final Dialog dialog = new Dialog(activity, R.style.Theme_TransparentDialog);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.translucent)));
		
		// Detaching the listeners first means no selection callback can reach the camera view or
		// the renderer once the dialog is gone.
		dialog.setOnDismissListener(new OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				spinnerFocusMode.setOnItemSelectedListener(null);
				spinnerSceneMode.setOnItemSelectedListener(null);
				spinnerWhiteBalance.setOnItemSelectedListener(null);
				spinnerColorEffect.setOnItemSelectedListener(null);
				RenderingGate.wait(renderer);
			}
		});
		
		dialog.show();
	}
	
	

	/**
	 * 各設定のスピナーを初期化する。サポートされる設定がない場合はスピナーとラベルを非表示にする。
	 */
    private void setup(
    		Activity activity,
    		Spinner spinner,
    		TextView textView,
    		int nameArrayResId,
    		List<String> supportedVariables,
    		Map<String, String> nameConvertMap,
    		AbstractOnItemSelectedListener selectedListener
    ) {
    	// displayNames holds display names in spinner order. indexVariableMap maps each spinner position
    	// to its Parameters value. Both are filled under the same index, so position i in the
    	// adapter resolves to key i in the map.
    	List<String> displayNames = new ArrayList<String>();
    	// The map is filled in the same order as displayNames, so key i matches adapter position
    	// i.
    	Map<Integer, String> indexVariableMap = new LinkedHashMap<Integer, String>();
    	
    	// This stays 0 when the camera's current value is not among the kept entries, so the first
    	// item is preselected.
    	int selectedIndex = 0;
    	int index = 0;
    	
    	// The current value is read once, before the loop, and is compared against every kept
    	// entry.
    	String currentVariable = selectedListener.getCurrentVariable();
    	
    	// 各要素は「キー,表示名」の形式
    	String[] configs = activity.getResources().getStringArray(nameArrayResId);
    	for (String config : configs) {
    		// The entry is split at its first comma, so each entry needs a comma and the display
    		// name may itself contain commas. For example, "FOCUS_MODE_AUTO,Auto" gives key
    		// "FOCUS_MODE_AUTO" and name "Auto".
    		int sepIndex = config.indexOf(",");
    		String key = config.substring(0, sepIndex);
    		String name = config.substring(sepIndex + 1);
    		String variable = nameConvertMap.get(key);
    		if (variable == null) {
    			continue;
    		}
    		// index grows only for kept entries, so positions have no gaps. For example, with the
    		// entries AUTO, INFINITY and MACRO, supported [auto, macro] and current macro, the
    		// result is {0: auto, 1: macro} and selectedIndex 1.
    		if (supportedVariables.contains(variable)) {
    			displayNames.add(name);
    			indexVariableMap.put(index, variable);

    			if (variable.equals(currentVariable)) {
    				selectedIndex = index;
    			}
    			
    			index++;
    		}
    	}
    	// With nothing supported, no adapter or listener is set, so this spinner never fires
    	// selection events.
    	if (displayNames.isEmpty()) {
    		spinner.setVisibility(View.GONE);
    		textView.setVisibility(View.GONE);
    	} else {
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.simple_list_item_ex, displayNames);
    		spinner.setAdapter(adapter);
    		// The selection is set before the listener is attached. A callback that later reports
    		// this same item is dropped by the equality check in onItemSelected.
    		spinner.setSelection(selectedIndex);
    		
    		// The map is installed before the listener is attached, so the listener never looks up
    		// a position in the empty default map.
    		selectedListener.setIndexVariableMap(indexVariableMap);
    		spinner.setOnItemSelectedListener(selectedListener);
    	}
    }
    
    
    /**
     * カメラ設定のスピナーの変更を取った時のリスナー。
     */
    private static abstract class AbstractOnItemSelectedListener implements OnItemSelectedListener {

    	protected CameraView cameraView;
    	
    	/**
    	 * This empty default is replaced by setup before the listener is attached to a spinner.
    	 */
    	protected Map<Integer, String> indexVariableMap = new LinkedHashMap<Integer, String>();
    	
    	
    	public AbstractOnItemSelectedListener(CameraView cameraView) {
    		this.cameraView = cameraView;
    	}
    	
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			String selected = indexVariableMap.get(pos);
			// The current value is read again on every event, so choosing the value already in
			// effect does nothing.
			if (getCurrentVariable().equals(selected)) {
				return;
			}
			
			onVariableSelected(selected);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			//noop
		}
		
		
		
		/**
		 * 現在の設定内容を返す。
		 */
		public abstract String getCurrentVariable();
		
		
		/**
		 * 新しい設定が選択された時の処理を行う。
		 * 
		 * @param variable 選択された設定値
		 */
		public abstract void onVariableSelected(String variable);
				

		public void setIndexVariableMap(Map<Integer, String> indexVariableMap) {
			this.indexVariableMap = indexVariableMap;
		}		
		
    }
    
    /**
     * Changes the color effect both on the camera and in the renderer.
     */
    private static class OnColorEffectItemSelectedListener extends AbstractOnItemSelectedListener {
    	private AbstractGLESRenderer renderer;
    	
    	
    	public OnColorEffectItemSelectedListener(CameraView cameraView, AbstractGLESRenderer renderer) {
			super(cameraView);
    		this.renderer = renderer;
		}


		@Override
		public void onVariableSelected(String variable) {
			// The camera value is set first. Only the three known effects also change the
			// renderer; any other value leaves the renderer as it was.
			cameraView.setColorEffect(variable);
			
	        if (Parameters.EFFECT_NONE.equals(variable)) {
	        	renderer.setColorEffect(ColorEffect.NONE);
	        } else if (Parameters.EFFECT_MONO.equals(variable)) {
	        	renderer.setColorEffect(ColorEffect.MONO);
	        } else if (Parameters.EFFECT_SEPIA.equals(variable)) {
	        	renderer.setColorEffect(ColorEffect.SEPIA);
	        }
		}
		
   	    @Override
		public String getCurrentVariable() {
			return cameraView.getColorEffect();
		}
    }

    /**
     * Reads and writes the white balance through the camera view.
     */
    private static class OnWhiteBalanceItemSelectedListener extends AbstractOnItemSelectedListener {
    	
    	public OnWhiteBalanceItemSelectedListener(CameraView cameraView) {
			super(cameraView);
		}

    	@Override
		public void onVariableSelected(String variable) {
			cameraView.setWhiteBalance(variable);
		}

		@Override
		public String getCurrentVariable() {
			return cameraView.getWhiteBalance();
		}

    }
    
    /**
     * Reads and writes the scene mode through the camera view.
     */
    private static class OnSceneModeItemSelectedListener extends AbstractOnItemSelectedListener {
    	
    	public OnSceneModeItemSelectedListener(CameraView cameraView) {
			super(cameraView);
		}

    	@Override
		public void onVariableSelected(String variable) {
			cameraView.setSceneMode(variable);
		}
    	
		@Override
		public String getCurrentVariable() {
			return cameraView.getSceneMode();
		}
    }

    /**
     * Reads and writes the focus mode through the camera view.
     */
    private static class OnFocusModeItemSelectedListener extends AbstractOnItemSelectedListener {
    	
    	public OnFocusModeItemSelectedListener(CameraView cameraView) {
    		super(cameraView);
    	}
    	
    	@Override
		public void onVariableSelected(String variable) {
    		cameraView.setFocusMode(variable);
    		
		}

		@Override
		public String getCurrentVariable() {
			return cameraView.getFocusMode();
		}
    }


	
	
}

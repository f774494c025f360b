/*
 * Starts the three channel bars at color and reports every user drag as an opaque colour built
 * from all three bars. key is both the title and the first argument of each report, so one
 * listener can serve several settings. The default label moves the bars back and reports once.
 */
package jp.dalnodor.mikumikuphoto.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.event.OnSeekBarChangeAdapter;

/**
 * 色選択ダイアログ。R/G/Bのシークバー(setting_color)で色を選び、変わるたびにリスナへ通知する。
 * 初期値ラベル(初期色で塗られる)を押すと初期色に戻す。
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(String key, int color);
	}

	private OnColorChangedListener listener;
	private String key;
	private int color;
	private int defaultColor;
	private SeekBar seekBarR;
	private SeekBar seekBarG;
	private SeekBar seekBarB;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, String key, int color, int defaultColor) {
		super(context);
		this.listener = listener;
		this.key = key;
		this.color = color;
		this.defaultColor = defaultColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(key);
		setContentView(R.layout.setting_color);
		seekBarR = (SeekBar) findViewById(R.id.seekBarR);
		seekBarG = (SeekBar) findViewById(R.id.seekBarG);
		seekBarB = (SeekBar) findViewById(R.id.seekBarB);
		// This runs before the listeners are attached, so the initial colour is never reported
		// back.
		setProgress(color);

		OnSeekBarChangeAdapter seekBarListener = new OnSeekBarChangeAdapter() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setProgress from code (initial colour, default label) does not notify here.
				if (fromUser) {
					// Color.rgb forces alpha to 255, whereas the default label below reports
					// defaultColor with its own alpha unchanged.
					listener.colorChanged(key, Color.rgb(seekBarR.getProgress(), seekBarG.getProgress(), seekBarB.getProgress()));
				}
			}
		};
		seekBarR.setOnSeekBarChangeListener(seekBarListener);
		seekBarG.setOnSeekBarChangeListener(seekBarListener);
		seekBarB.setOnSeekBarChangeListener(seekBarListener);

		TextView labelColorDefault = (TextView) findViewById(R.id.labelColorDefault);
		labelColorDefault.setBackgroundColor(defaultColor);
		labelColorDefault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moving the bars here is not a user action, so the seek bar listener stays silent
				// and the call below is the only report.
				setProgress(defaultColor);
				listener.colorChanged(key, defaultColor);
			}
		});
	}

	private void setProgress(int color) {
		// Splits the colour into channel bytes, ignoring alpha. For example, 0xFF3366CC gives R
		// 51, G 102 and B 204.
		seekBarR.setProgress(Color.red(color));
		seekBarG.setProgress(Color.green(color));
		seekBarB.setProgress(Color.blue(color));
	}
}

/*
 * Implements every SeekBar listener callback as an empty method, so a subclass, often an anonymous
 * one, overrides only the callbacks it needs.
 */
package jp.dalnodor.mikumikuphoto.event;

import android.widget.SeekBar;

/**
 * 必要なメソッドだけをオーバーライドするための空のリスナー
 *
 */
public abstract class OnSeekBarChangeAdapter implements SeekBar.OnSeekBarChangeListener
{
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

/*
 * After confirmation, returns the render settings in the given setting object to their defaults,
 * rebuilds the planar shadow matrix from them, and tells the renderer that the settings changed.
 */
package jp.dalnodor.mikumikuphoto.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.setting.SettingManager;

/**
 * 設定の初期化
 * 
 */
public class SettingResetter
{
    public static void reset(Activity activity, final SettingManager settingManager, final MikuPhotoSetting setting,
            final AbstractGLESRenderer renderer) {
        new AlertDialog.Builder(activity).setTitle(R.string.dialog_title_confirm_reset_setting)
                .setPositiveButton(R.string.label_reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settingManager.resetRenderSetting(setting);
                        // The light position is back to the default, so the cached shadow matrix is rebuilt.
                        setting.recalcPlanarProjectedShadowMatrix();
                        // Called last, once the setting object and its derived shadow matrix both
                        // hold the reset values. It passes no setting, only the signal.
                        renderer.notifyUpdateSetting();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

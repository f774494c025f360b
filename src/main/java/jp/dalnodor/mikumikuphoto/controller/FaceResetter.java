/*
 * Asks the user to confirm, then returns every facial morph of the loaded model to its base shape
 * and drops the held morph rates. With no model loaded it shows a short toast and returns, so no
 * dialog ever opens.
 */
package jp.dalnodor.mikumikuphoto.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;

/**
 * 表情のリセット(確認後に全表情を基本形へ戻す)
 * 
 */
public class FaceResetter
{
    public static void reset(Activity activity, final AbstractGLESRenderer renderer) {
        // As in FaceController, there is nothing to reset without a model.
        if (InstanceHolder.getModel() == null) {
            Toast.makeText(activity, R.string.message_not_loaded_model, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.dialog_title_confirm_reset_face)
                .setPositiveButton(R.string.label_reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the UI thread when the reset button is pressed. Cancelling skips
                        // both this call and the map reset below.
                        renderer.resetFace();
                        InstanceHolder.setMorphRateMap(null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

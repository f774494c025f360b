/*
 * Asks for confirmation and, only if the user agrees, removes the displayed model from the
 * renderer and clears the model and pose names held in InstanceHolder. Unlike the face reset, it
 * shows the dialog even when no model is loaded.
 */
package jp.dalnodor.mikumikuphoto.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;

/**
 * モデルのリセット(確認後に表示中のモデルを外す)
 * 
 */
public class ModelResetter
{
    public static void reset(Activity activity, final AbstractGLESRenderer renderer) {
        // Cancelling leaves both the renderer and InstanceHolder untouched.
        new AlertDialog.Builder(activity).setTitle(R.string.dialog_title_confirm_reset_model)
                .setPositiveButton(R.string.label_reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        renderer.resetModel();
                        // モデル名・ポーズ名・表情も消し、次回起動時に復元されないようにする
                        InstanceHolder.setModel(null, null);
                        InstanceHolder.setPoseName(null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

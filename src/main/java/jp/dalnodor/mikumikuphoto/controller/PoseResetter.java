/*
 * Asks for confirmation, then returns the model's bones to their initial state on the GL thread
 * and clears the held pose name.
 */
package jp.dalnodor.mikumikuphoto.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.ui.GraphicSurfaceView;

/**
 * ポーズのリセット(確認後にボーンを初期状態へ戻す)
 * 
 */
public class PoseResetter
{
    /**
     * The view supplies both the GL event queue and the renderer, so the reset reaches whichever
     * renderer that view chose.
     */
    public static void reset(Activity activity, final GraphicSurfaceView surfaceView) {
        new AlertDialog.Builder(activity).setTitle(R.string.dialog_title_confirm_reset_pose)
                .setPositiveButton(R.string.label_reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // resetPose is a @GLThreadMethod, so it runs on the GL thread.
                        surfaceView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                surfaceView.getRenderer().resetPose();
                            }
                        });
                        // Runs on the UI thread right after queueing, so the pose name may be
                        // cleared before the GL thread has run resetPose.
                        InstanceHolder.setPoseName(null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

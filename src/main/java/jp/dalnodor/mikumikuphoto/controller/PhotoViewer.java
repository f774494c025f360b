/*
 * Shows a photo full screen in a dialog, with buttons to delete it or share it. showDialog
 * inflates the layout, loads the image from the Uri and attaches three listeners that all hold the
 * same activity and Uri. The delete listener asks for confirmation, deletes through the content
 * resolver and then cancels the dialog. The dismiss listener runs however the dialog closes: it
 * asks the media scanner to rescan the Uri and detaches the two button listeners. PhotoViewer
 * keeps no state of its own, so each call builds a separate dialog.
 */
package jp.dalnodor.mikumikuphoto.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.util.AndroidImageUtil;

/**
 * 写真表示ダイアログ
 *
 */
public class PhotoViewer
{
    public void showDialog(final Activity activity, final Uri uri) {
        // 表示用のView
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate.
        View photoViewer = inflater.inflate(R.layout.photo_view, null);
        // Imageを設定
        ImageView photoView = (ImageView) photoViewer.findViewById(R.id.photoView);
        photoView.setImageURI(uri);
        // The ImageView resizes its bounds to keep the image's aspect ratio instead of stretching
        // it to fill the view.
        photoView.setAdjustViewBounds(true);

        // The dialog takes its look from the Theme_PhotoViewDialog style resource.
        final Dialog dialog = new Dialog(activity, R.style.Theme_PhotoViewDialog);

        // Both dimensions are FILL_PARENT, so the photo layout fills the dialog window.
        dialog.setContentView(photoViewer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        // delete and share
        Button buttonDelete = (Button) photoViewer.findViewById(R.id.buttonDelete);
        // The delete listener gets the dialog as well as the Uri, so it can close the viewer once
        // the photo is deleted.
        buttonDelete.setOnClickListener(new DeleteClickListener(activity, dialog, uri));
        Button buttonShare = (Button) photoViewer.findViewById(R.id.buttonShare);
        // Sharing leaves the dialog open, so this listener needs no reference to the dialog.
        buttonShare.setOnClickListener(new ShareClickListener(activity, uri));

        // Dialog.cancel also ends in a dismiss, so this listener runs after a delete as well as
        // after a normal close.
        dialog.setOnDismissListener(new DialogListener(activity, uri, buttonDelete, buttonShare));

        dialog.show();
    }

    // 削除押下
    private static class DeleteClickListener implements View.OnClickListener
    {
        private Activity activity;
        private Dialog dialog;
        private Uri uri;

        public DeleteClickListener(Activity activity, Dialog dialog, Uri uri) {
            super();
            this.activity = activity;
            this.dialog = dialog;
            this.uri = uri;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View v) {
            // Shows a second confirmation dialog. Only the positive button calls doDelete; the
            // negative button does nothing and the photo dialog stays open.
            new AlertDialog.Builder(activity).setTitle(R.string.dialog_title_confirm_delete).setPositiveButton(
                    R.string.button_delete, new DialogInterface.OnClickListener() {
                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doDelete();
                        }
                    }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // nothing.
                }
            }).show();
        }

        /**
         * 削除処理
         */
        private void doDelete() {
            try {
                // With a null selection and null arguments, this deletes whatever the Uri itself
                // identifies. Any exception is logged and swallowed, so a failed delete still
                // reaches the cancel below.
                activity.getContentResolver().delete(uri, null, null);
            } catch (Exception e) {
                Log.e("PhotoViewer", "delete error", e);
            }
            // Cancel runs whether or not the delete succeeded. It dismisses the dialog, which
            // fires DialogListener.onDismiss.
            dialog.cancel();
        }
    }

    // 共有押下
    private static class ShareClickListener implements View.OnClickListener
    {
        private Activity activity;
        private Uri uri;

        public ShareClickListener(Activity activity, Uri uri) {
            super();
            this.activity = activity;
            this.uri = uri;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View v) {
            AndroidImageUtil.sendCooperationActivity(uri, activity);
        }
    }

    // ダイアログ
    private static class DialogListener implements DialogInterface.OnDismissListener
    {
        private Activity activity;
        private Uri uri;
        private Button buttonDelete;
        private Button buttonShare;

        public DialogListener(Activity activity, Uri uri, Button buttonDelete, Button buttonShare) {
            super();
            this.activity = activity;
            this.uri = uri;
            this.buttonDelete = buttonDelete;
            this.buttonShare = buttonShare;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            try {
                // スキャン要求
                Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                // The scan broadcast covers every way of closing the dialog, including closing it
                // right after a deletion. The Throwable is caught so that the listener cleanup
                // below still runs if the broadcast fails.
                activity.sendBroadcast(mediaScannerIntent);
            } catch (Throwable t) {
                Log.e("StorePictureCallback", "sendBroadcast error", t);
            }

            // リスナーをnullに
            buttonDelete.setOnClickListener(null);
            // Clearing both listeners drops their references to the activity and the dialog once
            // the dialog is gone.
            buttonShare.setOnClickListener(null);
        }
    }

}

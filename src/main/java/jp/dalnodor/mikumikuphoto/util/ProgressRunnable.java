/*
 * Runs a doRun task behind a non-cancelable, indeterminate spinner dialog. The dialog is built in
 * the constructor and is shown only when show() is called.
 */
package jp.dalnodor.mikumikuphoto.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import jp.dalnodor.mikumikuphoto.R;

public abstract class ProgressRunnable implements Runnable {

	private ProgressDialog progressDialog;
	private String desc;

	public ProgressRunnable(Context context, String desc) {
		this.desc = desc;

		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(R.string.dialog_title_loading);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
	}

	public void show() {
		progressDialog.show();
	}

	@Override
	public void run() {
		// A thrown exception is logged with desc as the log tag. The dialog is dismissed whether
		// doRun succeeds or fails.
		try {
			doRun();
		} catch (Exception e) {
			Log.e(desc, "Error", e);
		} finally {
			progressDialog.dismiss();
		}
	}

	/**
	 * 実行処理
	 *
	 */
	protected abstract void doRun() throws Exception;
}

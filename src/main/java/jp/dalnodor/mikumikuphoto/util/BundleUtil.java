/*
 * Builds argument bundles for fragments or dialogs. The morph face type is stored under its enum
 * class name, and the current and default colors are stored under two fixed keys.
 */
package jp.dalnodor.mikumikuphoto.util;

import android.os.Bundle;

import mmd.MMDConstants;

/**
 * {@link Bundle}操作ユーティリティクラス
 *
 */
@SuppressWarnings("javadoc")
public class BundleUtil {
	public static Bundle createMorphArg(MMDConstants.FaceType faceType) {
		Bundle args = new Bundle();
		args.putSerializable(MMDConstants.FaceType.class.getName(), faceType);
		return args;
	}

	public static Bundle createColorArg(float[] color, float[] defColor) {
		Bundle args = new Bundle();
		args.putFloatArray("KEY_ARG_COLOR", color);
		args.putFloatArray("KEY_ARG_DEFAULT_COLOR", defColor);
		return args;
	}
}

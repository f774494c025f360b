package jp.dalnodor.mikumikuphoto.util;

import android.graphics.Color;

/**
 * 色に関するユーティリティクラス
 */
public class ColorUtil {

	/**
	 *
	 * Androidのカラーに変換する。小数四捨五入。alphaはなし
	 *
	 * @param rgba
	 * @return ColorInt
	 */
	public static int toColor(float[] rgba) {
		// Each channel is expected in 0..1. Adding 0.5 before truncation rounds, so 0.5 gives 128.
		// The fourth element is ignored.
		return Color.rgb((int) (255 * rgba[0] + 0.5), (int) (255 * rgba[1] + 0.5), (int) (255 * rgba[2] + 0.5));
	}

	/**
	 *
	 * @param color
	 * @return float[4]
	 */
	public static float[] toArray(int color) {
		float[] rgba = new float[4];
		return setToArray(color, rgba);
	}

	/**
	 *
	 * @param color
	 * @param rgba
	 * @return rgba
	 */
	public static float[] setToArray(int color, float[] rgba) {
		// Alpha is set to 0, not 1.
		return setToArray(color, rgba, 0.0f);
	}

	/**
	 *
	 * @param color
	 * @param rgba
	 * @param alpha
	 * @return rgba
	 */
	public static float[] setToArray(int color, float[] rgba, float alpha) {
		// rgba needs at least four elements.
		rgba[0] = Color.red(color) / 255f;
		rgba[1] = Color.green(color) / 255f;
		rgba[2] = Color.blue(color) / 255f;
		rgba[3] = alpha;

		return rgba;
	}

}

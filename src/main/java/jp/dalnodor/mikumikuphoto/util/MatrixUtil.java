/*
 * Matrix helper with a single static copy method.
 */
package jp.dalnodor.mikumikuphoto.util;

/**
 * 行列のユーティリティクラス
 *
 */
public class MatrixUtil {

	/**
	 * 4x4行列の左上3x3を取り出す。どちらも列優先 (OpenGL の並び)。
	 *
	 * @param dst 3x3行列 (9要素)
	 * @param src 4x4行列 (16要素)
	 */
	public static void set4to3(float[] dst, float[] src) {
		for (int column = 0; column < 3; column++) {
			for (int row = 0; row < 3; row++) {
				// Source columns have a stride of 4, so src[3], src[7], src[11] and the whole last
				// column are skipped. For example, dst[5] = src[6].
				dst[column * 3 + row] = src[column * 4 + row];
			}
		}
	}
}

/*
 * Uses DefaultShader's uniform lookups and setup unchanged with its own program and adds no
 * members; only the linked program sets it apart.
 */
package jp.dalnodor.mikumikuphoto.shader;

import jp.dalnodor.mikumikuphoto.renderer.MatrixHolder;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;

/**
 * 深度記録シェーダ
 *
 */
public class StoreDepthShader extends DefaultShader {

	/**
	 * コンストラクタ
	 * @param program
	 * @param matrixHolder
	 * @param setting
	 */
	public StoreDepthShader(int program, MatrixHolder matrixHolder, MikuPhotoSetting setting) {
		super(program, matrixHolder, setting);
	}
	
}

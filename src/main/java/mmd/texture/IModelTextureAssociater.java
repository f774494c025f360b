/*
 * Declares the single step that loads a model's textures through an AbstractGLTextureManager and
 * stores the results on the model's materials.
 */
package mmd.texture;

import java.io.IOException;

/**
 * モデル(PMD・PMX)のマテリアルにテクスチャを関連付ける.<br>
 * 
 * ここでテクスチャを読み込みマテリアル情報に関連付ける.
 */
public interface IModelTextureAssociater {

	void associate(AbstractGLTextureManager<?> textureManager) throws IOException;
	
}

/*
 * Walks every material of a PMX model and loads its texture, sphere texture and toon texture
 * through the given manager. Texture and sphere names are looked up in the model's texture table
 * by index. An index outside the table leaves that field unset.
 */
package mmd.texture;

import java.io.IOException;

import mmd.struct.pmx.PMX;
import mmd.struct.pmx.PMXMaterial;
import mmd.util.ArrayUtil;

public class PMXTextureLoader implements IModelTextureAssociater {

	/**
	 * Values of shareToonFlag. 0 takes the toon name from the model's texture table; 1 uses a
	 * shared numbered toon file.
	 */
	private final static int TOON_OWN = 0, TOON_SHARE = 1;

	private PMX pmx;

	public PMXTextureLoader(PMX pmx) {
		this.pmx = pmx;
	}

	@Override
	public void associate(AbstractGLTextureManager<?> textureManager) throws IOException {

		for (PMXMaterial material : pmx.materialArray) {

			if (ArrayUtil.isAvailableRange(pmx.textureArray, material.textureTableReferenceIndex)) {
				material.texuture = textureManager.loadTexture(pmx.textureArray[material.textureTableReferenceIndex]);
			}

			if (ArrayUtil.isAvailableRange(pmx.textureArray, material.sphereTextureTableReferenceIndex)) {
				material.sphereTexture = textureManager.loadSphereTexture(pmx.textureArray[material.sphereTextureTableReferenceIndex]);
			}

			switch (material.shareToonFlag) {
				case TOON_OWN: {
					if (ArrayUtil.isAvailableRange(pmx.textureArray, material.textureIndex)) {
						// Loads through loadToonTexture(String), so own toons are looked up in the
						// texture folder.
						material.toonTexture = textureManager.loadToonTexture((pmx.textureArray[material.textureIndex]));
					}
				}
				break;

				case TOON_SHARE: {
					// textureIndex is zero-based here while the file numbers start at 1, so index
					// 0 loads toon01.bmp.
					material.toonTexture = textureManager.loadToonTexture(material.textureIndex + 1);
				}
				break;

				// Any other flag value leaves toonTexture unset.
				default: {}
			}
		}
	}

}

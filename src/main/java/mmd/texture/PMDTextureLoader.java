/*
 * Walks every material of a PMD model and fills its texture, sphere texture, sphere mode and toon
 * texture through the given manager. The texture name may hold a texture and a sphere map joined
 * by an asterisk, or a sphere map alone, recognised by extension. Toon textures come from the
 * model's extra toon name list when it exists, otherwise from the shared numbered toon files.
 */
package mmd.texture;

import java.io.IOException;

import mmd.MMDConstants;
import mmd.struct.pmd.PMD;
import mmd.struct.pmd.PMDMaterial;
import mmd.util.IOUtil;
import mmd.util.StringUtil;

public class PMDTextureLoader implements IModelTextureAssociater {

	protected PMD pmd;

	public PMDTextureLoader(PMD pmd) {
		this.pmd = pmd;
	}

	@Override
	public void associate(AbstractGLTextureManager<?> textureManager) throws IOException {

		for (PMDMaterial pmdMaterial : pmd.materialArray) {

			if (StringUtil.isNotEmpty(pmdMaterial.textureFileName)) {
				// *でつながれている場合

				int index =  pmdMaterial.textureFileName.lastIndexOf("*");
				// Splits at the last asterisk. "body.bmp*shine.spa" loads body.bmp as the texture
				// and shine.spa as an additive sphere map; any other extension after the asterisk
				// gives multiply mode.
				if (-1 != index) {

					pmdMaterial.texuture = textureManager.loadTexture(pmdMaterial.textureFileName.substring(0, index));

					String textureName = pmdMaterial.textureFileName.substring(index + 1);
					if (IOUtil.isSameExtension(textureName, "spa")) {
						pmdMaterial.sphereMode = MMDConstants.SPEHRE_MODE_ADD;
					} else {
						pmdMaterial.sphereMode = MMDConstants.SPEHRE_MODE_MUL;
					}

					pmdMaterial.sphereTexture = textureManager.loadSphereTexture(textureName);

				} else if (IOUtil.isSameExtension(pmdMaterial.textureFileName, "spa")) {
					// A lone name ending in spa or sph is loaded only as a sphere map, leaving
					// texuture unset.
					pmdMaterial.sphereTexture = textureManager.loadSphereTexture(pmdMaterial.textureFileName);
					pmdMaterial.sphereMode = MMDConstants.SPEHRE_MODE_ADD;

				} else if (IOUtil.isSameExtension(pmdMaterial.textureFileName, "sph")) {
					pmdMaterial.sphereTexture = textureManager.loadSphereTexture(pmdMaterial.textureFileName);
					pmdMaterial.sphereMode = MMDConstants.SPEHRE_MODE_MUL;

				} else {
					// Any other single name is a plain texture, and sphereMode is left as it was.
					pmdMaterial.texuture = textureManager.loadTexture(pmdMaterial.textureFileName);
				}
			}

			// With an extra toon list, toonIndex picks the name from that list, searched in the
			// texture folder and then the toon folder. Without it, toonIndex picks toon##.bmp from
			// the toon folder. This runs for every material, even one with no texture name.
			pmdMaterial.toonTexture = pmd.exToonTextureList != null
					? textureManager.loadToonTextureEx(pmd.exToonTextureList.get(pmdMaterial.toonIndex))
					: textureManager.loadToonTexture(pmdMaterial.toonIndex);
		}
	}
}

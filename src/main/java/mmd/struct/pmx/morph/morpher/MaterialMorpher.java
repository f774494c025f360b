/*
 * Applies a material morph to the model's materials, in multiply or add mode. Each value is worked
 * out again from the material's original fields, so repeated calls do not pile up. When two
 * entries hit the same material, the later one replaces what the earlier one wrote.
 */
package mmd.struct.pmx.morph.morpher;

import mmd.MMDConstants;
import mmd.bo.BufferInfo;
import mmd.renderer.SkinningRequestParameter;
import mmd.struct.pmx.PMX;
import mmd.struct.pmx.PMXMaterial;
import mmd.struct.pmx.morph.MaterialMorphOffset;
import mmd.util.MathUtil;

public class MaterialMorpher implements IMorpher {
	private MaterialMorphOffset[] materialOffsets;
	
	public MaterialMorpher(MaterialMorphOffset[] materialOffsets) {
		this.materialOffsets = materialOffsets;
	}

	public SkinningRequestParameter apply(float ratio, PMX pmx, BufferInfo bufferInfo) {

		PMXMaterial[] materials = pmx.materialArray;
		
		for (MaterialMorphOffset offset : this.materialOffsets) {
			// Indexes below -1 or past the last material are skipped.
			if ((offset.materialIndex < -1) || (materials.length <= offset.materialIndex)) {
				continue;
			}

			// An index of -1 applies the entry to every material in the model.
			if (offset.materialIndex == -1) {
				for (int i = 0; i < materials.length; i++)
					apply(materials[i], offset, ratio);
			} else {
				apply(materials[offset.materialIndex], offset, ratio);
			}
		}
		// Always returns null, so no skinning request comes from a material morph.
		return null;
	}
	
	/**
	 * Writes one material's current colours, shininess and texture values from its original values
	 * and the offset blended by ratio.
	 */
	private static void apply(PMXMaterial material, MaterialMorphOffset offset, float ratio) {
		// In multiply mode each coefficient is blended from COLOR_ONE (or 1) towards the offset
		// value. The result multiplies the originals.
		if (offset.offsetCalclationType == 0) {
			// 0:乗算
			float[] mDiffuse = MathUtil.lerp(MMDConstants.COLOR_ONE, offset.diffuse, ratio);
			float[] mAmbient = MathUtil.lerp(MMDConstants.COLOR_ONE, offset.ambient, ratio);
			float[] mSpecular = MathUtil.lerp(MMDConstants.COLOR_ONE, offset.specular, ratio);
			float mShiniess = MathUtil.lerp(1.f, offset.specularCoefficient, ratio);
			float[] mEdgeColor = MathUtil.lerp(MMDConstants.COLOR_ONE, offset.edgeColor, ratio);

			float[] mTexture = MathUtil.lerp(MMDConstants.COLOR_ONE, offset.textureCoefficient, ratio);
			float[] mSphere = MathUtil.lerp(MMDConstants.COLOR_ONE, offset.sphereTextureCoefficient, ratio);
			float[] mToon = MathUtil.lerp(MMDConstants.COLOR_ONE, offset.toonTextureCoefficient, ratio);

			material.diffuse = MathUtil.mul(material.originalDiffuse, mDiffuse, 4, 4);
			material.ambient = MathUtil.mul(material.originalAmbient, mAmbient, 4, 3);
			material.specular = MathUtil.mul(material.originalSpecular, mSpecular, 4, 3);
			material.shininess = material.originalShininess * mShiniess;
			material.edgeColor = MathUtil.mul(material.originalEdgeColor, mEdgeColor, 4, 4);

			// The texture coefficients go into the multiply slots. The add slots are reset to
			// defaults, so only the multiply factors from this entry are in effect.
			material.textureMulValue = mTexture;
			material.sphereMulValue = mSphere;
			material.toonMulValue = mToon;

			material.textureAddValue = PMXMaterial.DEFAULT_TEXTURE_ADD_VALUE;
			material.sphereAddValue = PMXMaterial.DEFAULT_TEXTURE_ADD_VALUE;
			material.toonAddValue = PMXMaterial.DEFAULT_TEXTURE_ADD_VALUE;
		} else {
			// 1:加算
			float[] mDiffuse = MathUtil.lerp(MMDConstants.COLOR_ZERO, offset.diffuse, ratio);
			float[] mAmbient = MathUtil.lerp(MMDConstants.COLOR_ZERO, offset.ambient, ratio);
			float[] mSpecular = MathUtil.lerp(MMDConstants.COLOR_ZERO, offset.specular, ratio);
			float mShiniess = MathUtil.lerp(0.f, offset.specularCoefficient, ratio);
			float[] mEdgeColor = MathUtil.lerp(MMDConstants.COLOR_ZERO, offset.edgeColor, ratio);

			float[] mTexture = MathUtil.lerp(MMDConstants.COLOR_ZERO, offset.textureCoefficient, ratio);
			float[] mSphere = MathUtil.lerp(MMDConstants.COLOR_ZERO, offset.sphereTextureCoefficient, ratio);
			float[] mToon = MathUtil.lerp(MMDConstants.COLOR_ZERO, offset.toonTextureCoefficient, ratio);

			material.diffuse = MathUtil.add(material.originalDiffuse, mDiffuse, 4, 4);
			material.ambient = MathUtil.add(material.originalAmbient, mAmbient, 4, 3);
			material.specular = MathUtil.add(material.originalSpecular, mSpecular, 4, 3);
			material.shininess = material.originalShininess + mShiniess;
			material.edgeColor = MathUtil.add(material.originalEdgeColor, mEdgeColor, 4, 4);

			// The multiply slots are reset to defaults and the coefficients go into the add slots,
			// which is the reverse of the multiply branch.
			material.textureMulValue = PMXMaterial.DEFAULT_TEXTURE_MUL_VALUE;
			material.sphereMulValue = PMXMaterial.DEFAULT_TEXTURE_MUL_VALUE;
			material.toonMulValue = PMXMaterial.DEFAULT_TEXTURE_MUL_VALUE;

			material.textureAddValue = mTexture;
			material.sphereAddValue = mSphere;
			material.toonAddValue = mToon;
		}
	}
}

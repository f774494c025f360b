/*
 * Base material that supplies the add and multiply colour factors for texture, sphere and toon
 * maps. It derives the draw and has-texture checks from the subclass getters.
 */
package mmd.struct;

public abstract class AbstractModelMaterial implements IModelMaterial {

	/**
	 * Every new material's six factor fields point at these two shared arrays, so writing into an
	 * element changes all materials still using the defaults; assign a new array instead.
	 */
	public static final float[] DEFAULT_TEXTURE_ADD_VALUE = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
	public static final float[] DEFAULT_TEXTURE_MUL_VALUE = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
	public float[] textureAddValue = DEFAULT_TEXTURE_ADD_VALUE;
	public float[] textureMulValue = DEFAULT_TEXTURE_MUL_VALUE;
	public float[] sphereAddValue = DEFAULT_TEXTURE_ADD_VALUE;
	public float[] sphereMulValue = DEFAULT_TEXTURE_MUL_VALUE;
	public float[] toonAddValue = DEFAULT_TEXTURE_ADD_VALUE;
	public float[] toonMulValue = DEFAULT_TEXTURE_MUL_VALUE;

	@Override
	public boolean isDraw() {
		float[] diffuse = getDiffuse();
		// Draws only when the diffuse alpha lies in (0, 1]: alpha 0 hides the material, 1.0 draws
		// it, and 1.5 also hides it.
		return 0 < diffuse[3] && diffuse[3] <= 1f;
	}

	@Override
	public boolean hasTexture() {
		return this.getTextureInfo() != null;
	}

	@Override
	public boolean hasSphereTexture() {
		return this.getSphereTextureInfo() != null;
	}

	@Override
	public boolean hasToonTexture() {
		return this.getToonTextureInfo() != null;
	}

	@Override
	public float[] getTextureAddValue() {
		return textureAddValue;
	}

	@Override
	public float[] getTextureMulValue() {
		return textureMulValue;
	}

	@Override
	public float[] getSphereAddValue() {
		return sphereAddValue;
	}

	@Override
	public float[] getSphereMulValue() {
		return sphereMulValue;
	}

	@Override
	public float[] getToonAddValue() {
		return toonAddValue;
	}

	@Override
	public float[] getToonMulValue() {
		return toonMulValue;
	}

}

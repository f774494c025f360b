/*
 * Extends the default shader with toon and sphere inputs. It looks up four extra uniforms once,
 * then sets the per-material toon flag and sphere mode after the base material setup. It assigns
 * the two extra samplers after the base sampler setup.
 */
package jp.dalnodor.mikumikuphoto.shader;

import android.opengl.GLES20;

import jp.dalnodor.mikumikuphoto.renderer.MatrixHolder;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;

import mmd.struct.IModelMaterial;

/**
 * Toon shader. Adds the sphere and toon textures (units 1 and 2, as the renderer binds them) to
 * the lighting of DefaultShader.
 */
public class ToonShader extends DefaultShader {

	public ToonShader(int program, MatrixHolder matrixHolder, MikuPhotoSetting setting) {
		super(program, matrixHolder, setting);

		// A name missing from the linked program gives location -1, and glUniform calls on -1 are
		// silently ignored.
		sphereTextureLocation = GLES20.glGetUniformLocation(program, "sphereTexture");
		toonTextureLocation = GLES20.glGetUniformLocation(program, "toonTexture");
		useToonTextureLocation = GLES20.glGetUniformLocation(program, "useToonTexture");
		sphereModeLocation = GLES20.glGetUniformLocation(program, "sphereMode");
	}

	protected int sphereTextureLocation;
	protected int toonTextureLocation;
	protected int useToonTextureLocation;
	protected int sphereModeLocation;

	@Override
	public void setupMaterialParameter(IModelMaterial material) {
		super.setupMaterialParameter(material);
		// The shader receives an int flag: 1 when the material has a toon texture, 0 otherwise.
		GLES20.glUniform1i(useToonTextureLocation, (material.hasToonTexture() ? 1 : 0));
		// Units 1 and 2 keep the previous material's textures when this one has none, so the
		// flags must say not to sample them.
		GLES20.glUniform1i(sphereModeLocation, (material.hasSphereTexture() ? material.getSphereMode() : 0));
	}

	@Override
	public void setupTextureIndex() {
		super.setupTextureIndex();
		GLES20.glUniform1i(sphereTextureLocation, 1);
		GLES20.glUniform1i(toonTextureLocation, 2);
	}
}

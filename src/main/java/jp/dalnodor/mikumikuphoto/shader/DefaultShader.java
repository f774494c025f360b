/*
 * Feeds a lighting program. The constructor looks up the light, material and texture uniforms
 * once. setupParameter adds the light values from the shared settings on top of the base geometry
 * and matrices, and setupMaterialParameter is then called for each material. The settings object
 * is held by reference, so changes to its light arrays show up at the next setupParameter call.
 * Every call writes to the current program, so enableProgram comes first.
 */
package jp.dalnodor.mikumikuphoto.shader;

import android.opengl.GLES20;

import jp.dalnodor.mikumikuphoto.renderer.MatrixHolder;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;

import mmd.bo.AbstractBufferObject;
import mmd.struct.IModelMaterial;

public class DefaultShader extends Shader {

	protected MikuPhotoSetting setting;
	public DefaultShader(int program, MatrixHolder matrixHolder, MikuPhotoSetting setting) {
		super(program, matrixHolder);
		this.setting = setting;
		
		lightPositionLocation = GLES20.glGetUniformLocation(program, "lightPosition");
		lightDiffuseLocation = GLES20.glGetUniformLocation(program, "lightDiffuse");
		lightAmbientLocation = GLES20.glGetUniformLocation(program, "lightAmbient");
		lightSpecularLocation = GLES20.glGetUniformLocation(program, "lightSpecular");
		
		materialDiffuseLocation = GLES20.glGetUniformLocation(program, "materialDiffuse");
		materialAmbientLocation = GLES20.glGetUniformLocation(program, "materialAmbient");
		materialSpecularLocation = GLES20.glGetUniformLocation(program, "materialSpecular");
		materialShininessLocation = GLES20.glGetUniformLocation(program, "materialShininess");
		
		textureLocation = GLES20.glGetUniformLocation(program, "texture");
		useTextureLocation = GLES20.glGetUniformLocation(program, "useTexture");
	}

	protected int lightPositionLocation;
	protected int lightDiffuseLocation;
	protected int lightAmbientLocation;
	protected int lightSpecularLocation;
	protected int materialDiffuseLocation;
	protected int materialAmbientLocation;
	protected int materialSpecularLocation;
	protected int materialShininessLocation;
	protected int textureLocation;
	protected int useTextureLocation;
	
	@Override
	public void setupParameter(AbstractBufferObject bo) {
		super.setupParameter(bo);
		
		// the light's X coordinate is passed mirrored
		GLES20.glUniform4f(lightPositionLocation, -setting.lightPosition[0], setting.lightPosition[1], setting.lightPosition[2], setting.lightPosition[3]);
		GLES20.glUniform4f(lightDiffuseLocation, setting.lightDiffuse[0], setting.lightDiffuse[1], setting.lightDiffuse[2], setting.lightDiffuse[3]);
		GLES20.glUniform4f(lightAmbientLocation, setting.lightAmbient[0], setting.lightAmbient[1], setting.lightAmbient[2], setting.lightAmbient[3]);
		GLES20.glUniform4f(lightSpecularLocation, setting.lightSpecular[0], setting.lightSpecular[1], setting.lightSpecular[2], setting.lightSpecular[3]);
	}
	
	/**
	 * Each colour array must hold at least four elements. The shininess is capped at 128, so a
	 * material with 200 is sent as 128 while 50 passes unchanged.
	 */
	public void setupMaterialParameter(IModelMaterial material) {
		float[] materialDiffuse = material.getDiffuse();
		float[] materialAmbient = material.getAmbient();
		float[] materialSpecular = material.getSpecular();
		
		GLES20.glUniform4f(materialDiffuseLocation, materialDiffuse[0], materialDiffuse[1], materialDiffuse[2], materialDiffuse[3]);
		GLES20.glUniform4f(materialAmbientLocation, materialAmbient[0], materialAmbient[1], materialAmbient[2], materialAmbient[3]);
		GLES20.glUniform4f(materialSpecularLocation, materialSpecular[0], materialSpecular[1], materialSpecular[2], materialSpecular[3]);
		GLES20.glUniform1f(materialShininessLocation, Math.min(128, material.getShininess()));
		// useTexture is optional: when the program lacks it, the location is -1 and the flag is
		// skipped. Otherwise a material with a texture sends 1 and one without sends 0.
		if(-1 < useTextureLocation) {
			GLES20.glUniform1i(useTextureLocation, (material.hasTexture() ? 1 : 0));
		}
	}
	
	/**
	 * Points the sampler at texture unit 0; the material's texture has to be bound there before
	 * drawing.
	 */
	public void setupTextureIndex() {
		GLES20.glUniform1i(textureLocation, 0);
	}
}

/*
 * Prepares a program that draws the planar shadow: the base geometry and matrices first, then a
 * shadow colour and a projection matrix taken from the shared settings.
 */
package jp.dalnodor.mikumikuphoto.shader;

import android.opengl.GLES20;

import jp.dalnodor.mikumikuphoto.renderer.MatrixHolder;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;

import mmd.bo.AbstractBufferObject;

public class SimpleShadowShader extends Shader {
	private MikuPhotoSetting setting;
	
	public SimpleShadowShader(int program, MatrixHolder matrixHolder, MikuPhotoSetting setting) {
		super(program, matrixHolder);
		this.setting = setting;
		shadowColorLocation = GLES20.glGetUniformLocation(program, "shadowColor");
		shadowMatrixLocation = GLES20.glGetUniformLocation(program, "shadowMatrix");
	}

	private int shadowColorLocation;
	private int shadowMatrixLocation;
	public void setupParameter(AbstractBufferObject bo, float floorHeight) {
		super.setupParameter(bo);
		// The fourth component carries floorHeight instead of an alpha, so only the first three
		// shadowColor entries are used.
		GLES20.glUniform4f(shadowColorLocation, setting.shadowColor[0], setting.shadowColor[1], setting.shadowColor[2], floorHeight);
		GLES20.glUniformMatrix4fv(shadowMatrixLocation, 1, false, setting.getPlanarProjectedShadowMatrix(), 0);
	}
}

/*
 * Draws a texture onto the full-screen rectangle through the shared texture matrix, with a
 * caller-chosen alpha; the program must be current.
 */
package jp.dalnodor.mikumikuphoto.shader;

import android.opengl.GLES20;

import jp.dalnodor.mikumikuphoto.bo.GLES20BufferObject;
import jp.dalnodor.mikumikuphoto.renderer.MatrixHolder;

public class DrawShadowTextureShader extends Shader {

	public DrawShadowTextureShader(int program, MatrixHolder matrixHolder) {
		super(program, matrixHolder);
		
		textureLocation = GLES20.glGetUniformLocation(program, "texture");
		textureMatrixLocation = GLES20.glGetUniformLocation(program, "textureMatrix");

		alphaLocation = GLES20.glGetUniformLocation(program, "alpha");
	}

	private int textureLocation;
	private int textureMatrixLocation;
	private int alphaLocation;
	
	/**
	 * alpha goes to the uniform unchanged, with no clamping, and the sampler reads texture unit 0.
	 */
	public void setupParameter(GLES20BufferObject bo, float alpha) {
		bo.bindRectangleVertex(vertexLocation);
		GLES20.glUniform1i(textureLocation, 0);
		GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, matrixHolder.textureMatrix, 0);
		GLES20.glUniform1f(alphaLocation, alpha);
		
	}

}

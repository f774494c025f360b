/*
 * Sets up a full-screen rectangle pass that samples one texture through the shared texture matrix;
 * the uniforms go to the current program, so enableProgram must run first.
 */
package jp.dalnodor.mikumikuphoto.shader;

import android.opengl.GLES20;

import jp.dalnodor.mikumikuphoto.bo.GLES20BufferObject;
import jp.dalnodor.mikumikuphoto.renderer.MatrixHolder;

public class ColorShader extends Shader {
	
	public ColorShader(int program, MatrixHolder matrixHolder) {
		super(program, matrixHolder);
		
		textureLocation = GLES20.glGetUniformLocation(program, "texture");
		textureMatrixLocation = GLES20.glGetUniformLocation(program, "textureMatrix");
	}
	
	private int textureLocation;
	private int textureMatrixLocation;

	/**
	 * The sampler is pointed at texture unit 0, so the source texture has to be bound on that unit
	 * before drawing.
	 */
	public void setupParameter(GLES20BufferObject bo) {
		bo.bindRectangleVertex(vertexLocation);
		GLES20.glUniform1i(textureLocation, 0);
		GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, matrixHolder.textureMatrix, 0);
	}
	
}

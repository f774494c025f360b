/*
 * Sets up a full-screen rectangle pass that reads a texture on unit 0 and passes the caller's
 * integer offsets, a single weight and a size to the program. These uniforms are written without
 * location checks, so GL ignores any the program lacks.
 */
package jp.dalnodor.mikumikuphoto.shader;

import android.opengl.GLES20;

import jp.dalnodor.mikumikuphoto.bo.GLES20BufferObject;
import jp.dalnodor.mikumikuphoto.renderer.MatrixHolder;

public class SmoothShadowTextureShader extends Shader {

	public SmoothShadowTextureShader(int program, MatrixHolder matrixHolder) {
		super(program, matrixHolder);
		
		textureLocation = GLES20.glGetUniformLocation(program, "texture");
		textureMatrixLocation = GLES20.glGetUniformLocation(program, "textureMatrix");

		textureWidthLocation = GLES20.glGetUniformLocation(program, "textureWidth");
		textureHeightLocation = GLES20.glGetUniformLocation(program, "textureHeight");
		// The weight goes to the uniform named weight0, the only weight this class sets.
		weightLocation = GLES20.glGetUniformLocation(program, "weight0");
		sizeLocation = GLES20.glGetUniformLocation(program, "size");
	}

	private int textureLocation;
	private int textureMatrixLocation;
	private int textureWidthLocation;
	private int textureHeightLocation;
	private int weightLocation;
	private int sizeLocation;
	
	public void setupParameter(GLES20BufferObject bo, int offsetWidth, int offsetHeight, float weight, int size) {
		bo.bindRectangleVertex(vertexLocation);
		GLES20.glUniform1i(textureLocation, 0);
		GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, matrixHolder.textureMatrix, 0);
		
		// offsetWidth and offsetHeight reach textureWidth and textureHeight unchanged, as
		// integers.
		GLES20.glUniform1i(textureWidthLocation, offsetWidth);
		GLES20.glUniform1i(textureHeightLocation, offsetHeight);
		GLES20.glUniform1f(weightLocation, weight);
		GLES20.glUniform1i(sizeLocation, size);
	}

}

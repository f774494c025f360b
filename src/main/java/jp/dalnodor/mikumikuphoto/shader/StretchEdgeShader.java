/*
 * Adds an edge width and colour on top of the base shader's geometry and matrix setup, which has
 * to be called separately.
 */
package jp.dalnodor.mikumikuphoto.shader;

import android.opengl.GLES20;

import jp.dalnodor.mikumikuphoto.renderer.MatrixHolder;

public class StretchEdgeShader extends Shader {
	
	public StretchEdgeShader(int program, MatrixHolder matrixHolder) {
		super(program, matrixHolder);
		
		edgeWidthLocation = GLES20.glGetUniformLocation(program, "edgeWidth");
		edgeColorLocation = GLES20.glGetUniformLocation(program, "edgeColor");
	}

	private int edgeWidthLocation;
	private int edgeColorLocation;
	
	/**
	 * edgeColor must hold at least four elements, and the program must be current.
	 */
	public void setupEdgeParameter(float edgeWidth, float[] edgeColor) {
		GLES20.glUniform1f(edgeWidthLocation, edgeWidth);
		GLES20.glUniform4f(edgeColorLocation, edgeColor[0], edgeColor[1], edgeColor[2], edgeColor[3]);
	}
	
}

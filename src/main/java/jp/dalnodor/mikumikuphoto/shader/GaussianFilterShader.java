/*
 * Runs one direction of a separable blur over a texture drawn on the full-screen rectangle. The
 * constructor looks up eight scalar weight uniforms, eight vec2 distance uniforms and an offset.
 * setupParameter fills them from the shared settings, picking the horizontal or vertical distance
 * and offset arrays by the Direction argument. The weights are shared by both directions, so
 * horizontal and vertical passes differ only in their distances and offset. Each pass needs the
 * program current and its source texture bound on unit 0.
 */
package jp.dalnodor.mikumikuphoto.shader;

import android.opengl.GLES20;

import jp.dalnodor.mikumikuphoto.bo.GLES20BufferObject;
import jp.dalnodor.mikumikuphoto.renderer.MatrixHolder;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;

public class GaussianFilterShader extends Shader {

	/**
	 * Chooses which pair of distance and offset arrays setupParameter reads from the settings.
	 */
	public enum Direction {
		HORIZONTAL,
		VERTICAL
	}

	public GaussianFilterShader(int program, MatrixHolder matrixHolder, MikuPhotoSetting setting) {
		super(program, matrixHolder);
		
		this.setting = setting;
		
		textureLocation = GLES20.glGetUniformLocation(program, "texture");
		textureMatrixLocation = GLES20.glGetUniformLocation(program, "textureMatrix");

		// Each lookup yields -1 when the linked program does not use that name, so a program may
		// declare fewer than eight taps.
		weightsLocation0 = GLES20.glGetUniformLocation(program, "weights0");
		weightsLocation1 = GLES20.glGetUniformLocation(program, "weights1");
		weightsLocation2 = GLES20.glGetUniformLocation(program, "weights2");
		weightsLocation3 = GLES20.glGetUniformLocation(program, "weights3");
		weightsLocation4 = GLES20.glGetUniformLocation(program, "weights4");
		weightsLocation5 = GLES20.glGetUniformLocation(program, "weights5");
		weightsLocation6 = GLES20.glGetUniformLocation(program, "weights6");
		weightsLocation7 = GLES20.glGetUniformLocation(program, "weights7");

		distancesLocation0 = GLES20.glGetUniformLocation(program, "distances0");
		distancesLocation1 = GLES20.glGetUniformLocation(program, "distances1");
		distancesLocation2 = GLES20.glGetUniformLocation(program, "distances2");
		distancesLocation3 = GLES20.glGetUniformLocation(program, "distances3");
		distancesLocation4 = GLES20.glGetUniformLocation(program, "distances4");
		distancesLocation5 = GLES20.glGetUniformLocation(program, "distances5");
		distancesLocation6 = GLES20.glGetUniformLocation(program, "distances6");
		distancesLocation7 = GLES20.glGetUniformLocation(program, "distances7");

		offsetLocation = GLES20.glGetUniformLocation(program, "offset");
	}

	private MikuPhotoSetting setting;
	private int textureLocation;
	private int textureMatrixLocation;
	private int weightsLocation0;
	private int weightsLocation1;
	private int weightsLocation2;
	private int weightsLocation3;
	private int weightsLocation4;
	private int weightsLocation5;
	private int weightsLocation6;
	private int weightsLocation7;
	private int distancesLocation0;
	private int distancesLocation1;
	private int distancesLocation2;
	private int distancesLocation3;
	private int distancesLocation4;
	private int distancesLocation5;
	private int distancesLocation6;
	private int distancesLocation7;
	private int offsetLocation;
	
	/**
	 * @param bo
	 * @param direction blur direction
	 */
	public void setupParameter(GLES20BufferObject bo, Direction direction) {
		// Distances are laid out as eight x,y pairs in sixteen floats.
		float[] distances = {
				0, 0,
				0, 0,
				0, 0,
				0, 0,
				0, 0,
				0, 0,
				0, 0,
				0, 0
		};
		
		float[] offset = {0, 0};
		
		// A null direction makes this switch throw a NullPointerException.
		switch (direction) {
			case HORIZONTAL:
				distances = setting.getGaussianFilterHorizontalDistances();
				offset = setting.getGaussianFilterHorizontalOffset();
				break;
			case VERTICAL:
				distances = setting.getGaussianFilterVerticalDistances();
				offset = setting.getGaussianFilterVerticalOffset();
				break;
		}
		
		// Both directions read this same weights array.
		float[] weights = setting.getGaussianFilterWeights();
		
		bo.bindRectangleVertex(vertexLocation);
		GLES20.glUniform1i(textureLocation, 0);
		GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, matrixHolder.textureMatrix, 0);
		
		// only set uniforms the program actually declares
		if (-1 < weightsLocation0) {
			// weights[k] is read only when weightsk exists, so the array has to be longer than the
			// highest declared index.
			GLES20.glUniform1f(weightsLocation0, weights[0]);
		}
		if (-1 < weightsLocation1) {
			GLES20.glUniform1f(weightsLocation1, weights[1]);
		}
		if (-1 < weightsLocation2) {
			GLES20.glUniform1f(weightsLocation2, weights[2]);
		}
		if (-1 < weightsLocation3) {
			GLES20.glUniform1f(weightsLocation3, weights[3]);
		}
		if (-1 < weightsLocation4) {
			GLES20.glUniform1f(weightsLocation4, weights[4]);
		}
		if (-1 < weightsLocation5) {
			GLES20.glUniform1f(weightsLocation5, weights[5]);
		}
		if (-1 < weightsLocation6) {
			GLES20.glUniform1f(weightsLocation6, weights[6]);
		}
		if (-1 < weightsLocation7) {
			GLES20.glUniform1f(weightsLocation7, weights[7]);
		}
		
		// Uniform distancesN takes elements 2N and 2N+1: distances3 gets elements 6 and 7, and
		// distances7 gets 14 and 15.
		if (-1 < distancesLocation0) {
			GLES20.glUniform2f(distancesLocation0, distances[0], distances[1]);
		}
		if (-1 < distancesLocation1) {
			GLES20.glUniform2f(distancesLocation1, distances[2], distances[3]);
		}
		if (-1 < distancesLocation2) {
			GLES20.glUniform2f(distancesLocation2, distances[4], distances[5]);
		}
		if (-1 < distancesLocation3) {
			GLES20.glUniform2f(distancesLocation3, distances[6], distances[7]);
		}
		if (-1 < distancesLocation4) {
			GLES20.glUniform2f(distancesLocation4, distances[8], distances[9]);
		}
		if (-1 < distancesLocation5) {
			GLES20.glUniform2f(distancesLocation5, distances[10], distances[11]);
		}
		if (-1 < distancesLocation6) {
			GLES20.glUniform2f(distancesLocation6, distances[12], distances[13]);
		}
		if (-1 < distancesLocation7) {
			GLES20.glUniform2f(distancesLocation7, distances[14], distances[15]);
		}
		
		// Unlike the weights and distances, the offset is written without a location check and
		// always reads two elements; if the program lacks it, GL ignores a location of -1.
		GLES20.glUniform2f(offsetLocation, offset[0], offset[1]);
	}
	
}

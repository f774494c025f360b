/*
 * Base wrapper around a linked program. The constructor caches the attribute and matrix uniform
 * locations once, and enableProgram makes the program current. setupParameter then binds the
 * buffer object's vertex, normal and UV data and uploads the matrices from the shared matrix
 * holder. Subclasses add their own uniforms on top. Every uniform write targets whichever program
 * is current, so enableProgram must come before any setup call.
 */
package jp.dalnodor.mikumikuphoto.shader;

import android.opengl.GLES20;

import jp.dalnodor.mikumikuphoto.constants.MikuPhotoConstants;
import jp.dalnodor.mikumikuphoto.renderer.MatrixHolder;
import jp.dalnodor.mikumikuphoto.version.IVersionDependence;

import mmd.bo.AbstractBufferObject;

public class Shader implements IVersionDependence{

	protected int program;
	protected MatrixHolder matrixHolder;
	public Shader(int program, MatrixHolder matrixHolder) {
		this.program = program;
		this.matrixHolder = matrixHolder;
		
		// A location of -1 means the program has no active input of that name.
		vertexLocation = GLES20.glGetAttribLocation(program, "vertex");
		normalLocation = GLES20.glGetAttribLocation(program, "normal");
		uvLocation = GLES20.glGetAttribLocation(program, "uv");
		
		projectionMatrixLocation = GLES20.glGetUniformLocation(program, "projectionMatrix");
		modelViewMatrixLocation = GLES20.glGetUniformLocation(program, "modelViewMatrix");
		modelViewProjectionMatrixLocation = GLES20.glGetUniformLocation(program
				, "modelViewProjectionMatrix");
		normalMatrixLocation = GLES20.glGetUniformLocation(program, "normalMatrix");
	}

	protected int vertexLocation;
	protected int normalLocation;
	protected int uvLocation;
	protected int projectionMatrixLocation;
	protected int modelViewMatrixLocation;
	protected int modelViewProjectionMatrixLocation;
	protected int normalMatrixLocation;
	
	public void enableProgram() {
		GLES20.glUseProgram(program);
	}
	
	public void disableProgram() {
		GLES20.glUseProgram(0);
	}
	
	public void setupParameter(AbstractBufferObject bo) {
		// Attribute locations are passed on unchecked, so any handling of -1 is left to the buffer
		// object.
		bo.bindVertex(vertexLocation);
		bo.bindNormal(normalLocation);
		bo.bindUV(uvLocation);
		
		// only set uniforms the program actually declares
		if (-1 < projectionMatrixLocation) {
			GLES20.glUniformMatrix4fv(projectionMatrixLocation, 1, false, matrixHolder.projection, 0);
		}
		if (-1 < modelViewMatrixLocation) {
			GLES20.glUniformMatrix4fv(modelViewMatrixLocation, 1, false, matrixHolder.modelView, 0);
		}
		if (-1 < modelViewProjectionMatrixLocation) {
			GLES20.glUniformMatrix4fv(modelViewProjectionMatrixLocation, 1, false, matrixHolder.modelViewProjection,
					0);
		}
		if (-1 < normalMatrixLocation) {
			// The normal matrix is 3x3 and needs nine floats; the other matrices are 4x4 and need
			// sixteen.
			GLES20.glUniformMatrix3fv(normalMatrixLocation, 1, false, matrixHolder.normal, 0);
		}
	}

	@Override
	public int getMinSupportVersion() {
		return MikuPhotoConstants.ANDROID_OS_VERSION_2_2_API_LEVEL;
	}
}

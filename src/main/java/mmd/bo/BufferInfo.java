/*
 * Holds a model's per-vertex data in two forms: Vector3 arrays for editing and direct
 * little-endian float buffers for upload, with a byte size for each buffer. initialize must be
 * called before any field is used. It computes sizes, builds the arrays from the model, then fills
 * the buffers from those arrays. This order matters because each step reads the previous step's
 * results.
 */
package mmd.bo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import mmd.struct.IModel;
import mmd.type.TextureUV;
import mmd.type.Vector3;

public class BufferInfo {

	protected IModel model;

	public Vector3[] vertexArray;
	public Vector3[] normalArray;
	/**
	 * Base normals; together with transformVertexArray this is the unchanged source that skinning
	 * reads, while vertexArray and normalArray receive the result.
	 */
	public Vector3[] rotateNormalArray;

	public Vector3[] uvArray;
	public Vector3[] transformVertexArray;

	public FloatBuffer vertexBuffer;
	public FloatBuffer normalBuffer;
	public FloatBuffer uvBuffer;

	public int vertexBufferSize;
	public int normalBufferSize;
	public int uvBufferSize;

	public void initialize(IModel model) {
		this.model = model;
		int vertexCount = model.getVertexCount();
		calcArrayBufferSize(vertexCount);
		initArray(vertexCount);
		initBuffers(vertexCount);
	}

	protected void calcArrayBufferSize(int vertexCount) {
		// 3 floats of 4 bytes per vertex, so 100 vertices give 1200 bytes.
		vertexBufferSize = vertexCount * 3 * 4;
		normalBufferSize = vertexBufferSize;
		// The UV size follows the texture UV count, at 2 floats of 4 bytes each.
		uvBufferSize = (model.getTextureUVArray().length * 2 * 4);
	}

	protected void initArray(int vertexCount) {
		vertexArray = new Vector3[vertexCount];
		normalArray = new Vector3[vertexCount];
		transformVertexArray = new Vector3[vertexCount];
		rotateNormalArray = new Vector3[vertexCount];
		uvArray = new Vector3[vertexCount];

		Vector3[] positionVectorArray = model.getPositionVectorArray();
		Vector3[] normalVectorArray = model.getNormalVectorArray();
		TextureUV[] textureUVArray = model.getTextureUVArray();

		for (int i = 0; i < vertexCount; i++) {
			vertexArray[i] = new Vector3(positionVectorArray[i]);
			normalArray[i] = new Vector3(normalVectorArray[i]);
			// UVs are kept as Vector3 with z set to 0.
			uvArray[i] = new Vector3(textureUVArray[i].u, textureUVArray[i].v,
					0);

			transformVertexArray[i] = new Vector3(positionVectorArray[i]);
			rotateNormalArray[i] = new Vector3(normalVectorArray[i]);
		}
	}

	protected void initBuffers(int vertexCount) {
		vertexBuffer = ByteBuffer.allocateDirect(vertexBufferSize)
				.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
		normalBuffer = ByteBuffer.allocateDirect(normalBufferSize)
				.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
		uvBuffer = ByteBuffer.allocateDirect(uvBufferSize)
				.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();

		// Each step reads index i of the model's UV array, so that array needs at least
		// vertexCount entries.
		for (int i = 0; i < vertexCount; i++) {
			vertexBuffer.put(vertexArray[i].x);
			vertexBuffer.put(vertexArray[i].y);
			vertexBuffer.put(vertexArray[i].z);

			normalBuffer.put(normalArray[i].x);
			normalBuffer.put(normalArray[i].y);
			normalBuffer.put(normalArray[i].z);

			uvBuffer.put(model.getTextureUVArray()[i].u);
			uvBuffer.put(model.getTextureUVArray()[i].v);
		}

		// Rewinds after filling so later readers start at the first float.
		vertexBuffer.position(0);
		normalBuffer.position(0);
		uvBuffer.position(0);
	}
}

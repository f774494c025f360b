/*
 * Shared buffer-object logic for a model. initialize creates array buffers for vertices, normals
 * and UVs, plus one element buffer per material, from BufferInfo's data. Per-vertex edits are
 * copied from BufferInfo's Vector3 arrays into its float buffers. Subclasses supply the buffer
 * creation, binding, upload, drawing and deletion. initialize must run after BufferInfo is
 * initialized and before delete, which frees the ids stored here.
 */
package mmd.bo;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import mmd.struct.IModel;
import mmd.struct.IModelMaterial;
import mmd.type.Matrix44;
import mmd.type.Vector3;

public abstract class AbstractBufferObject implements IBufferObject {

	protected final IModel model;
	protected BufferInfo bufferInfo;

	protected int drawElementsType;

	/**
	 * Ids returned by bindArrayBuffer and later handed to doDelete.
	 */
	protected int vertexBufferId;
	protected int uvBufferId;
	protected int normalBufferId;
	/**
	 * One element buffer id per material, in the model's material order.
	 */
	protected int[] indexBufferIds;

	public AbstractBufferObject(IModel model, BufferInfo bufferInfo,
			int drawElementsType) {
		this.model = model;
		this.bufferInfo = bufferInfo;
		this.drawElementsType = drawElementsType;
	}

	public void initialize() {
		vertexBufferId = bindArrayBuffer(bufferInfo.vertexBufferSize,
				bufferInfo.vertexBuffer);
		normalBufferId = bindArrayBuffer(bufferInfo.normalBufferSize,
				bufferInfo.normalBuffer);
		uvBufferId = bindArrayBuffer(bufferInfo.uvBufferSize,
				bufferInfo.uvBuffer);

		IModelMaterial[] materialArray = model.getModelMaterialArray();
		indexBufferIds = new int[materialArray.length];
		for (int i = 0; i < materialArray.length; i++) {
			IModelMaterial modelMaterial = materialArray[i];
			Buffer indexBuffer = modelMaterial.getVertexIndexBuffer();
			// Rewinds the index buffer so binding reads it from its start, whatever earlier reads
			// left behind.
			indexBuffer.position(0);
			int id = bindElementArrayBuffer(
					modelMaterial.getVertexIndexBufferSize(), indexBuffer);
			// The id is also stored on the material, so each material can find its own index
			// buffer.
			modelMaterial.setVertexIndexBufferObjectId(id);
			indexBufferIds[i] = id;
		}

		unbind();
	}

	/**
	 * Rebuilds vertex i from its base position transformed by boneMatrix and its base normal
	 * rotated by it, then copies position, normal and UV into the float buffers. The base arrays
	 * stay unchanged, so repeated calls don't accumulate.
	 */
	public void transformAndRotate(int i, Matrix44 boneMatrix) {
		bufferInfo.vertexArray[i].setValueWithTransform(
				bufferInfo.transformVertexArray[i], boneMatrix);
		bufferInfo.normalArray[i].setValueWithRotate(
				bufferInfo.rotateNormalArray[i], boneMatrix);
		applyEditVertex(i);
		applyEditNormal(i);
		applyEditUV(i);
	}

	public void applyEditVertex(int i) {
		FloatBuffer vertexBuffer = bufferInfo.vertexBuffer;
		Vector3[] vertexArray = bufferInfo.vertexArray;
		// Each vertex takes 3 floats, so vertex 5 starts at float 15; position is reset to 0
		// afterwards so a later upload reads from the start.
		vertexBuffer.position(3 * i);
		vertexBuffer.put(vertexArray[i].x);
		vertexBuffer.put(vertexArray[i].y);
		vertexBuffer.put(vertexArray[i].z);
		vertexBuffer.position(0);
	}

	public void applyEditNormal(int i) {
		FloatBuffer normalBuffer = bufferInfo.normalBuffer;
		Vector3[] normalArray = bufferInfo.normalArray;
		normalBuffer.position(3 * i);
		normalBuffer.put(normalArray[i].x);
		normalBuffer.put(normalArray[i].y);
		normalBuffer.put(normalArray[i].z);
		normalBuffer.position(0);
	}

	public void applyEditUV(int i) {
		FloatBuffer uvBuffer = bufferInfo.uvBuffer;
		Vector3[] uvArray = bufferInfo.uvArray;
		// UVs take 2 floats per vertex, so only x and y of the Vector3 are written.
		uvBuffer.position(2 * i);
		uvBuffer.put(uvArray[i].x);
		uvBuffer.put(uvArray[i].y);
		uvBuffer.position(0);
	}

	public abstract void transferData();

	protected abstract int bindArrayBuffer(int bufferSize, Buffer buffer);

	public abstract void draw(IModelMaterial modelMaterial);

	protected abstract int bindElementArrayBuffer(int bufferSize, Buffer buffer);

	@Override
	public void bindVertex() {
		// The no-argument binds delegate with 0 as the id.
		bindVertex(0);
	}

	@Override
	public void bindNormal() {
		bindNormal(0);
	}

	@Override
	public void bindUV() {
		bindUV(0);
	}

	@Override
	public void delete() {
		// Array buffers and index buffers are freed in two separate doDelete calls.
		doDelete(new int[] { vertexBufferId, normalBufferId, uvBufferId });
		doDelete(indexBufferIds);
	}

	protected abstract void doDelete(int[] bufferIds);

}

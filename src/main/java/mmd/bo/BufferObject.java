/*
 * Creates OpenGL buffer objects for a PMD model through a GL2 handle and draws them with the
 * fixed-function vertex, normal and texture-coordinate client arrays. The superclass is given the
 * model, a BufferInfo and GL_UNSIGNED_SHORT as the index type. It calls the two bind*Buffer
 * overrides to obtain buffer ids, including those held in vertexBufferId, normalBufferId and
 * uvBufferId. A frame runs enable, the three bind calls, draw per material, then unbind and
 * disable. transferData re-uploads vertex and normal data after they change.
 */
package mmd.bo;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

import mmd.struct.IModelMaterial;
import mmd.struct.pmd.PMD;

public class BufferObject extends AbstractBufferObject {

	private GL2 gl;

	public BufferObject(PMD pmd, GL2 gl, BufferInfo bufferInfo) {
		super(pmd, bufferInfo, GL.GL_UNSIGNED_SHORT);
		this.gl = gl;
	}

	@Override
	protected int bindArrayBuffer(int size, Buffer buffer) {
		IntBuffer id = IntBuffer.allocate(1);
		gl.glGenBuffers(1, id);

		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, id.get(0));
		// Dynamic usage because transferData overwrites these contents later; each call makes a
		// new buffer and leaves it bound.
		gl.glBufferData(GL.GL_ARRAY_BUFFER, size, buffer, GL.GL_DYNAMIC_DRAW);
		return id.get(0);
	}

	@Override
	protected int bindElementArrayBuffer(int size, Buffer buffer) {
		IntBuffer id = IntBuffer.allocate(1);
		gl.glGenBuffers(1, id);

		gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, id.get(0));
		// Index buffers are never rewritten here, hence static usage.
		gl.glBufferData(GL.GL_ELEMENT_ARRAY_BUFFER, size, buffer, GL.GL_STATIC_DRAW);
		return id.get(0);
	}

	@Override
	public void enable() {
		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
	}

	@Override
	public void disable() {
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
	}

	@Override
	public void transferData() {
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexBufferId);
		// Rewrites from offset 0 using the byte sizes in bufferInfo; UV data stays as first
		// uploaded.
		gl.glBufferSubData(GL.GL_ARRAY_BUFFER, 0, bufferInfo.vertexBufferSize, bufferInfo.vertexBuffer);

		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, normalBufferId);
		gl.glBufferSubData(GL.GL_ARRAY_BUFFER, 0, bufferInfo.normalBufferSize, bufferInfo.normalBuffer);
	}

	@Override
	public void bindVertex(int bufferId) {
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, vertexBufferId);
		// Stride 0 and offset 0 read tightly packed xyz floats from the start of the bound buffer.
		gl.glVertexPointer(3, GL.GL_FLOAT, 0, 0);
	}

	@Override
	public void bindNormal(int bufferId) {
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, normalBufferId);
		gl.glNormalPointer(GL.GL_FLOAT, 0, 0);
	}

	@Override
	public void bindUV(int bufferId) {
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, uvBufferId);
		gl.glTexCoordPointer(2, GL.GL_FLOAT, 0, 0);
	}

	@Override
	public void unbind() {
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	@Override
	public void draw(IModelMaterial mat) {
		gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, mat.getVertexIndexBufferObjectId());
		// The index type must match the GL_UNSIGNED_SHORT given to the superclass, so indices
		// range from 0 to 65535.
		gl.glDrawElements(GL2.GL_TRIANGLES, mat.getVertexCount(), GL.GL_UNSIGNED_SHORT, 0);
	}

	@Override
	protected void doDelete(int[] bufferId) {
		gl.glDeleteBuffers(bufferId.length, bufferId, 0);
	}

}

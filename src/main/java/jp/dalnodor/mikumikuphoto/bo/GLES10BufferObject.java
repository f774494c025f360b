/*
 * Wraps the model's vertex, normal, UV and index data in OpenGL ES 1.1 buffer objects for the
 * fixed-function pipeline, supplying the GL calls the base class leaves abstract. Buffers are
 * created through bindArrayBuffer and bindElementArrayBuffer and refreshed by transferData. They
 * are drawn by enabling client state, pointing each array at its buffer, then calling draw per
 * material with that material's own index buffer. Every call goes through the GL11 handle given at
 * construction, so it has to run on the thread that owns that GL context.
 */
package jp.dalnodor.mikumikuphoto.bo;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL11;

import mmd.bo.AbstractBufferObject;
import mmd.bo.BufferInfo;
import mmd.struct.IModel;
import mmd.struct.IModelMaterial;

public class GLES10BufferObject extends AbstractBufferObject {

  private GL11 gl;

  public GLES10BufferObject(IModel model, GL11 gl, BufferInfo bufferInfo, int oglDrawElementType) {
    super(model, bufferInfo, oglDrawElementType);
    this.gl = gl;
  }

  @Override
  protected int bindArrayBuffer(int bufferSize, Buffer buffer) {
    IntBuffer vbo = IntBuffer.allocate(1);
    gl.glGenBuffers(1, vbo);
    int id = vbo.get(0);
    gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, id);
    gl.glBufferData(GL11.GL_ARRAY_BUFFER, bufferSize, buffer, GL11.GL_DYNAMIC_DRAW);
    return id;
  }

  @Override
  protected int bindElementArrayBuffer(int bufferSize, Buffer buffer) {
    IntBuffer bo = IntBuffer.allocate(1);
    gl.glGenBuffers(1, bo);
    int id = bo.get(0);
    gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, id);
    gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferSize, buffer, GL11.GL_STATIC_DRAW);
    return id;
  }

  @Override
  public void enable() {
    gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
    gl.glEnableClientState(GL11.GL_NORMAL_ARRAY);
    gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
  }

  @Override
  public void disable() {
    gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
    gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
    gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
  }

  @Override
  public void transferData() {
    // glBufferSubData writes into whatever is bound to GL_ARRAY_BUFFER, so each buffer is bound
    // before its data is replaced from offset 0; the UV buffer is not touched here.
    gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
    gl.glBufferSubData(GL11.GL_ARRAY_BUFFER,
                       0,
                       bufferInfo.vertexBufferSize,
                       bufferInfo.vertexBuffer);

    gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBufferId);
    gl.glBufferSubData(GL11.GL_ARRAY_BUFFER,
                       0,
                       bufferInfo.normalBufferSize,
                       bufferInfo.normalBuffer);
  }

  @Override
  public void bindVertex(int position) {
    gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
    gl.glVertexPointer(
        3,
        GL11.GL_FLOAT,
        0,
        0
    );
  }

  @Override
  public void bindNormal(int position) {
    gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalBufferId);
    gl.glNormalPointer(
        GL11.GL_FLOAT,
        0,
        0
    );
  }

  @Override
  public void bindUV(int position) {
    gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, uvBufferId);
    gl.glTexCoordPointer(
        2,
        GL11.GL_FLOAT,
        0,
        0
    );
  }

  @Override
  public void unbind() {
    gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
    gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
  }

  @Override
  public void draw(IModelMaterial material) {
    // Binding the material's index buffer makes the final 0 below a byte offset into that buffer
    // rather than a client pointer.
    gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, material.getVertexIndexBufferObjectId());

    //ここのエラーは、VertexIndexBufferが有効で無い場合に発生
    gl.glDrawElements(
        GL11.GL_TRIANGLES,
        material.getVertexCount(),
        drawElementsType,
        0
    );
  }

  @Override
  protected void doDelete(int[] boIds) {
    // Frees every name in boIds, reading the array from index 0.
    gl.glDeleteBuffers(boIds.length, boIds, 0);
  }
}

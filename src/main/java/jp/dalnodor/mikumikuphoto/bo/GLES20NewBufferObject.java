/*
 * Variant of the ES 2.0 buffer object that renders from GPU buffers. Before each data write,
 * attribute pointer or draw it binds the matching buffer name and passes byte offset 0 where the
 * parent passes client buffers. Quad creation, deletion and drawRectangle are inherited unchanged.
 * It reports API level 9 as its minimum, the level at which GLES20 gains the offset-taking
 * overloads of glVertexAttribPointer and glDrawElements used here.
 */
package jp.dalnodor.mikumikuphoto.bo;

import android.opengl.GLES20;

import jp.dalnodor.mikumikuphoto.constants.MikuPhotoConstants;

import mmd.bo.BufferInfo;
import mmd.struct.IModel;
import mmd.struct.IModelMaterial;

public class GLES20NewBufferObject extends GLES20BufferObject {

  public GLES20NewBufferObject(IModel model, BufferInfo bufferInfo, int oglDrawElementType) {
    super(model, bufferInfo, oglDrawElementType);
  }

  @Override
  public void transferData() {
    // Each bind selects the target of the following glBufferSubData, so vertex, normal and UV data
    // each land in their own buffer.
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
    GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER,
                           0,
                           bufferInfo.vertexBufferSize,
                           bufferInfo.vertexBuffer);

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, normalBufferId);
    GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER,
                           0,
                           bufferInfo.normalBufferSize,
                           bufferInfo.normalBuffer);

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, uvBufferId);
    GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER,
                           0,
                           bufferInfo.uvBufferSize,
                           bufferInfo.uvBuffer);
  }

  @Override
  public void bindVertex(int position) {
    GLES20.glEnableVertexAttribArray(position);
    // Bound before glVertexAttribPointer so the trailing 0 is an offset into this buffer; the
    // attribute keeps that buffer even after GL_ARRAY_BUFFER is unbound.
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
    GLES20.glVertexAttribPointer(
        position,
        3,
        GLES20.GL_FLOAT,
        false,
        0,
        0);
  }

  @Override
  public void bindNormal(int position) {
    GLES20.glEnableVertexAttribArray(position);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, normalBufferId);
    GLES20.glVertexAttribPointer(
        position,
        3,
        GLES20.GL_FLOAT,
        false,
        0,
        0);
  }

  @Override
  public void bindUV(int position) {
    GLES20.glEnableVertexAttribArray(position);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, uvBufferId);
    GLES20.glVertexAttribPointer(
        position,
        2,
        GLES20.GL_FLOAT,
        false,
        0,
        0);
  }

  @Override
  public void draw(IModelMaterial material) {
    // Indices come from the material's index buffer object, making the 0 below an offset into it.
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, material.getVertexIndexBufferObjectId());

    //ここのエラーは、VertexIndexBufferが有効で無い場合に発生
    GLES20.glDrawElements(
        GLES20.GL_TRIANGLES,
        material.getVertexCount(),
        drawElementsType,
        0);
  }

  @Override
  public void bindRectangleVertex(int position) {
    GLES20.glEnableVertexAttribArray(position);
    // Uses the buffer filled in the parent's initialize, which holds the same 18 floats as the
    // client-side copy.
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, rectangleBufferId);
    GLES20.glVertexAttribPointer(
        position,
        3,
        GLES20.GL_FLOAT,
        false,
        0,
        0);
  }

  @Override
  public int getMinSupportVersion() {
    return MikuPhotoConstants.ANDROID_OS_VERSION_2_3_1_API_LEVEL;
  }
}

/*
 * Feeds the model to OpenGL ES 2.0 shaders through static GLES20 calls, each bind method enabling
 * a generic vertex attribute at the shader location it is given. Buffer objects are created for
 * every array, but the attribute pointers and indices used here come from the client-side buffers
 * in bufferInfo and the material. The class also owns a full-screen quad: initialize fills the
 * quad's buffer before the base initialization, and bindRectangleVertex followed by drawRectangle
 * renders it. The quad's buffer name is freed together with the model buffers in doDelete.
 */
package jp.dalnodor.mikumikuphoto.bo;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import jp.dalnodor.mikumikuphoto.constants.MikuPhotoConstants;
import jp.dalnodor.mikumikuphoto.version.IVersionDependence;

import mmd.bo.AbstractBufferObject;
import mmd.bo.BufferInfo;
import mmd.struct.IModel;
import mmd.struct.IModelMaterial;

public class GLES20BufferObject extends AbstractBufferObject implements IVersionDependence {

  /**
   * Buffer name for the quad, assigned in initialize and zero before that.
   */
  protected int rectangleBufferId;

  /**
   * Two triangles of three floats per vertex spanning x and y from -1 to 1 at z 0, so the six
   * vertices cover the whole clip space.
   */
  private float rectangleVertex[] = {

      -1.0f, -1.0f, 0.0f,
      -1.0f, 1.0f, 0.0f,
      1.0f, -1.0f, 0.0f,

      1.0f, -1.0f, 0.0f,
      -1.0f, 1.0f, 0.0f,
      1.0f, 1.0f, 0.0f
  };

  private FloatBuffer rectangleVertexBuffer;

  public GLES20BufferObject(IModel model, BufferInfo bufferInfo, int oglDrawElementType) {
    super(model, bufferInfo, oglDrawElementType);
  }

  @Override
  public void initialize() {
    // 18 floats times 4 bytes gives a 72 byte buffer; it is direct because the GL pointer and
    // upload calls read NIO buffers outside the Java heap.
    rectangleVertexBuffer = ByteBuffer.allocateDirect(rectangleVertex.length*4)
                              .order(ByteOrder.LITTLE_ENDIAN)
                              .asFloatBuffer();
    rectangleVertexBuffer.put(rectangleVertex);
    // put leaves the position at the end, so it is rewound to make GL read from the first float.
    rectangleVertexBuffer.position(0);

    IntBuffer rectangleBo = IntBuffer.allocate(1);
    GLES20.glGenBuffers(1, rectangleBo);
    rectangleBufferId = rectangleBo.get(0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, rectangleBufferId);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                        rectangleVertex.length*4,
                        rectangleVertexBuffer,
                        GLES20.GL_DYNAMIC_DRAW);

    super.initialize();
  }

  @Override
  protected int bindArrayBuffer(int bufferSize, Buffer buffer) {
    IntBuffer vbo = IntBuffer.allocate(1);
    GLES20.glGenBuffers(1, vbo);
    int id = vbo.get(0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, id);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bufferSize, buffer, GLES20.GL_DYNAMIC_DRAW);
    return id;
  }

  @Override
  protected int bindElementArrayBuffer(int bufferSize, Buffer buffer) {
    IntBuffer bo = IntBuffer.allocate(1);
    GLES20.glGenBuffers(1, bo);
    int id = bo.get(0);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, id);
    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferSize, buffer, GLES20.GL_STATIC_DRAW);
    return id;
  }

  /**
   * Empty because each bind method enables its own attribute array; there is no fixed-function
   * client state in ES 2.0.
   */
  @Override
  public void enable() {

  }

  @Override
  public void disable() {

  }

  @Override
  public void transferData() {
    // Each write goes to whichever buffer is currently bound to GL_ARRAY_BUFFER, in the order
    // vertex, normal, UV, each from offset 0.
    GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER,
                           0,
                           bufferInfo.vertexBufferSize,
                           bufferInfo.vertexBuffer);
    GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER,
                           0,
                           bufferInfo.normalBufferSize,
                           bufferInfo.normalBuffer);
    GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER,
                           0,
                           bufferInfo.uvBufferSize,
                           bufferInfo.uvBuffer);
  }

  @Override
  public void bindVertex(int position) {
    // Enables the attribute at the given location and points it at bufferInfo.vertexBuffer in
    // client memory, 3 floats per vertex with stride 0.
    GLES20.glEnableVertexAttribArray(position);
    GLES20.glVertexAttribPointer(
        position,
        3,
        GLES20.GL_FLOAT,
        false,
        0,
        bufferInfo.vertexBuffer);
  }

  @Override
  public void bindNormal(int position) {
    GLES20.glEnableVertexAttribArray(position);
    GLES20.glVertexAttribPointer(
        position,
        3,
        GLES20.GL_FLOAT,
        false,
        0,
        bufferInfo.normalBuffer);
  }

  @Override
  public void bindUV(int position) {
    GLES20.glEnableVertexAttribArray(position);
    // UV coordinates are 2 floats per vertex instead of 3.
    GLES20.glVertexAttribPointer(
        position,
        2,
        GLES20.GL_FLOAT,
        false,
        0,
        bufferInfo.uvBuffer);
  }

  @Override
  public void unbind() {
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
  }

  /**
   * Indices are read from the material's client-side index buffer, getVertexCount() of them, and
   * drawElementsType must match the element type stored in that buffer.
   */
  @Override
  public void draw(IModelMaterial material) {
    //ここのエラーは、VertexIndexBufferが有効で無い場合に発生
    GLES20.glDrawElements(
        GLES20.GL_TRIANGLES,
        material.getVertexCount(),
        drawElementsType,
        material.getVertexIndexBuffer());
  }

  @Override
  protected void doDelete(int[] boIds) {
    GLES20.glDeleteBuffers(boIds.length, boIds, 0);

    // The quad buffer is deleted along with the model buffers, so one doDelete call frees both.
    GLES20.glDeleteBuffers(1, new int[]{rectangleBufferId}, 0);
  }


  /********************************************************************************
   *
   *  GL座標全体(-1～1)を覆う四角形の頂点をバインドする。
   *
   ********************************************************************************/
  public void bindRectangleVertex(int position) {
    // Points the attribute at the client-side float buffer, not at rectangleBufferId.
    GLES20.glEnableVertexAttribArray(position);
    GLES20.glVertexAttribPointer(
        position,
        3,
        GLES20.GL_FLOAT,
        false,
        0,
        rectangleVertexBuffer);
  }

  public void drawRectangle() {
    // Draws the six quad vertices from index 0 as two triangles, reading the attribute that
    // bindRectangleVertex set up.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
  }

  @Override
  public int getMinSupportVersion() {
    return MikuPhotoConstants.ANDROID_OS_VERSION_2_2_API_LEVEL;
  }
}

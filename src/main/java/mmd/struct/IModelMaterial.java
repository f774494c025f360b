/*
 * Material contract read by rendering code: colours, shininess, sphere mode, texture infos and
 * draw flags. It also covers the vertex index buffer, together with the GPU buffer id stored back
 * onto the material.
 */
package mmd.struct;

import java.nio.Buffer;

import mmd.type.TextureInfo;

public interface IModelMaterial {

	public float[] getDiffuse();

	public float[] getAmbient();

	public float[] getSpecular();

	public float getShininess();

	public byte getSphereMode();

	public int getVertexCount();

	public Buffer getVertexIndexBuffer();

	/**
	 * Implementations choose the unit; PMDMaterial reports bytes.
	 */
	public int getVertexIndexBufferSize();

	public int getVertexIndexBufferObjectId();

	public void setVertexIndexBufferObjectId(int vertexIndexBufferId);

	public TextureInfo getTextureInfo();

	public TextureInfo getSphereTextureInfo();

	public TextureInfo getToonTextureInfo();

	public boolean hasToonTexture();

	public boolean isDraw();

	public boolean hasTexture();

	public boolean hasSphereTexture();

	public boolean isDrawSelfShadow();

	public boolean isDrawBoth();

	public boolean isDrawGroundShadow();

	/**
	 * Each add/mul getter returns a colour factor array; AbstractModelMaterial defaults them to
	 * four zeros and four ones.
	 */
	public float[] getTextureAddValue();

	public float[] getTextureMulValue();

	public float[] getSphereAddValue();

	public float[] getSphereMulValue();

	public float[] getToonAddValue();

	public float[] getToonMulValue();

}

/*
 * Holds one material's colors, render flags, texture references and its own list of face indices,
 * and exposes them through AbstractModelMaterial getters. The original* fields are stored beside
 * the live values, and the getters return the live ones. The index buffer and its buffer-object id
 * are kept together so a renderer can upload the indices and then look up the id.
 */
package mmd.struct.pmx;

import java.nio.Buffer;
import java.nio.IntBuffer;

import mmd.struct.AbstractModelMaterial;
import mmd.type.TextureInfo;

public class PMXMaterial extends AbstractModelMaterial {
	public String materialName;
	public String materialNameEn;
	public float[] diffuse;
	public float[] specular;
	public float shininess;
	public float[] ambient;
	public byte renderFlag;

	public float[] originalDiffuse;
	public float[] originalSpecular;
	public float originalShininess;
	public float[] originalAmbient;

	public boolean isDrawBoth;
	public boolean isDrawGroundShadow;
	public boolean isDrawSelfShadowMap;
	public boolean isDrawSelfShadow;
	public boolean isDrawEdge;
	public boolean isDrawPoint;
	public boolean isDrawLine;
	public boolean isVertexColor;

	public float[] edgeColor;
	public float edgeSize;
	public int textureIndex;
	public int sphereTextureTableReferenceIndex;
	public byte sphereMode;
	public byte shareToonFlag;
	public String memo;
	/**
	 * Number of indices this material draws, reported by getVertexCount.
	 */
	public int faceVertexCount;

	public int textureTableReferenceIndex;
	/**
	 * Each texture slot is null until assigned, and the matching getters return it as stored.
	 */
	public TextureInfo texuture;
	public TextureInfo sphereTexture;
	public TextureInfo toonTexture;

	public float[] originalEdgeColor;
	public IntBuffer vertexIndexBuffer;// GL_UNSIGNED_INT for int face
	/**
	 * Zero until setVertexIndexBufferObjectId stores an id.
	 */
	public int vertexIndexBufferId;

	@Override
	public float[] getDiffuse() {
		return diffuse;
	}

	@Override
	public float[] getAmbient() {
		return ambient;
	}

	@Override
	public float[] getSpecular() {
		return specular;
	}

	@Override
	public float getShininess() {
		return shininess;
	}

	@Override
	public byte getSphereMode() {
		return this.sphereMode;
	}

	@Override
	public TextureInfo getTextureInfo() {
		return texuture;
	}

	@Override
	public TextureInfo getSphereTextureInfo() {
		return sphereTexture;
	}

	@Override
	public TextureInfo getToonTextureInfo() {
		return toonTexture;
	}

	@Override
	public boolean isDrawSelfShadow() {
		return isDrawSelfShadow;
	}

	@Override
	public boolean isDrawGroundShadow() {
		return this.isDrawGroundShadow;
	}

	@Override
	public boolean isDrawBoth() {
		return this.isDrawBoth;
	}

	@Override
	public int getVertexCount() {
		return faceVertexCount;
	}

	@Override
	public Buffer getVertexIndexBuffer() {
		// Returns the buffer itself, so a caller that moves its position affects every later
		// caller.
		return this.vertexIndexBuffer;
	}

	@Override
	public int getVertexIndexBufferSize() {
		// Counts 4 bytes per int, so a capacity of 300 gives 1200 bytes. Capacity ignores position
		// and limit; a null buffer throws.
		return this.vertexIndexBuffer.capacity() * 4;
	}

	@Override
	public int getVertexIndexBufferObjectId() {
		return this.vertexIndexBufferId;
	}

	@Override
	public void setVertexIndexBufferObjectId(int id) {
		this.vertexIndexBufferId = id;
	}
}

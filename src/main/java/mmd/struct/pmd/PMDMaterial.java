/*
 * PMD material data adapted to IModelMaterial. Diffuse is an RGBA array whose alpha at index 3
 * drives the draw, both-sides and self-shadow checks. Vertex indices are 16-bit values in a
 * ShortBuffer.
 */
package mmd.struct.pmd;

import java.nio.Buffer;
import java.nio.ShortBuffer;

import mmd.MMDConstants;
import mmd.struct.AbstractModelMaterial;
import mmd.type.TextureInfo;

public class PMDMaterial extends AbstractModelMaterial {
	/** Diffuse Color */
	public float[] diffuse;
	/**
	 * Ambient and specular are colour arrays; specularity is reported as shininess.
	 */
	public float[] ambient;
	public float[] specular;
	public float specularity;

	public int vertexCount;
	public int vertexIndexBufferId;
	public ShortBuffer vertexIndexBuffer;

	public TextureInfo texuture;
	public String textureFileName;

	public int edgeFlag;

	public byte sphereMode;
	public TextureInfo sphereTexture;
	public int toonIndex;
	public TextureInfo toonTexture;
	@Override
	public String toString() {
		return "PMDMaterial [texture=" + textureFileName + "]";
	}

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
		return specularity;
	}

	@Override
	public byte getSphereMode() {
		return sphereMode;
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
		// Needs the edge flag on and an alpha that is not exactly 0.98f, compared as exact floats.
		return MMDConstants.EDGE_FLAG_ON == edgeFlag && diffuse[3] != 0.98f;
	}

	@Override
	public boolean isDrawBoth() {
		// Draws both faces when the material is translucent or its texture has alpha; for example,
		// alpha 0.5 returns true.
		return diffuse[3] < 1f || (texuture != null && texuture.hasAlpha);
	}

	@Override
	public int getVertexCount() {
		return this.vertexCount;
	}

	@Override
	public Buffer getVertexIndexBuffer() {
		return this.vertexIndexBuffer;
	}

	@Override
	public int getVertexIndexBufferSize() {
		// Counts the whole buffer capacity regardless of position, at two bytes per short: 300
		// indices give 600 bytes.
		return this.vertexIndexBuffer.capacity() * 2;
	}

	@Override
	public int getVertexIndexBufferObjectId() {
		return this.vertexIndexBufferId;
	}

	@Override
	public void setVertexIndexBufferObjectId(int vertexIndexBufferId) {
		this.vertexIndexBufferId = vertexIndexBufferId;
	}

	@Override
	public boolean isDrawGroundShadow() {
		// Always reports true.
		return true; // TODO どうやって調べるの？
	}

}

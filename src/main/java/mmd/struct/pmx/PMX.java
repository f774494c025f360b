/*
 * Holds one parsed PMX model as public arrays and exposes it through the IModel interface. The
 * getters hand back the stored arrays themselves. The create methods wrap this same instance in a
 * controller, a texture loader or a motion player, so those objects all work on these arrays and
 * bones. Name lookups scan the arrays in order and return the first match, or null when nothing
 * matches.
 */
package mmd.struct.pmx;

import mmd.IMotionPlayer;
import mmd.PMXMotionPlayer;
import mmd.renderer.IModelController;
import mmd.renderer.PMXController;
import mmd.struct.IBone;
import mmd.struct.IModel;
import mmd.struct.IModelMaterial;
import mmd.struct.pmx.morph.PmxMorph;
import mmd.struct.vmd.VMD;
import mmd.texture.IModelTextureAssociater;
import mmd.texture.PMXTextureLoader;
import mmd.type.TextureUV;
import mmd.type.Vector3;

public class PMX implements IModel {
	public String textureDirPath;
	public PMXHeader header;
	public PMXModelInfo modelInfo;
	public PMXVertex[] vertexArray;
	public PmxSurface[] surfaceArray;
	public String[] textureArray;
	public PMXMaterial[] materialArray;
	public PMXBone[] boneArray;
	public PmxMorph[] morphArray;
	public PMXIK[] iks;

	/**
	 * Position, normal and UV arrays are fields separate from vertexArray, and each is null until
	 * something assigns it.
	 */
	public Vector3[] positionVectorArray;
	public Vector3[] normalVectorArray;
	public TextureUV[] textureUVArray;

	@Override
	public int getVertexCount() {
		// Counts vertexArray entries, not positionVectorArray entries.
		return this.vertexArray.length;
	}

	@Override
	public Vector3[] getPositionVectorArray() {
		return positionVectorArray;
	}

	@Override
	public Vector3[] getNormalVectorArray() {
		return normalVectorArray;
	}

	@Override
	public TextureUV[] getTextureUVArray() {
		return textureUVArray;
	}

	@Override
	public IBone[] getBoneArray() {
		return boneArray;
	}

	@Override
	public IBone getBoneByName(String name) {
		// Linear scan using equals, so the first bone with a matching name wins when names repeat;
		// a bone whose boneName is null throws a NullPointerException.
		for (int i = 0; i < boneArray.length; i++) {
			if (boneArray[i].boneName.equals(name)) {
				return boneArray[i];
			}
		}
		return null;
	}

	@Override
	public int getMorphCount() {
		return this.morphArray.length;
	}

	public PmxMorph getMorphByName(String name) {
		// Same first-match scan as getBoneByName, run over morphArray.
		for (int i = 0; i < morphArray.length; i++) {
			if (morphArray[i].morphName.equals(name)) {
				return morphArray[i];
			}
		}
		return null;
	}

	@Override
	public String getTextureDirPath() {
		return textureDirPath;
	}

	@Override
	public void setTextureDirPath(String texturePath) {
		this.textureDirPath = texturePath;
	}

	@Override
	public IModelMaterial[] getModelMaterialArray() {
		return this.materialArray;
	}

	@Override
	public IModelController createModelController() {
		// Each call builds a new controller bound to this model instance.
		return new PMXController(this);
	}

	@Override
	public IModelTextureAssociater createTextureAssociater() {
		return new PMXTextureLoader(this);
	}

	@Override
	public IMotionPlayer createMotionPlayer(VMD vmd) {
		return new PMXMotionPlayer(this, vmd);
	}
}

/*
 * In-memory PMD model whose public arrays hold the parsed data. It implements IModel mostly by
 * returning those fields. Its factory methods build the PMD-specific controller, texture loader
 * and motion player around this instance. Name lookups scan linearly and return the first match,
 * or null when none matches.
 */
package mmd.struct.pmd;

import java.util.List;

import mmd.IMotionPlayer;
import mmd.MotionPlayer;
import mmd.annotation.ReadOnly;
import mmd.renderer.IModelController;
import mmd.renderer.PMDController;
import mmd.struct.IBone;
import mmd.struct.IModel;
import mmd.struct.IModelMaterial;
import mmd.struct.vmd.VMD;
import mmd.texture.IModelTextureAssociater;
import mmd.texture.PMDTextureLoader;
import mmd.type.TextureUV;
import mmd.type.Vector3;

public class PMD implements IModel {

	public PMDHeader header;

	public PMDVertex[] vertexArray;

	public PMDMaterial[] materialArray;

	public PMDBone[] boneArray;

	public PMDIK[] ikArray;

	public PMDFace[] faceArray;

	public PMDSkinInfo[] skinInfoArray;

	public int faceDisplayCount;

	public int boneNameCount;

	public int boneDisplayCount;

	/**
	 * The English name and comment fields accompany the hasEnglishInfo flag.
	 */
	public boolean hasEnglishInfo;
	public String englishName;
	public String englishComment;

	public String[] englishBoneDisplayList;

	public List<String> exToonTextureList;

	/**
	 * The derived per-vertex arrays are marked ReadOnly.
	 */
	@ReadOnly
	public Vector3[] positionVectorArray;
	@ReadOnly
	public Vector3[] normalVectorArray;
	@ReadOnly
	public TextureUV[] textureUVArray;

	public String textureDirPath;

	@Override
	public int getVertexCount() {
		// Counts vertexArray entries, not the derived positionVectorArray.
		return this.vertexArray.length;
	}

	@Override
	public Vector3[] getPositionVectorArray() {
		return this.positionVectorArray;
	}

	@Override
	public Vector3[] getNormalVectorArray() {
		return this.normalVectorArray;
	}

	@Override
	public TextureUV[] getTextureUVArray() {
		return this.textureUVArray;
	}

	@Override
	public IBone[] getBoneArray() {
		return boneArray;
	}

	@Override
	public String getTextureDirPath() {
		return this.textureDirPath;
	}

	@Override
	public void setTextureDirPath(String texturePath) {
		this.textureDirPath = texturePath;
	}

	@Override
	public IModelMaterial[] getModelMaterialArray() {
		return materialArray;
	}

	@Override
	public PMDBone getBoneByName(String name) {
		// Calls equals on each bone's own name, so bone names must be non-null; a null argument
		// simply matches nothing. Duplicate names return the earliest bone.
		for (int i = 0; i < boneArray.length; i++) {
			if (boneArray[i].name.equals(name)) {
				return boneArray[i];
			}
		}
		return null;
	}

	public PMDFace getFaceByName(String name) {
		// Same first-match rule as getBoneByName, applied to faces.
		for (int i = 0; i < faceArray.length; i++) {
			if (faceArray[i].name.equals(name)) {
				return faceArray[i];
			}
		}
		return null;
	}

	@Override
	public IModelController createModelController() {
		return new PMDController(this);
	}

	@Override
	public IModelTextureAssociater createTextureAssociater() {
		return new PMDTextureLoader(this);
	}

	@Override
	public IMotionPlayer createMotionPlayer(VMD motion) {
		// Each call builds a new player for the given motion.
		return new MotionPlayer(this, motion);
	}

	@Override
	public int getMorphCount() {
		// PMD faces are the morphs of this format.
		return this.faceArray.length;
	}

}

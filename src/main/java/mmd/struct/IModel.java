/*
 * Common view of a loaded model: vertex attribute arrays, bones, materials and the texture
 * directory. It also provides factories for the controller, texture associater and motion player
 * bound to this model.
 */
package mmd.struct;

import mmd.IMotionPlayer;
import mmd.renderer.IModelController;
import mmd.struct.vmd.VMD;
import mmd.texture.IModelTextureAssociater;
import mmd.type.TextureUV;
import mmd.type.Vector3;

public interface IModel {
	public int getVertexCount();

	public Vector3[] getPositionVectorArray();

	public Vector3[] getNormalVectorArray();

	public TextureUV[] getTextureUVArray();

	public IBone[] getBoneArray();

	public String getTextureDirPath();

	public void setTextureDirPath(String texturePath);

	public IModelMaterial[] getModelMaterialArray();

	public IBone getBoneByName(String name);

	public IModelController createModelController();

	public IModelTextureAssociater createTextureAssociater();

	public IMotionPlayer createMotionPlayer(VMD motion);

	/**
	 * Counts the morphs this model can apply, whatever the format calls them.
	 */
	public int getMorphCount();

}

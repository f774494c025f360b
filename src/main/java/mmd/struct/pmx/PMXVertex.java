/*
 * One vertex: position, normal, UV, extra UV vectors, skinning weights with their type code, and
 * an edge scale.
 */
package mmd.struct.pmx;

import mmd.type.TextureUV;
import mmd.type.Vector3;
import mmd.type.Vector4;

public class PMXVertex {
	public Vector3 position;
	public Vector3 normal;
	public TextureUV textureUV;
	public Vector4[] additionalUV;

	public byte boneWeightType;
	public PMXBoneWeight boneWeight;

	public float edgeMagnification;

}

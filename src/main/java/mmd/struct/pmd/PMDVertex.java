package mmd.struct.pmd;

import mmd.type.TextureUV;
import mmd.type.Vector3;

/**
 * Raw PMD vertex: position, normal, UV, two bone numbers, an integer weight and an edge flag.
 */
public class PMDVertex {
	public Vector3 position;
	public Vector3 normalVector;
	public TextureUV textureUV;
	public int[] boneNumber = new int[2];
	public int boneWeight;
	public int edgeFlag;
}

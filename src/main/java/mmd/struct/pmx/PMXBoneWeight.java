/*
 * Skinning data for one vertex: four bone indices with their weights, plus three extra vectors
 * used by SDEF blending.
 */
package mmd.struct.pmx;

import mmd.type.Vector3;

public class PMXBoneWeight {
	public int bone1ReferenceIndex;
	public int bone2ReferenceIndex;
	public int bone3ReferenceIndex;
	public int bone4ReferenceIndex;
	public float bone1Weight;
	public float bone2Weight;
	public float bone3Weight;
	public float bone4Weight;
	public Vector3 SDEF_C;
	public Vector3 SDEF_R0;
	public Vector3 SDEF_R1;
}

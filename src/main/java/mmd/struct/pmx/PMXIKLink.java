/*
 * One IK link: the bone index and, when isRotateLimited is set, per-axis bounds that PMXIK clamps
 * the link's angles to.
 */
package mmd.struct.pmx;

import mmd.type.Vector3;

public class PMXIKLink {
	public int linkBoneIndex;
	public byte isRotateLimitedByte;// boolean byte size
	public boolean isRotateLimited;
	// 局部轴限制
	public Vector3 minimumRadian;
	public Vector3 maximumRadian;

}

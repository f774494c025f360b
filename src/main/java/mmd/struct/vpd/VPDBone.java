/*
 * Holds one pose bone: its name, number, translation and rotation quaternion. Unlike BoneKeyFrame,
 * trans and quaternion start as null.
 */
package mmd.struct.vpd;

import mmd.type.Quaternion;
import mmd.type.Vector3;

/**
 * VPDボーンデータ.
 */
public class VPDBone {

	public String name;

	public int number;

	public Vector3 trans;

	public Quaternion quaternion;
	
	@Override
	public String toString() {
		return "[name=" + name + ", trans=" + trans + ", quaternion=" + quaternion + "]";
	}

}

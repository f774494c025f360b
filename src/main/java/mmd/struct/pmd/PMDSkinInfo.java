/*
 * Pairs two bone numbers with a weight.
 */
package mmd.struct.pmd;

import java.util.Arrays;

public class PMDSkinInfo {
	public int[] boneNo = new int[2];
	public float weight;
	@Override
	public String toString() {
		return "PMDSkinInfo [weight=" + weight + ", boneNo=" + Arrays.toString(boneNo) + "]";
	}

}

/*
 * Orders IK chains by deformationLevel * boneCount + index; with 100 bones, level 1 index 5 gives
 * 105 and sorts after level 0 index 99.
 */
package mmd.struct.pmx;

import java.util.Comparator;

public class PMXIKComparator implements Comparator<PMXIK> {

	int boneCount;

	public PMXIKComparator(int boneCount) {
		this.boneCount = boneCount;
	}

	@Override
	public int compare(PMXIK ik0, PMXIK ik1) {
		int order0 = boneCount * ik0.ikBone.deformationLevel + ik0.ikBone.index;
		int order1 = boneCount * ik1.ikBone.deformationLevel + ik1.ikBone.index;
		return order0 - order1;
	}

}

package mmd.struct.pmx;

import java.util.Comparator;

public class PMXIKComparator implements Comparator<PMXIK> {

	int boneCount;

	public PMXIKComparator(int boneCount) {
		this.boneCount = boneCount;
	}

	@Override
	public int compare(PMXIK ik0, PMXIK ik1) {
		int dl = boneCount;
		int i0 = 0;
		i0 = dl * ik0.ikBone.deformationLevel + i0;
		i0 += ik0.ikBone.index;
		int i1 = 0;
		i1 = dl * ik1.ikBone.deformationLevel + i1;
		i1 += ik1.ikBone.index;
		return i0 - i1;
	}

}

/*
 * Applies a group morph by running each referenced morph's own morpher at a scaled ratio. It then
 * merges their skinning requests into one.
 */
package mmd.struct.pmx.morph.morpher;

import java.util.ArrayList;
import java.util.List;

import mmd.bo.BufferInfo;
import mmd.renderer.SkinningRequestParameter;
import mmd.struct.pmx.PMX;
import mmd.struct.pmx.morph.GroupMorphOffset;
import mmd.util.ArrayUtil;

public class GroupMorpher implements IMorpher {
	private GroupMorphOffset[] morphOffsets;

	public GroupMorpher(GroupMorphOffset[] morphOffsets) {
		this.morphOffsets = morphOffsets;
	}

	/**
	 * 他のモーフを参照する
	 */
	public SkinningRequestParameter apply(float ratio, PMX pmx, BufferInfo bufferInfo) {
		List<SkinningRequestParameter> params = new ArrayList<>(); 
		for (GroupMorphOffset offset :this.morphOffsets) {
			if (ArrayUtil.isNotAvailableRange(pmx.morphArray, offset.morphIndex))
				continue;

			IMorpher morpher = pmx.morphArray[offset.morphIndex].morpher;
			// The child's ratio is the entry's ratio times the group's ratio: 0.5 × 0.8 gives 0.4.
			SkinningRequestParameter param = morpher.apply(offset.morphRatio * ratio, pmx, bufferInfo);
			if (param != null)
				params.add(param);
		}

		// Null is returned when no child returned a request, as MaterialMorpher always does.
		if (params.isEmpty())
			return null;

		// The merged request asks for an IK update if at least one child request does.
		boolean needUpdateIK = false;
		for (SkinningRequestParameter param : params) {
			if (param.needUpdateIK)
				needUpdateIK = true;
		}
		return new SkinningRequestParameter(needUpdateIK);
	}
}

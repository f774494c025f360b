/*
 * Applies a bone morph by scaling each entry's translation and rotation by the ratio and storing
 * the result on the target bone. It does not move the bone itself; it records the values in
 * PMXBone.morphs for the skinning step.
 */
package mmd.struct.pmx.morph.morpher;

import mmd.bo.BufferInfo;
import mmd.renderer.SkinningRequestParameter;
import mmd.struct.pmx.PMX;
import mmd.struct.pmx.PMXBone;
import mmd.struct.pmx.morph.BoneMorphOffset;
import mmd.type.Quaternion;
import mmd.type.Vector3;
import mmd.util.MathUtil;

public class BoneMorpher implements IMorpher { 

	private BoneMorphOffset[] morphOffsets;
	
	public BoneMorpher(BoneMorphOffset[] morphOffsets) {
		this.morphOffsets = morphOffsets;
	}

	public SkinningRequestParameter apply(float ratio, PMX pmx, BufferInfo bufferInfo) {
		for(BoneMorphOffset offset :this.morphOffsets) {
			// Entries with a negative bone index are skipped; no upper bound check is made.
			if (offset.boneIndex < 0)
				continue;

			PMXBone bone = pmx.boneArray[offset.boneIndex];
			Quaternion quaternion = new Quaternion(offset.quantityOfRotating);
			// The rotation is scaled by turning it into angles, multiplying those by ratio and
			// building the quaternion again.
			quaternion.fromAngles(MathUtil.mul(quaternion.toAngles(), ratio));
			Vector3 vector = new Vector3(offset.quantityOfMoving);
			vector.mul(ratio);
			// Entries are keyed by the offset object itself.
			bone.morphs.put(offset, new PMXBone.MorphParameters(vector, quaternion));
		}
		return new SkinningRequestParameter(false);
	}

}

/*
 * Morpher for impulse morphs. The constructor keeps none of the offsets it is given, and apply
 * changes nothing and returns null.
 */
package mmd.struct.pmx.morph.morpher;

import mmd.bo.BufferInfo;
import mmd.renderer.SkinningRequestParameter;
import mmd.struct.pmx.PMX;
import mmd.struct.pmx.morph.ImpulseMorphOffset;

public class ImpulseMorpher implements IMorpher {

	public ImpulseMorpher(ImpulseMorphOffset[] imOffsets) {
	}

	public SkinningRequestParameter apply(float ratio, PMX pmx, BufferInfo bufferInfo) {
		// TODO 実装する
		return null;
	}

}

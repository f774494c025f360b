/*
 * Morpher for flip morphs. The constructor keeps none of the offsets it is given, and apply
 * changes nothing and returns null.
 */
package mmd.struct.pmx.morph.morpher;

import mmd.bo.BufferInfo;
import mmd.renderer.SkinningRequestParameter;
import mmd.struct.pmx.PMX;
import mmd.struct.pmx.morph.FlipMorphOffset;

public class FlipMorpher implements IMorpher {

	public FlipMorpher(FlipMorphOffset[] flipOffsets) {
	}

	public SkinningRequestParameter apply(float ratio, PMX pmx, BufferInfo bufferInfo) {
		// TODO 実装する
		return null;
	}

}

/*
 * Applies a vertex morph by writing each listed vertex's position into the transform buffer. Each
 * position is the model's rest position plus the offset scaled by ratio.
 */
package mmd.struct.pmx.morph.morpher;

import mmd.bo.BufferInfo;
import mmd.renderer.SkinningRequestParameter;
import mmd.struct.pmx.PMX;
import mmd.struct.pmx.morph.VertexMorphOffset;
import mmd.type.Vector3;

public class VertexMorpher implements IMorpher { 
	
	private VertexMorphOffset[] morphOffsets;

	public VertexMorpher(VertexMorphOffset[] morphOffsets) {
		this.morphOffsets = morphOffsets;
	}

	public SkinningRequestParameter apply(float ratio, PMX pmx, BufferInfo bufferInfo) {
		for (VertexMorphOffset offset :this.morphOffsets) {
			// The index is used without a check, so it must be valid for both transformVertexArray
			// and positionVectorArray.
			int index = offset.vertexIndex;
			Vector3 vertex = bufferInfo.transformVertexArray[index];
			Vector3 restPosition = pmx.positionVectorArray[index];
			// Starting from the rest position, a coordinate of 1 with an offset of 2 at ratio 0.5
			// gives 2. A later morph on the same vertex overwrites this result.
			vertex.x = restPosition.x + offset.positionOffset.x * ratio;
			vertex.y = restPosition.y + offset.positionOffset.y * ratio;
			vertex.z = restPosition.z + offset.positionOffset.z * ratio;
		}
		return new SkinningRequestParameter();
	}
}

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
			int index = offset.vertexIndex;
			// Each index must be valid in both transformVertexArray and positionVectorArray.
			Vector3 vector = bufferInfo.transformVertexArray[index];
			Vector3 vector2 = pmx.positionVectorArray[index];
			// Set from the rest position, so a later morph on the same vertex overwrites this one.
			vector.x = vector2.x + offset.positionOffset.x * ratio;
			vector.y = vector2.y + offset.positionOffset.y * ratio;
			vector.z = vector2.z + offset.positionOffset.z * ratio;
		}
		return new SkinningRequestParameter();
	}
}

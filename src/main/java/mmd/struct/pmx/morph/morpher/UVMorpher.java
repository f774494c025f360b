/*
 * Applies a UV morph by writing each listed vertex's texture coordinates into the buffer. Each
 * value is the model's base UV plus the offset scaled by ratio.
 */
package mmd.struct.pmx.morph.morpher;

import mmd.bo.BufferInfo;
import mmd.renderer.SkinningRequestParameter;
import mmd.struct.pmx.PMX;
import mmd.struct.pmx.morph.UVMorphOffset;
import mmd.type.TextureUV;
import mmd.type.Vector3;
import mmd.util.ArrayUtil;

public class UVMorpher implements IMorpher {
	private UVMorphOffset[] offsets;

	public UVMorpher(UVMorphOffset[] offsets) {
		this.offsets = offsets;
	}

	public SkinningRequestParameter apply(float ratio, PMX pmx, BufferInfo bufferInfo) {
		for (UVMorphOffset offset : this.offsets) {
			// The index is checked only against textureUVArray. It must also be valid for
			// bufferInfo.uvArray.
			if (ArrayUtil.isNotAvailableRange(pmx.textureUVArray, offset.vertexIndex)) {
				continue;
			}
			TextureUV uv = pmx.textureUVArray[offset.vertexIndex];
			Vector3 vector = bufferInfo.uvArray[offset.vertexIndex];
			// Starting from the base UV means each call overwrites the result rather than adding
			// to it; u 0.25 with offset 0.1 at ratio 0.5 gives 0.3. Only x and y are written.
			vector.x = uv.u + offset.uvOffset.x * ratio;
			vector.y = uv.v + offset.uvOffset.y * ratio;
		}
		return new SkinningRequestParameter();
	}
}

/*
 * The common contract for applying a morph at a given ratio to a PMX model and its buffers. It
 * returns a skinning request or null.
 */
package mmd.struct.pmx.morph.morpher;

import mmd.bo.BufferInfo;
import mmd.renderer.SkinningRequestParameter;
import mmd.struct.pmx.PMX;

public interface IMorpher {
	public SkinningRequestParameter apply(float ratio, PMX pmx, BufferInfo bufferInfo);
}

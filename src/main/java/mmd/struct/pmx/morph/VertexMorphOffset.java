package mmd.struct.pmx.morph;

import mmd.type.Vector3;

public class VertexMorphOffset implements IMorphOffset 
{
	public int vertexIndex;//頂点Index
	/**
	 * Scaled by the ratio and added to the rest position, not accumulated.
	 */
	public Vector3 positionOffset;//位置 offset
}

package mmd.struct.pmx.morph;

import mmd.type.Vector4;

public class UVMorphOffset implements IMorphOffset
{
	public int vertexIndex;//頂点Index
	/**
	 * Only x and y are read by UVMorpher; z and w are ignored.
	 */
	public Vector4 uvOffset;//UV offset
}

/*
 * One entry of a flip morph, naming another morph by index and giving a value for it.
 */
package mmd.struct.pmx.morph;

public class FlipMorphOffset
{
	public int morphIndex;
	public float morphValue;
}

/*
 * One entry of a group morph: GroupMorpher runs morph morphIndex at morphRatio times the group's
 * own ratio.
 */
package mmd.struct.pmx.morph;

public class GroupMorphOffset implements IMorphOffset
{
	public int morphIndex;
	public float morphRatio;
}

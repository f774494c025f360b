/*
 * A marker interface with no members, so PmxMorph.morphOffsets can hold offsets of several kinds
 * in one array.
 */
package mmd.struct.pmx.morph;

public interface IMorphOffset
{
}

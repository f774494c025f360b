/*
 * One bone's entry in a bone morph: the bone index, a translation and a rotation, which
 * BoneMorpher scales by the morph ratio.
 */
package mmd.struct.pmx.morph;

import mmd.type.Quaternion;
import mmd.type.Vector3;

public class BoneMorphOffset implements IMorphOffset
{
	public int boneIndex;
	public Vector3 quantityOfMoving;// 移動量
	public Quaternion quantityOfRotating;// 回転量
}

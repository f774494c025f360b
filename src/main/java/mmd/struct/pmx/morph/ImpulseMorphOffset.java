/*
 * One entry of an impulse morph: a rigid body index, a local flag, a movement velocity and a
 * rotation torque.
 */
package mmd.struct.pmx.morph;

import mmd.type.Vector3;

public class ImpulseMorphOffset
{
	public int rigidBodyIndex;
	public byte localFlag;// 0:OFF  1:ON
	public Vector3 velocityOfMoving;//移動速度
	public Vector3 torqueOfRotating;//回転トルク
}

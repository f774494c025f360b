/*
 * Minimal bone contract for resetting a bone and posing it from a position and a rotation.
 */
package mmd.struct;

import mmd.type.Quaternion;
import mmd.type.Vector3;

public interface IBone {
	public void reset();

	public void setPositionValue(Vector3 position);

	public void setRotateQuaternion(Quaternion rotateQuaternion);

}

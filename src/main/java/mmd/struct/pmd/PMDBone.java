/*
 * Holds one bone's rest and animated state and builds its local matrix, composed with its
 * parent's. bonePosition is the rest position, offset is that position relative to the parent, and
 * position is the animated delta. updateMatrix multiplies in the parent's localMatrix, so the
 * parent must be updated first each frame.
 */
package mmd.struct.pmd;

import mmd.struct.IBone;
import mmd.type.Matrix44;
import mmd.type.Quaternion;
import mmd.type.Vector3;

public class PMDBone implements IBone {
	public String name;
	public int parentNo;
	public int childNo;
	public int kind;
	public int ikTarget;
	public boolean ikLimitAngle;

	public PMDBone parent;
	public PMDBone child;
	public String englishName;

	public Vector3 bonePosition = new Vector3(); // local position taken from model
	public Vector3 offset = new Vector3();

	public Vector3 position = new Vector3(); // local position
	public Quaternion rotateQuaternion = new Quaternion(); // bones rotation taken from animation data

	public Vector3 translation = new Vector3(); // local position == position + offset
	public Matrix44 localMatrix = new Matrix44();

	public Matrix44 inverseTransformMatrix = new Matrix44();

	@Override
	public String toString() {
		return "PMDBone [name=" + name + ", offsetVector=" + offset + ", positionVector=" + position + ", rotateVector=" + rotateQuaternion
				+ "]";
	}

	@Override
	public void reset() {
		// Returns the bone to its rest pose. The local matrix becomes a pure translation to
		// bonePosition and the inverse becomes the opposite translation. Example: bonePosition
		// (0,10,0) gives (0,10,0) and (0,-10,0), which cancel at rest.
		this.position.loadZero();
		this.translation.setValue(this.bonePosition);
		this.rotateQuaternion.loadIdentify();
		this.localMatrix.loadIdentity();
		this.localMatrix.m[3][0] = this.bonePosition.x;
		this.localMatrix.m[3][1] = this.bonePosition.y;
		this.localMatrix.m[3][2] = this.bonePosition.z;
		this.inverseTransformMatrix.loadIdentity();
		this.inverseTransformMatrix.m[3][0] = -this.bonePosition.x;
		this.inverseTransformMatrix.m[3][1] = -this.bonePosition.y;
		this.inverseTransformMatrix.m[3][2] = -this.bonePosition.z;
	}

	/**
	 * Requires the parent link to be set. Example: a child at (0,12,0) under a parent at (0,10,0)
	 * gets offset (0,2,0); a root bone keeps its full position.
	 */
	public void recalcOffset() {
		if (this.parent != null) {
			this.offset.setValueWithSub(this.bonePosition, this.parent.bonePosition);
		} else {
			this.offset.setValue(this.bonePosition);
		}
	}

	public void updateMatrix() {
		this.translation.setValueWithAdd(position, offset);
		// Rotation fills the matrix first; the translation is then written into the fourth row.
		this.rotateQuaternion.toRotationMatrix(this.localMatrix);
		this.localMatrix.m[3][0] = this.translation.x;
		this.localMatrix.m[3][1] = this.translation.y;
		this.localMatrix.m[3][2] = this.translation.z;

		if (this.parent != null) {
			// After this multiply localMatrix includes every ancestor's transform, which is what
			// children and the skinning step read.
			this.localMatrix.multiplyLocal(this.parent.localMatrix);
		}
	}

	@Override
	public void setPositionValue(Vector3 position) {
		this.position.setValue(position);
	}

	@Override
	public void setRotateQuaternion(Quaternion rotateQuaternion) {
		this.rotateQuaternion.set(rotateQuaternion);
	}

}

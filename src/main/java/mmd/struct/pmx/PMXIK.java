/*
 * Solves one IK chain by cyclic coordinate descent. update records the IK bone's position, then
 * runs up to ikLoopCount rounds. Each round walks the link bones in map order, rotates each one so
 * the target bone points toward that position, clamps its per-axis angles when the link is
 * limited, and recomputes the chain's matrices. The scratch vectors, matrix and quaternion are
 * fields reused on every call.
 */
package mmd.struct.pmx;

import java.util.Map;

import mmd.type.Matrix44;
import mmd.type.Quaternion;
import mmd.type.Vector3;
import mmd.util.MathUtil;

public class PMXIK {
	public PMXBone ikBone;
	public PMXBone ikTargetBone;
	public Map<PMXIKLink, PMXBone> linkBones;

	private Vector3 originalIKBonePosition = new Vector3();
	private Matrix44 toLinkBoneMatrix = new Matrix44();
	private Vector3 targetBonePosition = new Vector3();
	private Vector3 ikBonePosition = new Vector3();
	private Vector3 diffPosition = new Vector3();
	private Vector3 rotateAxis = new Vector3();
	private float[] angles = new float[3];
	private Quaternion quaternion = new Quaternion();

	public PMXIK(PMXBone bone, PMXBone boneTarget, Map<PMXIKLink, PMXBone> map) {
		ikBone = bone;
		ikTargetBone = boneTarget;
		linkBones = map;
	}

	public void update() {
		// The goal is read once from row 3 of the IK bone's matrix, before any link moves, so
		// later matrix updates cannot shift it.
		originalIKBonePosition.setValue(ikBone.localMatrix.m[3]);
		updateTargetAndAllBoneListMatrix();
		for (int iterationCount = 0; iterationCount < ikBone.ikLoopCount; iterationCount++) {
			for (Map.Entry<PMXIKLink, PMXBone> linkBone : linkBones.entrySet()) {
				PMXBone link = linkBone.getValue();
				PMXIKLink linkJoint = linkBone.getKey();
				// 把目标位置和IK位置变换到当前链接骨骼的局部空间
				toLinkBoneMatrix.loadInverse(link.localMatrix);
				targetBonePosition.setValue(ikTargetBone.localMatrix.m[3]);
				targetBonePosition.transform(toLinkBoneMatrix);
				ikBonePosition.setValue(originalIKBonePosition);
				ikBonePosition.transform(toLinkBoneMatrix);
				diffPosition.setValueWithSub(targetBonePosition,
						ikBonePosition);
				// 目标已经足够接近IK位置
				if (diffPosition.dotProduct(diffPosition) < 0.0000001f) {
					return;
				}
				targetBonePosition.normalize();
				ikBonePosition.normalize();

				double dotProduct = targetBonePosition.dotProduct(ikBonePosition);
				// Rounding can push the dot product of two unit vectors slightly above 1, and acos
				// would then return NaN.
				dotProduct = Math.min(dotProduct, 1.0000);
				double angle = Math.acos(dotProduct);
				angle = MathUtil.clamp(angle, ikBone.ikLimitedRadian / 100f);
				// A NaN angle, or a step of 0.001 radians or less, also ends the whole solve.
				if (Double.isNaN(angle) || Math.abs(angle) <= 0.001f) {
					return;
				}
				rotateAxis.setValueWithCrossProduct(targetBonePosition, ikBonePosition);
				// Nearly parallel vectors give a near-zero cross product with no usable axis, so
				// the solve stops.
				if (rotateAxis.dotProduct(rotateAxis) < 0.0000001) {
					return;
				}
				rotateAxis.normalize();

				this.quaternion.fromAngleAxis((float) angle, rotateAxis);
				this.quaternion.normalizeLocal();
				// The step is multiplied onto the link's current rotation, so rotations build up
				// over the rounds.
				link.rotateQuaternion.multiplyLocal(quaternion);
				link.rotateQuaternion.normalizeLocal();
				if (linkJoint.isRotateLimited) {
					limitAngle(link.rotateQuaternion, linkJoint);
				}

				// Every link and the target are re-evaluated after each step, so the next link's
				// inverse and the target position are current.
				updateTargetAndAllBoneListMatrix();
			}
		}
	}

	private void limitAngle(Quaternion q, PMXIKLink linkJoint) {
		// Converts to three Euler angles, clamps each one into the link's minimum and maximum,
		// then rebuilds the quaternion, so limits apply per axis.
		q.toAngles(angles);

		angles[0] = MathUtil.clamp(angles[0], linkJoint.minimumRadian.x, linkJoint.maximumRadian.x);
		angles[1] = MathUtil.clamp(angles[1], linkJoint.minimumRadian.y, linkJoint.maximumRadian.y);
		angles[2] = MathUtil.clamp(angles[2], linkJoint.minimumRadian.z, linkJoint.maximumRadian.z);
		q.fromAngles(angles);
	}

	private void updateTargetAndAllBoneListMatrix() {
		// Links are updated from last to first in map order. Since updateMatrix multiplies in the
		// parent's matrix, this order is correct when the map lists links from the target end
		// toward the root.
		PMXBone[] bones = this.linkBones.values().toArray(new PMXBone[0]);
		for (int i = bones.length - 1; i >= 0; i--) {
			bones[i].updateMatrix();
		}
		ikTargetBone.updateMatrix();
	}

	@Override
	public String toString() {
		return String.format("%s -> %s", ikBone, ikTargetBone);
	}
}

/*
 * Iterative IK solver for one chain. It keeps the IK bone's position as the goal and walks each
 * link bone in boneList. For each link it rotates the bone so that the target bone's position,
 * seen from that link, swings toward the goal. The per-step angle is clamped by factor. Scratch
 * vectors and matrices are fields reused across calls.
 */
package mmd.struct.pmd;

import mmd.type.Matrix44;
import mmd.type.Quaternion;
import mmd.type.Vector3;

public class PMDIK implements Comparable<PMDIK> {
	public int ikBoneIndex;
	public int ikTargetBoneIndex;
	public int ikLinkCount;
	public int ikLoopCount;
	public float ikLimitedRadian;
	public int[] childBoneIndex;

	public PMDBone ikBone;
	public PMDBone ikTargetBone;
	public PMDBone[] boneList;
	/**
	 * Upper bound, in radians, for the rotation applied to a link in one step.
	 */
	public double factor;

	private Vector3 updateOrgIKBonePosition = new Vector3();
	private Matrix44 updateInverseBoneMatrix = new Matrix44();
	private Vector3 targetBonePosition = new Vector3();
	private Vector3 ikBonePosition = new Vector3();
	private Vector3 diffPosition = new Vector3();
	private Vector3 rotateAxis = new Vector3();
	private float[] angles = new float[3];

	private Quaternion quaternion = new Quaternion();

	public void update() {
		// The goal is captured once; the IK bone itself is never moved during the solve.
		updateOrgIKBonePosition.x = this.ikBone.localMatrix.m[3][0];
		updateOrgIKBonePosition.y = this.ikBone.localMatrix.m[3][1];
		updateOrgIKBonePosition.z = this.ikBone.localMatrix.m[3][2];

		// Refreshes the chain so the first measurement uses current matrices.
		updateTargetAndAllBoneListMatrix();

		for (int count = 0; count < this.ikLoopCount; count++) {
			for (PMDBone target : boneList) {

				// 座標をIKターゲットを回転
				targetBonePosition.x = this.ikTargetBone.localMatrix.m[3][0];
				targetBonePosition.y = this.ikTargetBone.localMatrix.m[3][1];
				targetBonePosition.z = this.ikTargetBone.localMatrix.m[3][2];

				// Both the target and the goal are moved into this link's local space, where the
				// rotation is applied.
				updateInverseBoneMatrix.loadInverse(target.localMatrix);
				targetBonePosition.transform(updateInverseBoneMatrix);

				ikBonePosition.setValueWithTransform(updateOrgIKBonePosition, updateInverseBoneMatrix);

				diffPosition.setValueWithSub(targetBonePosition, ikBonePosition);

				double dist = diffPosition.dotProduct(diffPosition);
				// Compares squared distance; once the target is this close, the whole solve ends,
				// including any remaining iterations.
				if (dist < 1.00000011686097401978e-07) {
					return;
				}
				targetBonePosition.normalize();
				ikBonePosition.normalize();

				// For unit vectors acos gives an angle from 0 to π.
				double angle = Math.acos(targetBonePosition.dotProduct(ikBonePosition));

				// 回転角度が小さすぎるとき
				if (Math.abs(angle) <= 1.0e-8) {
					continue;
				}

				// 回転角度を補正
				if (angle < -this.factor) {
					angle = -this.factor;
				} else if (this.factor < angle) {
					angle = this.factor;
				}

				rotateAxis.setValueWithCrossProduct(targetBonePosition, ikBonePosition);
				// Nearly parallel vectors give no usable axis, so this link is skipped.
				if (rotateAxis.dotProduct(rotateAxis) < 1.0e-7) {
					continue;
				}
				rotateAxis.normalize();

				quaternion.fromAngleAxis((float) angle, rotateAxis);

				// 曲げれる方向が決まっている関節は不自然にならないように曲げる角度を制限する
				if (target.ikLimitAngle) {
					limitAngle(quaternion);
				}

				quaternion.normalizeLocal();

				// The step rotation is added onto the link's existing rotation.
				target.rotateQuaternion.multiplyLocal(quaternion);
				target.rotateQuaternion.normalizeLocal();

				// Matrices are rebuilt after each link so the next link measures the moved target.
				updateTargetAndAllBoneListMatrix();

			}
		}
	}

	/**
	 * Converts to Euler angles, clamps X into [-π, -0.002] and zeroes Y and Z. Example: X 0.3
	 * becomes -0.002, while X -0.5 is kept.
	 */
	private void limitAngle(Quaternion quaternion) {
		quaternion.toAngles(angles);

		if (angles[0] < -Math.PI) {
			angles[0] = (float) -Math.PI;
		}
		if (-0.002f < angles[0]) {
			angles[0] = -0.002f;
		}

		// y, z軸は0
		angles[1] = 0f;
		angles[2] = 0f;

		quaternion.fromAngles(angles);
	}

	private void updateTargetAndAllBoneListMatrix() {
		// Walks boneList backwards, then updates the target last, after the chain it hangs from;
		// each updateMatrix reads its parent's current matrix.
		for (int i = boneList.length - 1; 0 <= i; i--) {
			boneList[i].updateMatrix();
		}
		this.ikTargetBone.updateMatrix();
	}

	/**
	 * Requires a non-empty childBoneIndex; equal first indices compare as equal.
	 */
	@Override
	public int compareTo(PMDIK o) {
		// 先頭のIndex比較のみ
		return this.childBoneIndex[0] - o.childBoneIndex[0];
	}

}

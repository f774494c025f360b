/*
 * Holds one bone's parsed PMX data together with its runtime pose state. reset puts the bone back
 * in its rest pose, with the bind position in localMatrix and its negation in
 * inverseTransformMatrix. recalcOffset stores the bind position relative to the parent.
 * updateMatrix builds localMatrix from position plus offset, the rotation and any morph
 * contributions, then multiplies in the parent's localMatrix. Because of that last step, a parent
 * has to be updated before its children for their matrices to be current.
 */
package mmd.struct.pmx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mmd.struct.IBone;
import mmd.struct.pmx.morph.BoneMorphOffset;
import mmd.type.Matrix44;
import mmd.type.Quaternion;
import mmd.type.Vector3;

public class PMXBone implements IBone {
	public String boneName;
	public String boneNameEn;
	public Vector3 bonePosition;
	public int parentBoneIndex;
	public int deformationLevel;// 变形阶父层
	public short boneFlag;
	// 1 byte
	public boolean isFlagConnect;
	public boolean isFlagCanRoate;
	public boolean isFlagCanTranslate;
	public boolean isFlagCanDisplay;
	public boolean isFlagCanControl;
	public boolean isFlagIKOn;
	// 2 byte
	public boolean isFlagProvideRotate;
	public boolean isFlagProvideTranslate;
	public boolean isFlagFixedAxis;
	public boolean isFlagLocalAxis;
	public boolean isFlagPhysMorph;
	public boolean isFlagExtMorph;

	public Vector3 axisDirectionVector;
	public Vector3 dimentionXDirectionVector;
	public Vector3 dimentionZDirectionVector;

	public int keyValue;

	public int connectedBoneIndex;
	public Vector3 positionOffset;

	public int providedParentBoneIndex;
	public float providedRatio;

	public int ikTargetBoneIndex;
	public int ikLoopCount;
	public float ikLimitedRadian;
	public int ikLinkCount;
	public PMXIKLink[] ikLinkList;
	public PMXIK ik;// parsed IK field

	public List<PMXBone> children = new ArrayList<PMXBone>();
	public PMXBone parent;
	/**
	 * Bind position relative to the parent; recalcOffset sets it, and updateMatrix adds it to
	 * position.
	 */
	public Vector3 offset = new Vector3();
	public Vector3 position = new Vector3();
	public Vector3 translation = new Vector3();
	public Quaternion rotateQuaternion = new Quaternion();
	/**
	 * LinkedHashMap keeps the morphs in insertion order, which fixes the order in which
	 * updateMatrix multiplies their rotations.
	 */
	public Map<BoneMorphOffset, MorphParameters> morphs = new LinkedHashMap<BoneMorphOffset, MorphParameters>();
	public Matrix44 localMatrix = new Matrix44();
	public Matrix44 inverseTransformMatrix = new Matrix44();
	public int index;

	@Override
	public void reset() {
		position.loadZero();
		// translation starts at the bind position, but updateMatrix overwrites it with position +
		// offset.
		translation.setValue(bonePosition);
		rotateQuaternion.loadIdentify();
		localMatrix.loadIdentity();
		// 初始姿势下 localMatrix 的位移部分即是骨骼的位置
		localMatrix.m[3][0] = bonePosition.x;
		localMatrix.m[3][1] = bonePosition.y;
		localMatrix.m[3][2] = bonePosition.z;
		// 逆变换矩阵: 把骨骼平移回原点
		inverseTransformMatrix.loadIdentity();
		inverseTransformMatrix.m[3][0] = -bonePosition.x;
		inverseTransformMatrix.m[3][1] = -bonePosition.y;
		inverseTransformMatrix.m[3][2] = -bonePosition.z;
	}

	public void updateMatrix() {
		// 求骨骼的世界矩阵
		translation.setValueWithAdd(position, offset);
		Vector3 currPos = new Vector3(translation);// 骨骼位移向量(相对于初始局部空间坐标)
		// Working copies keep the morph sums below out of the stored translation and
		// rotateQuaternion, so morphs do not build up from one update to the next.
		Quaternion currQuanternion = new Quaternion(rotateQuaternion);
		for (MorphParameters parameter : morphs.values()) {
			currPos.add(parameter.translation);
			currQuanternion.multiplyLocal(parameter.rotation);
		}
		// 用四元数算出骨骼的旋转矩阵
		currQuanternion.toRotationMatrix(localMatrix);
		// Row 3 holds the translation, the same layout that reset uses.
		localMatrix.m[3][0] = currPos.x;
		localMatrix.m[3][1] = currPos.y;
		localMatrix.m[3][2] = currPos.z;
		// A root bone keeps its own matrix. Any other bone is post-multiplied by its parent's
		// localMatrix, so a stale parent matrix gives a stale result.
		if (parent != null) {
			localMatrix.multiplyLocal(parent.localMatrix);
		}
	}

	/**
	 * @param vec
	 *            直接设置骨骼的位移向量(骨骼相对于localRefRose空间的位置)
	 */
	@Override
	public void setPositionValue(Vector3 vec) {
		this.position.setValue(vec);
	}

	@Override
	public void setRotateQuaternion(Quaternion q) {
		this.rotateQuaternion.set(q);
	}

	/**
	 * One morph's contribution. updateMatrix reads the stored objects on every call, so changing
	 * them changes the next pose.
	 */
	public static class MorphParameters {
		public Vector3 translation;
		public Quaternion rotation;

		public MorphParameters(Vector3 translation, Quaternion rotation) {
			this.translation = translation;
			this.rotation = rotation;
		}
	}

	public void recalcOffset() {
		// parent must already be linked; a root's offset is its full bind position.
		if (this.parent != null) {
			offset.setValueWithSub(this.bonePosition, this.parent.bonePosition);
		} else {
			offset.setValue(this.bonePosition);
		}
	}

	@Override
	public String toString() {
		return boneName;
	}
}

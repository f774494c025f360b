/*
 * Computes skinned vertex data for a PMX model and pushes it to a buffer object. updateSkinning
 * first rebuilds every bone matrix and optionally runs IK. It then applies provided translation
 * and rotation and rebuilds the matrices again. Next it combines each bone's
 * inverseTransformMatrix and localMatrix into a per-bone skinning matrix. Last, it hands each
 * vertex a matrix chosen by its weight type and transfers the buffer once. skinningMatrixList is
 * sized and indexed like model.boneArray at construction, so the bone array must keep its length
 * afterwards.
 */
package mmd.renderer;

import mmd.bo.AbstractBufferObject;
import mmd.bo.BufferInfo;
import mmd.struct.pmx.PMX;
import mmd.struct.pmx.PMXBone;
import mmd.struct.pmx.PMXBoneWeight;
import mmd.struct.pmx.PMXConstants;
import mmd.struct.pmx.PMXIK;
import mmd.struct.pmx.PMXVertex;
import mmd.struct.pmx.morph.PmxMorph;
import mmd.type.Matrix44;
import mmd.type.Quaternion;
import mmd.type.Vector3;

public class PMXController extends AbstractModelController<PMX> {
	/**
	 * Shared scratch result for blended weight types; toSkinningMatrix returns this same object,
	 * so each vertex's matrix is overwritten by the next call and must be consumed before then.
	 */
	protected Matrix44 tempMatrix = new Matrix44();
	/**
	 * One skinning matrix per bone, same index as model.boneArray, refilled on every
	 * updateSkinning call.
	 */
	protected Matrix44[] skinningMatrixList;

	public PMXController(PMX model) {
		super(model);
		this.skinningMatrixList = Matrix44.createArray(model.boneArray.length);
	}

	@Override
	public void updateSkinning(SkinningRequestParameter parameter, AbstractBufferObject bufferObject) {
		// A null parameter is treated as a request without IK.
		boolean needUpdateIK = (parameter != null) ? parameter.needUpdateIK : false;
		updateAllBoneMatrix();
		if (needUpdateIK) {
			updateAllIK();
		}
		// Provided translation and rotation replace the bones' own values, so the matrices are
		// rebuilt only when some bone took a provided value.
		if (updateProvideTranslateAndRotate()) {
			updateAllBoneMatrix();
		}

		// Every skinning matrix must be current before any vertex reads it, since a vertex may
		// reference any bone index.
		for (int i = 0; i < model.boneArray.length; i++) {
			PMXBone bone = model.boneArray[i];
			skinningMatrixList[i].multiplyLocal(bone.inverseTransformMatrix, bone.localMatrix);
		}

		for (int i = 0; i < model.vertexArray.length; i++) {
			PMXVertex vertex = model.vertexArray[i];
			// Each vertex is written at its own index in the buffer object, using the matrix
			// picked from its weight type and bone indices.
			bufferObject.transformAndRotate(i, toSkinningMatrix(vertex.boneWeightType, vertex.boneWeight));
		}
		// Called once after all vertices are written, not per vertex.
		bufferObject.transferData();
	}

	/**
	 * For each bone flagged to take a provided value, replaces its translation and/or rotation
	 * with the provider bone's value scaled by providedRatio. Example: ratio 0.5 and provider
	 * position (2,0,0) give translation (1,0,0). Bones are handled in array order, so a provider
	 * earlier in the array has already had its own provided value applied in this pass. Returns
	 * true if at least one bone was flagged.
	 */
	private boolean updateProvideTranslateAndRotate() {
		boolean updated = false;
		for (int i = 0; i < model.boneArray.length; i++) {
			PMXBone bone = model.boneArray[i];
			if (bone.isFlagProvideTranslate) {
				PMXBone targetBone = model.boneArray[bone.providedParentBoneIndex];
				Vector3 translation = Vector3.lerp(Vector3.ZERO, targetBone.position, bone.providedRatio);
				// reset runs before the scaled translation is added to the bone's position.
				bone.reset();
				bone.position.setValueWithAdd(bone.position, translation);
				updated = true;
			}
			if (bone.isFlagProvideRotate) {
				PMXBone providedBone = model.boneArray[bone.providedParentBoneIndex];
				Quaternion rotation = new Quaternion().slerp(Quaternion.IDENTIFY, providedBone.rotateQuaternion, bone.providedRatio);
				// Loading identity first means the bone's own rotation is discarded and the result
				// equals the slerped rotation exactly.
				bone.rotateQuaternion.loadIdentify();
				bone.rotateQuaternion.multiplyLocal(rotation);
				updated = true;
			}
		}
		return updated;
	}

	@Override
	public SkinningRequestParameter resetFace(BufferInfo bufferInfo) {
		for (PmxMorph morph : model.morphArray) {
			morph.applyMorph(0.0f, model, bufferInfo);
		}
		return new SkinningRequestParameter();
	}

	@Override
	public void updateAllIK() {
		for (PMXIK ik : model.iks) {
			ik.update();
		}
	}

	@Override
	public void updateAllBoneMatrix() {
		for (PMXBone bone : model.boneArray) {
			bone.updateMatrix();
		}
	}

	/**
	 * BDEF1 uses its single bone's matrix. BDEF2, BDEF4 and SDEF all blend only the first two
	 * bones' matrices by bone1Weight. A bone index of -1 yields a fresh identity matrix. Any other
	 * weight type leaves the result null.
	 */
	protected Matrix44 toSkinningMatrix(byte boneWeightType, PMXBoneWeight boneWeight) {
		Matrix44 result = null;
		switch (boneWeightType) {
		case PMXConstants.BONE_WEIGHT_TYPE_BDEF1: {
			result = boneWeight.bone1ReferenceIndex == -1 ? createIdentifyMatrix() : skinningMatrixList[boneWeight.bone1ReferenceIndex];
			break;
		}
		case PMXConstants.BONE_WEIGHT_TYPE_BDEF2:
		case PMXConstants.BONE_WEIGHT_TYPE_BDEF4:
		case PMXConstants.BONE_WEIGHT_TYPE_SDEF: {
			Matrix44 bone1Matrix = boneWeight.bone1ReferenceIndex == -1 ? createIdentifyMatrix() : skinningMatrixList[boneWeight.bone1ReferenceIndex];
			Matrix44 bone2Matrix = boneWeight.bone2ReferenceIndex == -1 ? createIdentifyMatrix() : skinningMatrixList[boneWeight.bone2ReferenceIndex];
			tempMatrix.lerp(bone1Matrix, bone2Matrix, boneWeight.bone1Weight);
			result = tempMatrix;
			break;
		}
		}
		return result;
	}

	/**
	 * Allocates a new matrix on each call, so the -1 case creates one object per vertex.
	 */
	private Matrix44 createIdentifyMatrix() {
		Matrix44 identifyMatrix = new Matrix44();
		identifyMatrix.loadIdentity();
		return identifyMatrix;
	}

}

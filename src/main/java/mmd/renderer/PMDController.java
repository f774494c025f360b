/*
 * Skins a PMD model. Each update refreshes bone matrices and runs IK, builds one skinning matrix
 * per bone from its inverse transform and local matrices, moves every vertex by one bone's matrix
 * or a weighted blend of two, then sends the buffer data. Face reset copies the original positions
 * back for every face vertex.
 */
package mmd.renderer;

import mmd.bo.AbstractBufferObject;
import mmd.bo.BufferInfo;
import mmd.struct.pmd.PMD;
import mmd.struct.pmd.PMDBone;
import mmd.struct.pmd.PMDFace;
import mmd.struct.pmd.PMDFaceVertex;
import mmd.struct.pmd.PMDIK;
import mmd.struct.pmd.PMDSkinInfo;
import mmd.type.Matrix44;

/**
 * PMDの操作用(ボーンとか顔とかスキニングとか)
 */
public class PMDController extends AbstractModelController<PMD> {

	/**
	 * Scratch matrix reused by every blended vertex, so a blended result is valid only until the
	 * next call.
	 */
	protected Matrix44 tempMatrix = new Matrix44();
    
	/** 頂点のスキニングの値としての座標変換行列 */
	protected Matrix44[] skinningMatrixList;

	public PMDController(PMD model) {
	    super(model);
	    // One matrix per bone, indexed like boneArray.
	    skinningMatrixList = Matrix44.createArray(model.boneArray.length);
	}
	
	@Override
    public void updateAllBoneMatrix() {
        for(PMDBone bone : model.boneArray) {
        	bone.updateMatrix();
        }
    }
    
    @Override
    public void updateAllIK() {
        for(PMDIK ik : model.ikArray) {
        	ik.update();
        }
    }
	
    @Override
    public SkinningRequestParameter resetFace(BufferInfo info) {
        for(PMDFace face : model.faceArray) {
            for(PMDFaceVertex faceVertex : face.vertices) {
                int vertexIndex = faceVertex.index;
                info.transformVertexArray[vertexIndex].setValue(model.positionVectorArray[vertexIndex]);
            }
        }
        // info is changed in place. The returned parameter is a new default one.
        return new SkinningRequestParameter();
    }
    
	//頂点のスキニング座標変換行列を求める
	protected Matrix44 toSkinningMatrix(PMDSkinInfo skinInfo) {
		Matrix44 skinningMatrix;
		// A weight of exactly 0 uses boneNo[1] alone, and 0.9999 or more uses boneNo[0] alone.
		// Anything between, such as 0.5, mixes the two matrices.
		if(0f == skinInfo.weight) {
			skinningMatrix = skinningMatrixList[skinInfo.boneNo[1]];
		} else if(0.9999f <= skinInfo.weight) {
			skinningMatrix = skinningMatrixList[skinInfo.boneNo[0]];
		} else {
			Matrix44 skinningMatrix1 = skinningMatrixList[skinInfo.boneNo[0]];
			Matrix44 skinningMatrix2 = skinningMatrixList[skinInfo.boneNo[1]];
			tempMatrix.lerp(skinningMatrix1, skinningMatrix2, skinInfo.weight);
			// The returned matrix is the shared scratch, overwritten by the next blended vertex.
			skinningMatrix = tempMatrix;
		}
		return skinningMatrix;
	}
	
	@Override
    public void updateSkinning(SkinningRequestParameter skinningRequestParameter, AbstractBufferObject bufferObject) {
		// Bone matrices update before IK, and both finish before the skinning matrices read
		// localMatrix.
		updateAllBoneMatrix();
	    updateAllIK();
		
		// スキニング用の変換マトリックスを更新
		for(int i=0; i < model.boneArray.length; i++){
			PMDBone bone = model.boneArray[i];
			skinningMatrixList[i].multiplyLocal(
					bone.inverseTransformMatrix, 
					bone.localMatrix);
		}
		//頂点データの更新
		for(int i=0; i < model.vertexArray.length; i++) {
			bufferObject.transformAndRotate(
		            i, toSkinningMatrix(model.skinInfoArray[i])
		    );
		}
		// Sent once, after every vertex has been written.
		bufferObject.transferData();
	}
}

/*
 * Operations a renderer needs from a model controller: bone reset and pose, matrix and IK updates,
 * face reset, and vertex skinning into a buffer object.
 */
package mmd.renderer;

import mmd.bo.AbstractBufferObject;
import mmd.bo.BufferInfo;
import mmd.struct.vpd.VPD;

public interface IModelController {

    void resetBone();

	void setPoseData(VPD vpd);
    
    void updateAllBoneMatrix();
    
    void updateAllIK();

    /**
     * 顔の変更を元の頂点に戻す
     */
    SkinningRequestParameter resetFace(BufferInfo bufferInfo);
    
    /** 頂点のスキニング処理を行う */
    void updateSkinning(SkinningRequestParameter skinningRequestParameter, AbstractBufferObject bufferObject);
}

/*
 * Shared bone handling for model controllers. resetBone resets each bone, and setPoseData copies
 * each pose bone's translation and quaternion onto the model bone that has the same name.
 */
package mmd.renderer;

import mmd.struct.IBone;
import mmd.struct.IModel;
import mmd.struct.vpd.VPD;
import mmd.struct.vpd.VPDBone;

/**
 * モデルの操作
 */
public abstract class AbstractModelController<Model extends IModel>
    implements IModelController {

    /** モデルのデータ */
    protected Model model;

    public AbstractModelController(Model model) {
        this.model = model;
    }

	@Override
	public void resetBone() {
        for (IBone bone : model.getBoneArray()) {
            bone.reset();
        }
    }

	@Override
	public void setPoseData(VPD vpd) {
        for (VPDBone vpdBone : vpd.bones) {
            IBone bone = model.getBoneByName(vpdBone.name);
            // Pose bones whose names the model does not have are skipped silently.
            if (bone != null) {
                bone.setPositionValue(vpdBone.trans);
                bone.setRotateQuaternion(vpdBone.quaternion);
            }
        }
        
	}
    
}

/*
 * Holds one model with its motion, pose, buffer and texture state, and leaves the concrete buffer
 * object, texture manager and per-format model renderers to subclasses. setModel builds the
 * controller, texture associater and model renderer, then loads buffers and textures at once or
 * flags them for later. The request methods only set flags. prepareDraw, a protected hook, then
 * does the flagged work in a fixed order, advances any motion by elapsed time and refreshes
 * skinning.
 */
package mmd.renderer;

import mmd.IMotionPlayer;
import mmd.MotionPlayer;
import mmd.PMXMotionPlayer;
import mmd.bo.AbstractBufferObject;
import mmd.bo.BufferInfo;
import mmd.struct.IModel;
import mmd.struct.pmd.PMD;
import mmd.struct.pmx.PMX;
import mmd.struct.vmd.VMD;
import mmd.struct.vpd.VPD;
import mmd.texture.AbstractGLTextureManager;
import mmd.texture.IModelTextureAssociater;

/**
 *
 * 描画方法のインタフェース
 */
public abstract class AbstractRenderer {

    /** 表示するモデルのデータ */
    protected IModel model;
    /**
     * Created once in the constructor and initialized again for each model passed to setModel.
     */
    protected BufferInfo bufferInfo;
    protected AbstractBufferObject bufferObject;
    protected AbstractGLTextureManager<?> textureManager;
    /**
     * Set once a model and a VMD are both present. From then on, each prepareDraw advances it.
     */
    protected IMotionPlayer motionPlayer;

    protected IModelController controller;
    protected IModelRenderer modelRenderer;
    protected IModelTextureAssociater modelTextureAssociater;
    protected VMD vmd;
    /**
     * Passed to the controller on each skinning pass. setPose and updateMotion replace it, and a
     * lazy update sets it to null after use.
     */
    protected SkinningRequestParameter skinningRequestParameter;

    /**
     * バッファオブジェクトを遅延読込するか
     */
    protected boolean needLazyLoadBufferObject;
    protected boolean needReInitializeBufferObject;

    /**
     * テクスチャーを遅延読込するか
     */
    protected boolean needLazyLoadTexture;
    protected boolean needReloadTexture;

    /**
     * スキニングを遅延するか
     */
    protected boolean needLazyUpdateSkinning;

    protected long animationStartTime;
    /**
     * Milliseconds since animationStartTime at the previous motion step. It is reset to zero
     * whenever a motion starts.
     */
    protected long prevTime;

    /**
     * createBufferInfo runs from this constructor, before any subclass field initializers, so an
     * override must not depend on subclass fields.
     */
    protected AbstractRenderer() {
        bufferInfo = createBufferInfo();
    }

    protected BufferInfo createBufferInfo() {
        return new BufferInfo();
    }

    /**
     * A null model only replaces the reference. The controller, renderers, buffer and texture
     * objects of the previous model are left as they are.
     */
    public void setModel(IModel model, boolean needLazyLoadBufferObject,
        boolean needLazyLoadTexture) throws Exception {
        this.model = model;
        // A VMD set earlier is started on the new model, using a player the model creates, and the
        // animation clock restarts.
        if (this.model != null && vmd != null) {
            motionPlayer = this.model.createMotionPlayer(vmd);
            motionPlayer.setLoop(true);
            animationStartTime = System.currentTimeMillis();
            prevTime = 0;
        }
        if (this.model != null) {
            bufferInfo.initialize(this.model);
            controller = model.createModelController();
            modelTextureAssociater = model.createTextureAssociater();

            // Any model that is not a PMD is cast to PMX, so other IModel types fail here.
            if (model instanceof PMD) {
                modelRenderer = createPMDModelRenderer((PMD) model);
            } else {
                modelRenderer = createPMXModelRenderer((PMX) model);
            }

            this.needLazyLoadBufferObject = needLazyLoadBufferObject;
            this.needLazyLoadTexture = needLazyLoadTexture;
            
            // Deferred loads wait for the next prepareDraw. Otherwise they happen inside this
            // call.
            if (!needLazyLoadBufferObject) {
                loadBufferObject();
            }
            if (!needLazyLoadTexture) {
                loadTexture();
            }
        }
    }

    /**
     * The VMD is kept even without a model, so a later setModel can start it. With a model, faces
     * are reset first, then a player of the matching format restarts the clock.
     */
    public void setVMD(VMD vmd) {
        this.vmd = vmd;
        if (this.model != null && vmd != null) {
            resetFace();
            if (model instanceof PMD) {
                motionPlayer = new MotionPlayer((PMD) model, vmd);
            } else {
                motionPlayer = new PMXMotionPlayer((PMX) model, vmd);
            }
            motionPlayer.setLoop(true);
            animationStartTime = System.currentTimeMillis();
            prevTime = 0;
        }
    }

    public void setPose(VPD vpd, boolean needLazyUpdateSkinning) {
        // Does nothing without a model, or when the pose has no bone list.
        if (model == null || vpd.bones == null) {
            return;
        }
        // Bones are reset before the pose is applied, so bones the pose does not name go back to
        // rest instead of keeping earlier values.
        controller.resetBone();
        
        controller.setPoseData(vpd);
        
        // A fresh parameter is stored for the skinning pass, which runs now or at the next
        // prepareDraw.
        skinningRequestParameter = new SkinningRequestParameter(true);
        if (needLazyUpdateSkinning) {
            this.needLazyUpdateSkinning = true;
        } else {
            updateSkinning();
        }
    }

    protected void prepareDraw() {
        // Buffers load before the motion step because the skinning that step triggers writes into
        // bufferObject.
        if (needLazyLoadBufferObject) {
            loadBufferObject();
            needLazyLoadBufferObject = false;
        }
        if (motionPlayer != null) {
            updateMotion();
        }
        if (needLazyLoadTexture) {
            loadTexture();
            needLazyLoadTexture = false;
        }

        if (needLazyUpdateSkinning) {
            updateSkinning();
            needLazyUpdateSkinning = false;
            // Cleared after use, so a later lazy request made without its own parameter passes
            // null to the controller.
            skinningRequestParameter = null;
        }

        if (needReInitializeBufferObject) {
            reInitializeBufferObject();
            needReInitializeBufferObject = false;
        }
        if (needReloadTexture) {
            reLoadTexture();
            needReloadTexture = false;
        }
    }

    /**
     * Deletes any previous buffer object, then builds and initializes a new one for the current
     * model.
     */
    protected void loadBufferObject() {
        if (bufferObject != null) {
            bufferObject.delete();
        }
        bufferObject = createBufferObject(model);
        bufferObject.initialize();
    }

    /**
     * Unlike loadBufferObject, keeps the same object and only deletes and initializes it again.
     * Does nothing if no object exists yet.
     */
    protected void reInitializeBufferObject() {
        if (bufferObject != null) {
            bufferObject.delete();
            bufferObject.initialize();
        }
    }

    /**
     * Clears the old manager, creates one for the model's texture directory and passes it to the
     * associater. Any failure goes to processLoadTextureException, which only prints unless
     * overridden.
     */
    protected void loadTexture() {
        try {
            if (textureManager != null) {
                textureManager.clear();
            }
            textureManager = createTextureManager(model.getTextureDirPath());
            modelTextureAssociater.associate(textureManager);
        } catch (Exception e) {
            processLoadTextureException(e);
        }
    }

    protected void reLoadTexture() {
        try {
            if (textureManager != null && modelTextureAssociater != null) {
                // Uses clear(false) rather than the plain clear of loadTexture. The manager and
                // directory stay the same and textures are associated again.
                textureManager.clear(false);
                modelTextureAssociater.associate(textureManager);
            }
        } catch (Exception e) {
            processLoadTextureException(e);
        }
    }

    protected void processLoadTextureException(Exception e) {
        e.printStackTrace();
    }

    protected void updateMotion() {
        // Example: if the previous step was at 1000 ms and now is 1050 ms, frameNo is 50 × 1/30 ≈
        // 1.67, the frames elapsed since that step at 30 per second, not since the start.
        long current = System.currentTimeMillis() - animationStartTime;
        float frameNo = (current - prevTime) * 0.033333333333333333333333333333333f; // 30fps基準でのフレーム番号
        prevTime = current;
        motionPlayer.updateMotion(frameNo, bufferInfo);
        // Every motion step skins at once with a fresh parameter.
        skinningRequestParameter = new SkinningRequestParameter(true);
        updateSkinning();
    }

    /**
     * Skins now with the stored parameter, which may be null. The controller exists only after a
     * model has been set.
     */
    public void updateSkinning() {
        controller.updateSkinning(skinningRequestParameter, bufferObject);
    }

    public void requestLazyLoadBufferObject() {
        needLazyLoadBufferObject = true;
    }

    public void requestLazyLoadTexture() {
        needLazyLoadTexture = true;
    }

    /**
     * Keeps whatever parameter is stored, possibly null.
     */
    public void requestLazyUpdateSkinning() {
        needLazyUpdateSkinning = true;
    }
    public void requestLazyUpdateSkinning(SkinningRequestParameter skinningRequestParameter) {
        needLazyUpdateSkinning = true;
        this.skinningRequestParameter = skinningRequestParameter;
    }

    public void requestReInitializeBufferObject() {
        needReInitializeBufferObject = true;
    }

    public void requestReloadTexture() {
        needReloadTexture = true;
    }

    /**
     * With a null model, setModel reaches none of its loading steps. The catch only satisfies the
     * checked exception.
     */
    public void resetModel() {
        try {
            setModel(null, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike setPose, leaves skinningRequestParameter unchanged, so the update uses whatever is
     * stored.
     */
    public void resetPose(boolean needLazyUpdateSkinning) {
        if (model == null) {
            return;
        }
        controller.resetBone();

        if (needLazyUpdateSkinning) {
            this.needLazyUpdateSkinning = true;
        } else {
            updateSkinning();
        }
    }

    public SkinningRequestParameter resetFace() {
        return controller.resetFace(bufferInfo);
    }

    public IModel getModel() {
        return model;
    }

    public BufferInfo getBufferInfo() {
        return bufferInfo;
    }

    public AbstractBufferObject getBufferObject() {
        return bufferObject;
    }

    /**
     * Subclasses supply the drawing objects, buffer object and texture manager. setModel and the
     * load methods call these.
     */
    protected abstract IModelRenderer createPMDModelRenderer(PMD pmd);

    protected abstract IModelRenderer createPMXModelRenderer(PMX pmx);

    protected abstract AbstractBufferObject createBufferObject(IModel model);

    protected abstract AbstractGLTextureManager<?> createTextureManager(String textureDirPath);

    
}

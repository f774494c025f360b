/*
 * Base for GLSurfaceView renderers of a model scene: it turns touch, pinch and accelerometer input
 * into view angles and projection offsets, stores the surface size in the shared setting, and
 * passes each frame to the subclass's doOnDrawFrame while renderState is START. Most state
 * changes, such as a new model, pose, color effect or input, end in requestRenderingStart, which
 * goes through a GLESRenderStateController. That controller is created in the constructor, started
 * in onSurfaceCreated if it is not already running, and halted in onDestroy. Subclasses supply
 * readPixcels, which createRendererBitmap uses to build the ARGB Bitmap for storeCompositePicture.
 */
package jp.dalnodor.mikumikuphoto.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.annotation.GLThreadMethod;
import jp.dalnodor.mikumikuphoto.event.IStorePictureCallback;
import jp.dalnodor.mikumikuphoto.resource.ResourceManager;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.util.ProgressRunnable;

import mmd.renderer.AbstractRenderer;
import mmd.renderer.SkinningRequestParameter;
import mmd.struct.IModel;
import mmd.struct.vpd.VPD;

public abstract class AbstractGLESRenderer extends AbstractRenderer implements GLSurfaceView.Renderer {
    public enum RenderState {START, STOP}

    public enum ColorEffect {NONE, MONO, SEPIA}

    protected Context context;
    protected MikuPhotoSetting setting;
    protected ProgressRunnable initializeRunnable;

    protected float prevX = 0.0f;
    protected float prevY = 0.0f;
    /**
     * True from ACTION_DOWN until any other non-move action or a multi-touch.
     */
    protected boolean isDragging;
    protected boolean isChangedAngle;
    protected boolean isChangedDistanceProjection;
    protected float angleX = 0.0f;
    protected float angleY = 0.0f;
    protected float distanceProjectionX = 0f;
    protected float distanceProjectionY = 0f;
    /**
     * Starts at 1 and is changed only by onScale.
     */
    protected float distanceProjectionZ = 1f;
    protected boolean enableAccelerometer;
    protected ColorEffect colorEffect = ColorEffect.NONE;
    protected RenderState renderState = RenderState.START;
    protected GLESRenderStateController stateController;

    public AbstractGLESRenderer(Context context, MikuPhotoSetting setting, ProgressRunnable runnable) {
        super();
        this.context = context;
        this.setting = setting;
        this.initializeRunnable = runnable;
        this.stateController = new GLESRenderStateController(this);
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // onSurfaceCreated runs again whenever the EGL context is recreated, so the controller is
        // started only if it is not yet running.
        if (!stateController.isRunning()) {
            stateController.start();
        }
        requestRenderingStart();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The touch math divides by this width and height, and pixel readback sizes its buffer
        // from them.
        setting.setSize(width, height);
        requestRenderingStart();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        switch (this.renderState) {
            case START:
                doOnDrawFrame(gl);
                break;
            case STOP:
                break;
        }
    }

    public boolean onTouchEvent(MotionEvent event, boolean isRightSide) {
        // With no model, touches are consumed but change nothing.
        if (model == null) {
            return true;
        }

        // A move counts only after ACTION_DOWN started a drag and no multi-touch has ended it.
        if (MotionEvent.ACTION_MOVE == event.getAction() && this.isDragging) {
            float x = event.getX();
            float y = event.getY();

            // On the right half, a drag of 100 px to the right adds 0.5 to distanceProjectionX
            // when ratio is at least 1, or 0.2 when it is below 1; ay uses prevY - y because
            // screen y grows downward.
            if (isRightSide) {
                //右半分(距離の移動)
                float ax = x - this.prevX;
                float ay = this.prevY - y;
                float multiRate;
                if(setting.ratio < 1.0f){
                    multiRate = 0.002f;
                }else{
                    multiRate = 0.005f;
                }
                float moveX = ax * multiRate;
                float moveY = ay * multiRate;
                this.distanceProjectionX += moveX;
                this.distanceProjectionY += moveY;
                isChangedDistanceProjection = true;
            } else {
                //左半分(角度の移動)
                float ax = 360.0f * ((x - this.prevX) / setting.width);
                float ay = 360.0f * ((this.prevY - y) / setting.height);
                this.angleX -= ay;
                this.angleY += ax;
                isChangedAngle = true;
            }
            // The anchor moves with every step, so each move applies only the delta since the
            // previous event.
            this.prevX = x;
            this.prevY = y;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.prevX = event.getX();
            this.prevY = event.getY();
            this.isDragging = true;
        } else {
            this.prevX = 0.0f;
            this.prevY = 0.0f;
            this.isDragging = false;
        }
        requestRenderingStart();
        return true;
    }

    public void onMultiTouch(MotionEvent event) {
        // Stops the drag so that a pinch is not also read as rotation or movement; the next
        // ACTION_DOWN starts a new one.
        this.isDragging = false;
    }

    public void onScale(float scale) {
        if (model == null) {
            return;
        }
        // Spreading the fingers, where scale is above 1, lowers Z: scale 1.5 subtracts 0.15 and
        // scale 0.5 adds 0.15.
        distanceProjectionZ = (float) (distanceProjectionZ - (scale - 1f) * 0.3);
        isChangedDistanceProjection = true;
        requestRenderingStart();
    }

    public void setAccelerometer(float x, float y, float z) {
        // When enabled, each reading overwrites the angles directly, replacing any drag rotation,
        // and requests no redraw.
        if (this.enableAccelerometer) {
            this.angleX = y;
            this.angleY = x;
        }
    }

    public boolean isEnableAccelerometer() {
        return enableAccelerometer;
    }

    public void setEnableAccelerometer(boolean enableAccelerometer) {
        this.enableAccelerometer = enableAccelerometer;
    }

    @GLThreadMethod
    public void setModel(IModel model) throws Exception {
        // Each of these GL-thread wrappers calls the inherited overload with fixed flags and then
        // requests a redraw.
        setModel(model, false, false);
        requestRenderingStart();
    }

    @GLThreadMethod
    public void setPose(VPD pose) {
        setPose(pose, false);
        requestRenderingStart();
    }

    @GLThreadMethod
    public  void resetPose(){
        resetPose(false);
        requestRenderingStart();
    }

    @Override
    public void resetModel() {
        super.resetModel();
        requestRenderingStart();
    }

    @Override
    public SkinningRequestParameter resetFace(){
        SkinningRequestParameter parameter = super.resetFace();
        // The reset face is scheduled as a lazy skinning update, and that override also requests a
        // redraw.
        requestLazyUpdateSkinning(parameter);
        return parameter;
    }

    @Override
    public void requestLazyUpdateSkinning(SkinningRequestParameter param){
        super.requestLazyUpdateSkinning(param);
        requestRenderingStart();
    }

    @GLThreadMethod
    public void storeCompositePicture(final Bitmap backPicture, IStorePictureCallback callback) {
        // Must run on the GL thread, since createRendererBitmap reads pixels back through
        // readPixcels.
        callback.onStoredPicture(backPicture, createRendererBitmap());
    }

    protected Bitmap createRendererBitmap() {
        // 4 bytes per pixel, e.g. 1080 x 1920 needs 8,294,400 bytes.
        byte buffer[] = new byte[setting.width * 4 * setting.height];
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        readPixcels(bb);
        bb.get(buffer);
        int[] pix = new int[buffer.length / 4];
        int pos = 0;
        // 上下を反転しつつRGBAをARGBに並べ替える
        for (int y = setting.height - 1; y >= 0; y--) {
            for (int x = 0; x < setting.width; x++) {
                // The & 0xff keeps bytes of 0x80 or more from turning negative; bytes 0x10, 0x20,
                // 0x30, 0xFF become 0xFF102030.
                int r = buffer[pos++] & 0xff;
                int g = buffer[pos++] & 0xff;
                int b = buffer[pos++] & 0xff;
                int a = buffer[pos++] & 0xff;
                pix[y * setting.width + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pix, setting.width, setting.height, Bitmap.Config.ARGB_8888);
    }

    protected abstract void readPixcels(Buffer bb);

    /**
     * Loads a bundled model only when none is set; failures are logged at debug level and leave
     * the model null.
     */
    protected void testLoad() {
        if (this.model == null) {
            try {
                IModel model = ResourceManager.readModel("初音ミク");
                setModel(model);
                InstanceHolder.setModel(model, "初音ミク");
            } catch (Exception e) {
                Log.d("PMD", "load", e);
            }
        }
    }

    protected abstract void doOnDrawFrame(GL10 gl10);

    public ColorEffect getColorEffect() {
        return colorEffect;
    }

    public void setColorEffect(ColorEffect colorEffect) {
        this.colorEffect = colorEffect;
        requestRenderingStart();
    }

    public RenderState getRenderState() {
        return renderState;
    }

    /**
     * Unlike the other setters, this does not request a redraw.
     */
    public void setRenderState(RenderState renderState) {
        this.renderState = renderState;
    }

    /**
     * All redraw requests in this class go through the state controller.
     */
    public void requestRenderingStart() {
        stateController.requestRenderingStart();
    }

    public void requestRenderingStop() {
        stateController.requestRenderingStop();
    }

    public void onDestroy() {
        stateController.halt();
    }

    public void notifyUpdateSetting() {
        requestRenderingStart();
    }

    /**
     * Resuming and setting updates simply ask for a redraw.
     */
    public void onResume() {
        requestRenderingStart();
    }
}

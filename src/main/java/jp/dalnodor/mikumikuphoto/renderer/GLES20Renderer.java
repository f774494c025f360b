/*
 * Renders a loaded PMD or PMX model with OpenGL ES 2.0, and can add soft or hard ground shadows
 * and full-screen blur or colour effects. onSurfaceCreated sets GL state and builds every shader
 * program, and onSurfaceChanged sizes three offscreen framebuffers that the shadow and post-effect
 * passes share. Each doOnDrawFrame may render two horizontally offset shadow images into buffers 0
 * and 1 and merge them into buffer 2. It then draws the scene, either to the screen or into buffer
 * 0, and post-processes buffer 0 through buffers 1 and 2. All shader wrappers share one
 * MatrixHolder, so the setup*Matrix methods must run before any draw that depends on the matrices.
 */
package jp.dalnodor.mikumikuphoto.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;

import java.io.IOException;
import java.nio.Buffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.dalnodor.mikumikuphoto.bo.GLES20BufferObject;
import jp.dalnodor.mikumikuphoto.framebuffer.AndroidFrameBufferManager;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.shader.ColorShader;
import jp.dalnodor.mikumikuphoto.shader.DefaultShader;
import jp.dalnodor.mikumikuphoto.shader.DrawShadowTextureShader;
import jp.dalnodor.mikumikuphoto.shader.GLES20ShaderManager;
import jp.dalnodor.mikumikuphoto.shader.GaussianFilterShader;
import jp.dalnodor.mikumikuphoto.shader.SimpleShadowShader;
import jp.dalnodor.mikumikuphoto.shader.SmoothShadowTextureShader;
import jp.dalnodor.mikumikuphoto.shader.StoreDepthShader;
import jp.dalnodor.mikumikuphoto.shader.StretchEdgeShader;
import jp.dalnodor.mikumikuphoto.shader.ToonShader;
import jp.dalnodor.mikumikuphoto.texture.GLES20TextureManager;
import jp.dalnodor.mikumikuphoto.util.MatrixUtil;
import jp.dalnodor.mikumikuphoto.util.ProgressRunnable;
import jp.dalnodor.mikumikuphoto.version.IVersionDependence;
import jp.dalnodor.mikumikuphoto.version.VersionDependenceController;

import mmd.bo.AbstractBufferObject;
import mmd.renderer.IModelRenderer;
import mmd.struct.IModel;
import mmd.struct.IModelMaterial;
import mmd.struct.pmd.PMD;
import mmd.struct.pmd.PMDMaterial;
import mmd.struct.pmx.PMX;
import mmd.struct.pmx.PMXMaterial;
import mmd.texture.AbstractGLTextureManager;

/**
 * Supplies the GLES 2.0 parts of the base renderer: buffer objects, the texture manager,
 * per-format model renderers and the frame drawing sequence.
 */
public class GLES20Renderer extends AbstractGLESRenderer implements IVersionDependence {
    private DefaultShader defaultShader;
    private ToonShader toonShader;
    /**
     * Keyed by Gaussian sampling count; only the keys 1, 2, 4, 6 and 8 are filled, and
     * blurGaussian skips its pass for any other count.
     */
    private Map<Integer, GaussianFilterShader> gaussianFilterMap;
    private StretchEdgeShader edgeShader;
    private SimpleShadowShader shadowShader;

    private StoreDepthShader storeDepthShader;

    private DrawShadowTextureShader shadowTextureShader;
    private SmoothShadowTextureShader smoothShadowTextureShader;

    /**
     * Holds entries only for MONO and SEPIA, so ColorEffect.NONE never finds a shader here.
     */
    private Map<ColorEffect, ColorShader> colorShaderMap;

    /**
     * Scratch matrices reused each frame by setupNormalMatrix: the inverse, and its transpose.
     */
    private float[] inverseTempMatrix = new float[16];
    private float[] normalTempMatrix = new float[16];
    /**
     * Passed to every shader wrapper in initShader, so the matrices written here are the ones
     * those shaders receive on the next draw.
     */
    private MatrixHolder matrixHolder = new MatrixHolder();
    /**
     * Owns the three offscreen buffers, indexes 0 to 2. The soft-shadow passes and the post
     * effects both write into them, which is why doOnDrawFrame finishes the shadows before it
     * renders the scene into buffer 0.
     */
    private AndroidFrameBufferManager frameBufferManager = new AndroidFrameBufferManager();
    private GLES20ShaderManager shaderManager = new GLES20ShaderManager();
    /**
     * The model shader for the current frame, either defaultShader or toonShader, assigned in
     * doOnDrawFrame and read by AbstractModelRenderer.drawModel and drawMaterial; it stays null
     * until a frame with a model has been drawn.
     */
    private DefaultShader shader;

    /**
     * Buffers 0 and 1 hold the two offset shadow images and buffer 2 holds their merged result;
     * the post effects later reuse buffers 0 to 2 within the same frame.
     */
    private static final int FRAME_BUFFER_SHADOW_INDEX1 = 0;
    private static final int FRAME_BUFFER_SHADOW_INDEX2 = 1;
    private static final int FRAME_BUFFER_MULTI_SHADOW_INDEX = 2;

    /**
     * Lets initializeRunnable run only once across repeated surface creations; every later
     * onSurfaceCreated only calls reinitialize.
     */
    private boolean isInitialized;

    public GLES20Renderer(Context context, MikuPhotoSetting setting, ProgressRunnable initializeRunnable) {
        super(context, setting, initializeRunnable);
    }


    /**
     * Runs on each new GL context: it sets default state, rebuilds all programs, because ids from
     * an earlier context do not carry over to a new one, and then restores buffers and textures if
     * the base class asked for it.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);

        // Transparent black is the default clear colour; drawShadowsToFrameBuffer changes it
        // temporarily and sets this value back.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        // cull face
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        // drawModelEdge in both model renderers switches to back-face culling and returns to
        // GL_FRONT afterwards, so GL_FRONT is the resting state.
        GLES20.glCullFace(GLES20.GL_FRONT);

        // depth test
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending; postEffects switches to ONE/ZERO for its copies and then
        // restores this function.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        initShader();

        // On the first call initializeOnce sets isInitialized, so the check below also passes and
        // reinitialize runs at once; it does work only if the need* flags are set.
        initializeOnce();
        if (isInitialized) {
            reinitialize();
        }
    }

    private void initializeOnce() {
        if (isInitialized) {
            return;
        }
        if (null != initializeRunnable) {
            initializeRunnable.run();
        }
        isInitialized = true;
    }

    /**
     * Each rebuild runs only when the base class has set its flag, and the flag is cleared right
     * after, so a request is served once.
     */
    private void reinitialize() {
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
     * Clears the manager and then loads each program from vertex and fragment shader asset paths.
     * If an IOException is thrown, the assignments after that point are skipped and those fields
     * keep their earlier values, which are null on the first call.
     */
    private void initShader() {
        try {
            shaderManager.clear();

            // program ids
            int defaultShaderProgram = shaderManager.loadProgram("DefaultShader", "shader/blinnPhong.vs", "shader/blinnPhong.fs");
            int toonShaderProgram = shaderManager.loadProgram("ToonShader", "shader/toon.vs", "shader/toon.fs");
            int edgeShaderProgram = shaderManager.loadProgram("StretchEdge", "shader/stretch.vs", "shader/stretch.fs");
            int shadowShaderProgram = shaderManager.loadProgram("PlanarProjectedShadow", "shader/shadow/planarProjectedShadow.vs", "shader/shadow/planarProjectedShadow.fs");
            int storeDepthShaderProgram = shaderManager.loadProgram("storeDepth", "shader/shadow/storeDepth.vs", "shader/shadow/storeDepth.fs");
            int drawShadowShaderProgram = shaderManager.loadProgram("drawShadowTexture", "shader/shadow/drawShadowTexture.vs", "shader/shadow/drawShadowTexture.fs");
            int smoothShadowShaderProgram = shaderManager.loadProgram("smoothShadow", "shader/shadow/smoothShadow.vs", "shader/shadow/smoothShadow.fs");

            // set
            defaultShader = new DefaultShader(defaultShaderProgram, matrixHolder, setting);
            toonShader = new ToonShader(toonShaderProgram, matrixHolder, setting);
            edgeShader = new StretchEdgeShader(edgeShaderProgram, matrixHolder);
            shadowShader = new SimpleShadowShader(shadowShaderProgram, matrixHolder, setting);
            storeDepthShader = new StoreDepthShader(storeDepthShaderProgram, matrixHolder, setting);
            shadowTextureShader = new DrawShadowTextureShader(drawShadowShaderProgram, matrixHolder);
            smoothShadowTextureShader = new SmoothShadowTextureShader(smoothShadowShaderProgram, matrixHolder);

            // Sampling counts 1 and 2 each have their own vertex shader, while 4, 6 and 8 share
            // gaussianFilter.vs and differ only in the fragment shader.
            gaussianFilterMap = new HashMap<Integer, GaussianFilterShader>();
            // program ids
            int gaussian1Program = shaderManager.loadProgram("GaussGradShader", "shader/blur/gaussianFilter1.vs", "shader/blur/gaussianFilter1.fs");
            int gaussian2Program = shaderManager.loadProgram("GaussGradShader", "shader/blur/gaussianFilter2.vs", "shader/blur/gaussianFilter2.fs");
            int gaussian4Program = shaderManager.loadProgram("GaussGradShader", "shader/blur/gaussianFilter.vs", "shader/blur/gaussianFilter4.fs");
            int gaussian6Program = shaderManager.loadProgram("GaussGradShader", "shader/blur/gaussianFilter.vs", "shader/blur/gaussianFilter6.fs");
            int gaussian8Program = shaderManager.loadProgram("GaussGradShader", "shader/blur/gaussianFilter.vs", "shader/blur/gaussianFilter8.fs");

            // set
            gaussianFilterMap.put(1, new GaussianFilterShader(gaussian1Program, matrixHolder, setting));
            gaussianFilterMap.put(2, new GaussianFilterShader(gaussian2Program, matrixHolder, setting));
            gaussianFilterMap.put(4, new GaussianFilterShader(gaussian4Program, matrixHolder, setting));
            gaussianFilterMap.put(6, new GaussianFilterShader(gaussian6Program, matrixHolder, setting));
            gaussianFilterMap.put(8, new GaussianFilterShader(gaussian8Program, matrixHolder, setting));

            // Both colour effects share color.vs and differ only in the fragment shader.
            colorShaderMap = new HashMap<ColorEffect, ColorShader>();
            // program ids
            int monoShaderProgram = shaderManager.loadProgram("MonoShader", "shader/color/color.vs", "shader/color/mono.fs");
            int sepiaShaderProgram = shaderManager.loadProgram("SepiaShader", "shader/color/color.vs", "shader/color/sepia.fs");

            // set
            colorShaderMap.put(ColorEffect.MONO, new ColorShader(monoShaderProgram, matrixHolder));
            colorShaderMap.put(ColorEffect.SEPIA, new ColorShader(sepiaShaderProgram, matrixHolder));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        GLES20.glViewport(0, 0, width, height);
        // Recreates the three offscreen buffers at the new surface size, so shadow and post-effect
        // textures always match the viewport.
        frameBufferManager.initialize(3, width, height);
    }

    @Override
    protected void doOnDrawFrame(GL10 gl) {
        // This first clear leaves a blank screen even when no model is loaded and the method
        // returns early.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if (null == model) {
            return;
        }

        prepareDraw();

        // The shadow passes bind and unbind the offscreen buffers themselves and leave the screen
        // bound, so they must run before buffer 0 is chosen as the scene target below.
        if (isDrawSoftShadow()) {
            drawShadowsToFrameBuffer();
        }

        // With post effects on, the whole scene goes into buffer 0 rather than the screen, and
        // postEffects reads it from there.
        if (isUsePostEffect()) {
            frameBufferManager.bind();
            frameBufferManager.drawBuffers(0);
        }


        // Clears whichever target is now bound; when that is buffer 0, it still holds the previous
        // frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if (isDrawSoftShadow()) {
            // Composites the merged shadow from buffer 2 first, without writing depth, so the
            // model drawn afterwards appears over it.
            drawSmoothShadow();
        }

        // Rebuilds all matrices with the unshifted projection, replacing the offset ones the
        // shadow passes left in matrixHolder.
        setupMatrix();

        // Any basicShader value other than BLINN_PHONG selects the toon shader.
        shader = setting.basicShader == MikuPhotoSetting.BasicShader.BLINN_PHONG ? defaultShader : toonShader;

        bufferObject.enable();

        drawModel();

        if (setting.isDrawEdge) {
            drawEdge();
        }

        // The planar hard shadow is drawn after the model and edges, and drawShadow keeps depth
        // writes off while drawing it.
        if (setting.isDrawHardShadow()) {
            drawShadow();
        }

        bufferObject.disable();

        if (isUsePostEffect()) {
            postEffects();
        }
    }

    /**
     * The clear colour takes the shadow's RGB with zero alpha, so empty pixels are transparent but
     * already carry the shadow colour. The second image is shifted by softShadowGap toward the
     * light's x side. For example, with distanceProjectionX 0.2 and gap 0.05, a light at x = 3
     * gives 0.25, while x = -3 or x = 0 gives 0.15.
     */
    private void drawShadowsToFrameBuffer() {
        GLES20.glClearColor(setting.shadowColor[0], setting.shadowColor[1], setting.shadowColor[2], 0.0f);
        drawShadowToFrameBuffer(distanceProjectionX, distanceProjectionY, distanceProjectionZ, FRAME_BUFFER_SHADOW_INDEX1);
        float sign = 0.0f < setting.lightPosition[0] ? 1.0f : -1.0f;
        float shadow2DistanceXFromLight = distanceProjectionX + (setting.softShadowGap * sign);
        drawShadowToFrameBuffer(shadow2DistanceXFromLight, distanceProjectionY, distanceProjectionZ, FRAME_BUFFER_SHADOW_INDEX2);
        drawMultiShadowToFrameBuffer();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
    }

    /**
     * Renders one shadow image into buffer index at full opacity (alpha 1.0), with the projection
     * offset by disX and disY. The configured shadow alpha is applied later, when
     * drawMultiShadowToFrameBuffer merges the images.
     */
    private void drawShadowToFrameBuffer(float disX, float disY, float disZ, int index) {
        frameBufferManager.bind();
        frameBufferManager.drawBuffers(index);

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        setupProjectionMatrix(disX, disY, disZ);
        setupViewMatrix(setting.lookAtEye);
        setupModelMatrix();
        setupModelViewMatrix();
        setupNormalMatrix();
        setupModelViewProjectionMatrix();

        bufferObject.enable();
        modelRenderer.drawShadow(1.0f);
        bufferObject.disable();

        frameBufferManager.unbind();
        frameBufferManager.unbindTexture();
        frameBufferManager.resetDrawBuffers();
    }

    /**
     * Draws buffers 0 and 1 as two full-screen rectangles into buffer 2 with alpha blending at
     * shadowColor[3], so the two offset images layer into one wider shadow. Depth writes are off
     * so the rectangles leave depth untouched.
     */
    private void drawMultiShadowToFrameBuffer() {
        frameBufferManager.bind();
        frameBufferManager.drawBuffers(FRAME_BUFFER_MULTI_SHADOW_INDEX);

        // clear on framebuffer
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDepthMask(false);

        bufferObject.enable();

        shadowTextureShader.enableProgram();
        // setup parameter
        shadowTextureShader.setupParameter((GLES20BufferObject) bufferObject, setting.shadowColor[3]);

        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        frameBufferManager.bindTexture(FRAME_BUFFER_SHADOW_INDEX1);
        ((GLES20BufferObject) bufferObject).drawRectangle();
        frameBufferManager.bindTexture(FRAME_BUFFER_SHADOW_INDEX2);
        ((GLES20BufferObject) bufferObject).drawRectangle();
        bufferObject.disable();

        shadowTextureShader.disableProgram();

        GLES20.glDepthMask(true);
        frameBufferManager.unbind();
        frameBufferManager.unbindTexture();
        frameBufferManager.resetDrawBuffers();
    }

    /**
     * Reads buffer 2 through the smoothing shader, using the output size and
     * softShadowBlurDispersion, and draws it onto whatever target the caller bound: the screen, or
     * buffer 0 when post effects are on.
     */
    private void drawSmoothShadow() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDepthMask(false);

        bufferObject.enable();

        smoothShadowTextureShader.enableProgram();

        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        frameBufferManager.bindTexture(FRAME_BUFFER_MULTI_SHADOW_INDEX);
        smoothShadowTextureShader.setupParameter((GLES20BufferObject) bufferObject, setting.width, setting.height, 1.0f, setting.softShadowBlurDispersion);

        ((GLES20BufferObject) bufferObject).drawRectangle();

        bufferObject.disable();

        smoothShadowTextureShader.disableProgram();

        GLES20.glDepthMask(true);
        frameBufferManager.unbindTexture();
    }


    private void setupMatrix() {
        setupProjectionMatrix();
        setupViewMatrix(setting.lookAtEye);
        setupModelMatrix();
        setupModelViewMatrix();
        setupNormalMatrix();
        setupModelViewProjectionMatrix();
    }

    private void drawModel() {
        modelRenderer.drawModel();
    }

    private void drawEdge() {
        modelRenderer.drawModelEdge();
    }

    private void drawShadow() {
        modelRenderer.drawShadow(setting.shadowColor[3]);
    }

    /**
     * Android's rotateM post-multiplies, so model = Rx · Ry, and vertices are turned about Y first
     * and then about X.
     */
    private void setupModelMatrix() {
        Matrix.setIdentityM(matrixHolder.model, 0);
        Matrix.rotateM(matrixHolder.model, 0, angleX, 1, 0, 0);
        Matrix.rotateM(matrixHolder.model, 0, angleY, 0, 1, 0);
    }

    /**
     * Only the eye is a parameter; the centre and up vectors always come from setting.
     */
    private void setupViewMatrix(float[] lookAtEye) {
        Matrix.setIdentityM(matrixHolder.view, 0);
        Matrix.setLookAtM(
                matrixHolder.view, 0,
                lookAtEye[0], lookAtEye[1], lookAtEye[2],
                setting.lookAtCenter[0], setting.lookAtCenter[1], setting.lookAtCenter[2],
                setting.lookAtUp[0], setting.lookAtUp[1], setting.lookAtUp[2]
        );
    }

    private void setupProjectionMatrix() {
        setupProjectionMatrix(distanceProjectionX, distanceProjectionY, distanceProjectionZ);
    }

    /**
     * Shifts the frustum sideways by disX and vertically by disY. For example, disX 0.2 gives left
     * -1.2 and right 0.8. The scale afterwards multiplies incoming z by disZ before projection.
     */
    private void setupProjectionMatrix(float disX, float disY, float disZ) {
        Matrix.setIdentityM(matrixHolder.projection, 0);
        Matrix.frustumM(
                matrixHolder.projection, 0,
                -1.0f - disX, 1.0f - disX,
                -setting.ratio - disY, setting.ratio - disY,
                setting.nearClip, setting.farClip
        );
        Matrix.scaleM(matrixHolder.projection, 0, 1.0f, 1.0f, disZ);
    }

    /**
     * modelView = view · model, and the final -1 z scale mirrors model-space z.
     */
    private void setupModelViewMatrix() {
        Matrix.setIdentityM(matrixHolder.modelView, 0);
        Matrix.multiplyMM(matrixHolder.modelView, 0, matrixHolder.view, 0, matrixHolder.model, 0);
        Matrix.scaleM(matrixHolder.modelView, 0, 1.0f, 1.0f, 1.0f);
        Matrix.scaleM(matrixHolder.modelView, 0, 1.0f, 1.0f, -1.0f);
    }

    /**
     * Must run after both the projection and the model-view matrix are rebuilt, because it
     * multiplies the current contents of both.
     */
    private void setupModelViewProjectionMatrix() {
        Matrix.multiplyMM(matrixHolder.modelViewProjection, 0, matrixHolder.projection, 0, matrixHolder.modelView, 0);
    }

    /**
     * The normal matrix is the upper 3×3 of the transposed inverse model-view, so normals stay
     * perpendicular under the z mirror and any scaling.
     */
    private void setupNormalMatrix() {
        Matrix.setIdentityM(inverseTempMatrix, 0);
        Matrix.invertM(inverseTempMatrix, 0, matrixHolder.modelView, 0);
        Matrix.transposeM(normalTempMatrix, 0, inverseTempMatrix, 0);
        MatrixUtil.set4to3(matrixHolder.normal, normalTempMatrix);
    }

    /**
     * ONE/ZERO blending makes each full-screen pass replace the target's pixels instead of mixing
     * with them. With only a colour effect, it reads buffer 0. With a blur, the vertical pass ends
     * on screen, or in buffer 2 when a colour effect follows, which then reads index 2.
     */
    private void postEffects() {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);

        // have gaussian filter result in last of frame buffers
        boolean useGaussianFilter = isUseGaussianFilter();
        boolean useColorEffect = isUseColorEffect();
        int textureIndex = 0;
        if (useGaussianFilter) {
            blurEffect(!useColorEffect);
            textureIndex = 2;
        }
        if (useColorEffect) {
            colorEffect(textureIndex);
        }

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * The horizontal pass reads buffer 0 and writes buffer 1. The vertical pass reads buffer 1 and
     * writes to the screen when it is the last pass, or to buffer 2 otherwise, with the
     * framebuffer left bound for colorEffect to unbind.
     */
    private void blurEffect(boolean isHaveDrawLastPass) {
        // blur effect is used.
        frameBufferManager.drawBuffers(1);
        blurGaussian(0, GaussianFilterShader.Direction.HORIZONTAL);

        if (isHaveDrawLastPass) {
            frameBufferManager.unbind();
        } else {
            frameBufferManager.drawBuffers(2);
        }
        blurGaussian(1, GaussianFilterShader.Direction.VERTICAL);
        frameBufferManager.unbindTexture();
    }

    /**
     * A sampling count missing from gaussianFilterMap returns before the clear, so nothing is
     * drawn for that pass.
     */
    private void blurGaussian(int index, GaussianFilterShader.Direction direction) {
        GaussianFilterShader gaussianFilterShader = gaussianFilterMap.get(setting.getGaussianFilterSamplingCount());
        if (gaussianFilterShader == null) {
            return;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        frameBufferManager.bindTexture(index);

        gaussianFilterShader.enableProgram();
        // setup parameter
        gaussianFilterShader.setupParameter((GLES20BufferObject) bufferObject, direction);

        ((GLES20BufferObject) bufferObject).drawRectangle();
        gaussianFilterShader.disableProgram();

    }

    /**
     * Unbinds first so the result always goes to the screen, reading from buffer 0 or buffer 2 as
     * postEffects decided.
     */
    private void colorEffect(int textureIndex) {
        ColorShader colorShader = colorShaderMap.get(colorEffect);
        if (colorShader == null) {
            return;
        }

        frameBufferManager.unbind();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // use frame buffer
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        frameBufferManager.bindTexture(textureIndex);

        colorShader.enableProgram();
        // setup parameter
        colorShader.setupParameter((GLES20BufferObject) bufferObject);

        ((GLES20BufferObject) bufferObject).drawRectangle();
        colorShader.disableProgram();
    }

    @Override
    protected AbstractBufferObject createBufferObject(IModel model) {
        return VersionDependenceController.createGLES20BufferObject(model, bufferInfo);
    }

    @Override
    protected AbstractGLTextureManager<Bitmap> createTextureManager(String basePath) {
        return new GLES20TextureManager(basePath);
    }

    @Override
    protected void readPixcels(Buffer buffer) {
        // Reads setting.width × setting.height RGBA bytes starting at the lower-left corner of the
        // bound framebuffer, so the buffer needs 4 bytes per pixel; for example, 640 × 480 needs
        // 1,228,800 bytes.
        GLES20.glReadPixels(0, 0, setting.width, setting.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
    }

    /**
     * Without usable framebuffers the scene is drawn straight to the screen and every post effect
     * is skipped.
     */
    private boolean isUsePostEffect() {
        return frameBufferManager.isAvailable() && (isUseGaussianFilter() || isUseColorEffect());
    }

    private boolean isUseGaussianFilter() {
        return setting.isUseGaussianFilter;
    }

    private boolean isUseColorEffect() {
        return ColorEffect.NONE != colorEffect;
    }

    /**
     * Soft shadows likewise need framebuffers; otherwise only the hard shadow, if enabled, is
     * drawn.
     */
    private boolean isDrawSoftShadow() {
        return frameBufferManager.isAvailable() && setting.isDrawSoftShadow();
    }

    @Override
    protected IModelRenderer createPMDModelRenderer(PMD pmd) {
        return new PMDRenderer(pmd);
    }

    @Override
    protected IModelRenderer createPMXModelRenderer(PMX pmx) {
        return new PMXRenderer(pmx);
    }

    /**
     * Works on the outer renderer's bufferObject, shaders and setting; subclasses add only the
     * format-specific edge drawing.
     */
    private abstract class AbstractModelRenderer<Model extends IModel> implements IModelRenderer {
        protected Model model;

        public AbstractModelRenderer(Model model) {
            this.model = model;
        }

        /**
         * Writes depth with storeDepthShader, drawing only materials whose self-shadow flag is
         * set.
         */
        @Override
        public void drawShadowMap() {
            storeDepthShader.enableProgram();

            // setup param
            storeDepthShader.setupParameter(bufferObject);

            IModelMaterial[] materials = model.getModelMaterialArray();
            for (IModelMaterial material : materials) {
                // skip materials without self shadow
                if (!material.isDrawSelfShadow()) continue;
                bufferObject.draw(material);
            }

            storeDepthShader.disableProgram();
        }

        /**
         * Uses the outer shader field, so doOnDrawFrame must assign it before this runs.
         * Double-sided materials turn culling off and the others turn it back on, and the state
         * set by the last material remains after the loop.
         */
        @Override
        public void drawModel() {
            shader.enableProgram();
            // set all param
            shader.setupParameter(bufferObject);
            shader.setupTextureIndex();

            GLES20.glEnable(GLES20.GL_BLEND);

            for (IModelMaterial material : model.getModelMaterialArray()) {
                // skip materials that are not drawn
                if (!material.isDraw()) continue;

                if (material.isDrawBoth()) {
                    GLES20.glDisable(GLES20.GL_CULL_FACE);
                } else {
                    GLES20.glEnable(GLES20.GL_CULL_FACE);
                }

                drawMaterial(material);
            }
            shader.disableProgram();
        }

        /**
         * Texture units 0, 1 and 2 take the base, sphere and toon textures, and each unit is bound
         * only when the material has that texture.
         */
        protected void drawMaterial(IModelMaterial material) {
            // set the current material
            shader.setupMaterialParameter(material);

            // texture
            GLES20.glEnable(GLES20.GL_TEXTURE_2D);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            if (material.hasTexture()) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, material.getTextureInfo().id);
            }

            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            if (material.hasSphereTexture()) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, material.getSphereTextureInfo().id);
            }

            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            if (material.hasToonTexture()) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, material.getToonTextureInfo().id);
            }

            bufferObject.draw(material);
            GLES20.glDisable(GLES20.GL_TEXTURE_2D);
        }

        /**
         * With the stencil cleared to 0, NOTEQUAL 1 passes only where the stencil is still 0, and
         * REPLACE sets it to 1. When two shadow triangles overlap a pixel, the second one fails,
         * so the pixel is blended once at the given alpha and never darkens twice.
         */
        @Override
        public void drawShadow(float alpha) {
            // stencil test
            GLES20.glDisable(GLES20.GL_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glDepthMask(false);
            GLES20.glEnable(GLES20.GL_STENCIL_TEST);

            GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT);
            GLES20.glStencilFunc(GLES20.GL_NOTEQUAL, 1, 1);
            GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_REPLACE);

            shadowShader.enableProgram();

            shadowShader.setupParameter(bufferObject, alpha);

            IModelMaterial[] materials = model.getModelMaterialArray();
            for (IModelMaterial material : materials) {
                if (!material.isDrawGroundShadow()) continue;
                bufferObject.draw(material);
            }

            shadowShader.disableProgram();

            GLES20.glDisable(GLES20.GL_STENCIL_TEST);
            GLES20.glDepthMask(true);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glEnable(GLES20.GL_ALPHA);
        }
    }

    /**
     * Draws PMD edges with one width for every material, 0.4 × edgeWidthCoefficient (a coefficient
     * of 2.5 gives 1.0), in a fixed grey.
     */
    private class PMDRenderer extends AbstractModelRenderer<PMD> {
        public PMDRenderer(PMD model) {
            super(model);
        }

        @Override
        public void drawModelEdge() {
            // A coefficient of exactly zero skips the whole edge pass, including the shader
            // switch.
            if (setting.edgeWidthCoefficient == 0) {
                return;
            }
            edgeShader.enableProgram();

            edgeShader.setupParameter(bufferObject);

            // draw edge
            edgeShader.setupEdgeParameter(0.4f * setting.edgeWidthCoefficient, new float[]{0.3f, 0.3f, 0.3f, 1.0f});

            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glCullFace(GLES20.GL_BACK);

            for (PMDMaterial material : model.materialArray) {
                // Materials with diffuse alpha above 1.0, or with edgeFlag 0, get no edge.
                if (1.0f < material.diffuse[3]) continue;
                if (material.edgeFlag == 0) continue;

                bufferObject.draw(material);
            }

            // Restores the GL_FRONT culling set in onSurfaceCreated.
            GLES20.glCullFace(GLES20.GL_FRONT);
            edgeShader.disableProgram();
        }
    }


    /**
     * Draws PMX edges using each material's own size and colour, scaled by edgeWidthCoefficient;
     * for example, edgeSize 0.5 with a coefficient of 2 gives 1.0.
     */
    private class PMXRenderer extends AbstractModelRenderer<PMX> {
        public PMXRenderer(PMX model) {
            super(model);
        }

        @Override
        public void drawModelEdge() {
            if (setting.edgeWidthCoefficient == 0) {
                return;
            }
            edgeShader.enableProgram();

            edgeShader.setupParameter(bufferObject);

            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glCullFace(GLES20.GL_BACK);

            for (PMXMaterial material : model.materialArray) {
                if (1.0f < material.diffuse[3]) continue;
                if (!material.isDrawEdge) continue;

                // prepare edge parameter for material
                edgeShader.setupEdgeParameter(material.edgeSize * setting.edgeWidthCoefficient, material.edgeColor);
                bufferObject.draw(material);
            }

            // Restores the GL_FRONT culling that the rest of the frame expects.
            GLES20.glCullFace(GLES20.GL_FRONT);
            edgeShader.disableProgram();
        }
    }

    /**
     * Satisfies IVersionDependence by reporting the lowest API level this renderer accepts.
     */
    @Override
    public int getMinSupportVersion() {
        return Build.VERSION_CODES.FROYO;
    }
}

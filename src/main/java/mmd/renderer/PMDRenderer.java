/*
 * Sets up fixed-function OpenGL state and named shader programs, then draws a loaded PMD model
 * each frame in three passes: toon-shaded materials, an outline pass, and a planar projected
 * shadow. The model, buffer object, texture manager and buffer info are inherited fields that
 * these methods read. Call order is constructor, initialize, reshape, then draw once per frame,
 * with dispose at the end. createTextureManager sets the default texture that drawMaterial binds
 * for untextured materials.
 */
package mmd.renderer;

import static javax.media.opengl.GL2.*;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

import mmd.bo.AbstractBufferObject;
import mmd.bo.BufferObject;
import mmd.framebuffer.AbstractFrameBufferManager;
import mmd.framebuffer.FrameBufferManager;
import mmd.framebuffer.injector.ShadowMapFrameBufferTexParameterInjector;
import mmd.shader.ShaderManager;
import mmd.struct.IModel;
import mmd.struct.pmd.PMD;
import mmd.struct.pmd.PMDMaterial;
import mmd.struct.pmx.PMX;
import mmd.texture.AbstractGLTextureManager;
import mmd.texture.GL2TextureManager;
import mmd.type.TextureInfo;

/**
 * Renders a PMD model.
 */
public class PMDRenderer extends AbstractRenderer {
    /**
     * When false, drawMaterials and drawMaterialsEdge use program 0, the fixed-function pipeline.
     * drawShadow always uses its own shader. resetTestShader and requestLoadTestShader toggle this
     * flag.
     */
    private boolean useShader = true;
    private GL2 gl;
    private RenderSetting setting;
    private ShaderManager shaderManager;
    private FrameBufferManager frameBufferManager;
    private GLU glu;
    /**
     * Set only in createTextureManager, and stays null if loading toon texture 0 fails.
     * drawMaterial binds it to unit 0 for every material without a texture.
     */
    private TextureInfo defaultToonTexture;

    public PMDRenderer(GL2 gl, RenderSetting setting) {
        this.gl = gl;
        this.setting = setting;
        shaderManager = new ShaderManager(gl);
        // Holds a depth-texture attachment. It is only sized, to two buffers, in reshape, so
        // reshape must run before anything uses it.
        frameBufferManager = new FrameBufferManager(gl, new ShadowMapFrameBufferTexParameterInjector(gl), AbstractFrameBufferManager.Attachment.DEPTH_TEXTURE);
        glu = new GLU();
    }

    /**
     * Initializes the GL state.
     */
    public void initialize() {
        // Shaders are loaded first so that every later getProgram lookup by name finds its
        // program. A failed load only prints the stack trace and initialization continues.
        initShader();
        // background color
        gl.glClearColor(setting.pmdBackground[0], setting.pmdBackground[1], setting.pmdBackground[2], setting.pmdBackground[3]);
        // depth test
        gl.glEnable(GL_DEPTH_TEST);
        // generate texture for all (gl)
        gl.glTexGeni(GL_S, GL_TEXTURE_GEN_MODE, GL_SPHERE_MAP);
        gl.glTexGeni(GL_T, GL_TEXTURE_GEN_MODE, GL_SPHERE_MAP);
        // texture enviroment
        gl.glEnable(GL_TEXTURE_2D);
        // GL_MODULATE multiplies the texture colour by the lit material colour instead of
        // replacing it.
        gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
        // antialiase
        gl.glEnable(GL_LINE_SMOOTH);
        gl.glEnable(GL_POLYGON_SMOOTH);
        gl.glHint(GL_LINE_SMOOTH_HINT, GL_NICEST);
        gl.glHint(GL_POLYGON_SMOOTH_HINT, GL_NICEST);
        // cull face
        gl.glEnable(GL_CULL_FACE);
        // Front faces are culled instead of back faces because doDraw mirrors z with glScalef(1,
        // 1, -1), which reverses the triangle winding that GL sees.
        gl.glCullFace(GL_FRONT);
        // alpha blend
        gl.glEnable(GL_BLEND);
        gl.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL_ALPHA_TEST);
        // Fragments with alpha below 0.05 are discarded outright. For example, alpha 0.03 leaves
        // no pixel at all rather than a faint one.
        gl.glAlphaFunc(GL_GEQUAL, 0.05f);
        // light
        initLight(gl);
    }

    /**
     * Loads the GL shader programs.
     */
    private void initShader() {
        try {
            shaderManager.loadProgram("TestShader", "shader/test.vs", "shader/test.fs");
            shaderManager.loadProgram("DefaultShader", "shader/default.vs", "shader/default.fs");
            shaderManager.loadProgram("ToonShader", "shader/toon.vs", "shader/toon.fs");
            shaderManager.loadProgram("CannyMethodShader", "shader/edge.vs", "shader/cannyMethod.fs");
            shaderManager.loadProgram("GaussGradShader", "shader/edge.vs", "shader/gaussGrad.fs");
            shaderManager.loadProgram("DepthMap", "shader/depthMap.vs", "shader/depthMap.fs");
            shaderManager.loadProgram("DepthEdgeExtract", "shader/depthEdgeExtract.vs", "shader/depthEdgeExtract.fs");
            shaderManager.loadProgram("StretchEdge", "shader/stretch.vs", "shader/stretch.fs");
            shaderManager.loadProgram("PlanarProjectedShadow", "shader/planarProjectedShadow.vs", "shader/planarProjectedShadow.fs");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up lighting.
     * @param gl
     */
    private void initLight(GL2 gl) {
        // doDraw also calls this every frame. GL_POSITION is transformed by the modelview matrix
        // current at call time, and a w of 1 makes light 0 a positional light rather than a
        // directional one.
        gl.glEnable(GL_LIGHTING);
        gl.glEnable(GL_LIGHT0);
        gl.glLightfv(GL_LIGHT0, GL_POSITION, new float[] {
                setting.lightPosition[0], setting.lightPosition[1],
                setting.lightPosition[2], setting.lightPosition[3] }, 0);
        gl.glLightfv(GL_LIGHT0, GL_DIFFUSE, setting.lightDiffuse, 0);
        gl.glLightfv(GL_LIGHT0, GL_AMBIENT, setting.lightAmbient, 0);
        gl.glLightfv(GL_LIGHT0, GL_SPECULAR, setting.lightSpecular, 0);
    }

    /**
     * Handles a change of the view size.
     */
    public void reshape(int x, int y, int width, int height) {
        // setSize must run first because glFrustum below reads the updated ratio. A 800x600 view
        // gives ratio 0.75, so the vertical extent runs from -0.75 to 0.75.
        setting.setSize(width, height);
        gl.glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glFrustum(-1.0, 1.0, -setting.ratio, setting.ratio, setting.nearClip, setting.farClip);
        gl.glMatrixMode(GL_MODELVIEW);
        gl.glLoadIdentity();
        // The framebuffers are reallocated at the new size on every reshape.
        frameBufferManager.initialize(2, width, height);
    }

    /**
     * Draws the model.
     * @param param
     */
    public void draw(AffineParameter param) {
        // Without a loaded model nothing is drawn and shaders are not reloaded.
        if (this.model == null) return;
        try {
            // A failed reload is only printed, and drawing goes on with the programs already
            // loaded.
            shaderManager.reloadNecessary();
        } catch (IOException e) {
            e.printStackTrace();
        }
        doDraw(param);
        // JOGL 2.2 の GLJPanel は描画後に四角形で上下反転して写すので、前面の除去を残さない
        gl.glDisable(GL_CULL_FACE);
        gl.glFlush();
    }

    private void doDraw(AffineParameter param) {
        prepareDraw();
        // Pairs with the glPopMatrix at the end of doDraw.
        gl.glPushMatrix();
        // projection
        gl.glMatrixMode(GL_PROJECTION);
        gl.glLoadIdentity();
        // light
        initLight(gl);
        // Shifting both bounds by distanceProjectionX/Y pans the image without moving the camera.
        // For example, distanceProjectionX 0.5 gives left -1.5 and right 0.5.
        gl.glFrustum(
                -1.0f - param.distanceProjectionX,
                1.0f - param.distanceProjectionX,
                -setting.ratio - param.distanceProjectionY,
                setting.ratio - param.distanceProjectionY,
                setting.nearClip,
                setting.farClip);
        // Applied to the projection matrix, this scales depth by distanceProjectionZ.
        gl.glScalef(1, 1, param.distanceProjectionZ);
        gl.glClear(GL_COLOR_BUFFER_BIT | GL_ACCUM_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        gl.glClearColor(setting.pmdBackground[0], setting.pmdBackground[1],
                setting.pmdBackground[2], setting.pmdBackground[3]);
        gl.glMatrixMode(GL_MODELVIEW);
        gl.glLoadIdentity();
        glu.gluLookAt(setting.lookAtEye[0], setting.lookAtEye[1], setting.lookAtEye[2],
                setting.lookAtCenter[0], setting.lookAtCenter[1], setting.lookAtCenter[2],
                setting.lookAtUp[0], setting.lookAtUp[1], setting.lookAtUp[2]);

        // Vertices get these transforms in reverse call order: the z mirror first, then rotation
        // about Y, then about X, then the translation, and last the lookAt view.
        gl.glTranslatef(param.distanceX, param.distanceY, 1.0f);
        gl.glRotatef(param.angleX, 1, 0, 0);
        gl.glRotatef(param.angleY, 0, 1, 0);
        gl.glScalef(1, 1, 1);
        gl.glScalef(1, 1, -1);
        // The buffers are bound once and shared by all three passes. unbindBuffer releases them
        // after the shadow pass.
        bindBuffer();
        drawMaterials();
        drawMaterialsEdge();
        drawShadow();
        unbindBuffer();
        gl.glPopMatrix();
    }

    /**
     * Draws the model materials.
     */
    private void drawMaterials() {
        if (useShader) {
            gl.glUseProgram(shaderManager.getProgram("ToonShader"));
        } else {
            gl.glUseProgram(0);
        }
        PMDMaterial[] materialArray = ((PMD) model).materialArray;
        for (PMDMaterial material : materialArray) {
            // Materials with diffuse alpha above 1 are skipped here and in the edge pass, but
            // drawShadow still draws them.
            if (material.diffuse[3] > 1.0f) {
                // materials with alpha above 1 are not drawn
            } else {
                // translucent material
                if (material.diffuse[3] < 1.0f || material.texuture != null && material.texuture.hasAlpha) {
                    // keep back faces visible
                    gl.glDisable(GL_CULL_FACE);
                    // blend translucent pixels
                    gl.glEnable(GL_BLEND);
                    drawMaterial(material);
                }
                else {
                    // opaque material
                    gl.glEnable(GL_CULL_FACE);
                    // Opaque materials write without blending and rely on the front-face cull mode
                    // set in initialize.
                    gl.glDisable(GL_BLEND);
                    drawMaterial(material);
                }
            }
        }
    }

    private void drawMaterial(PMDMaterial material) {
        gl.glMaterialfv(GL_FRONT_AND_BACK, GL_DIFFUSE, material.diffuse, 0);
        gl.glMaterialfv(GL_FRONT_AND_BACK, GL_AMBIENT, material.ambient, 0);
        gl.glMaterialfv(GL_FRONT_AND_BACK, GL_SPECULAR, material.specular, 0);
        // GL accepts shininess only in 0..128, so a specularity of 200 is clamped to 128.
        gl.glMaterialf(GL_FRONT_AND_BACK, GL_SHININESS, Math.min(128, material.specularity));

        int program = shaderManager.getProgram("ToonShader");
        // Samplers map to texture units 0 for the colour texture, 1 for the toon ramp and 2 for
        // the sphere map. These uniforms are set on the ToonShader program even when another
        // program is current.
        gl.glUniform1i(gl.glGetUniformLocation(program, "texture"), 0);
        gl.glUniform1i(gl.glGetUniformLocation(program, "toonTexture"), 1);
        gl.glUniform1i(gl.glGetUniformLocation(program, "sphereTexture"), 2);
        gl.glUniform1i(gl.glGetUniformLocation(program, "isDrawToonTexture"), 1);

        // textures
        gl.glEnable(GL_TEXTURE_2D);
        gl.glActiveTexture(GL_TEXTURE0);
        if (material.texuture != null) {
            gl.glBindTexture(GL_TEXTURE_2D, material.texuture.id);
        } else {
            gl.glBindTexture(GL_TEXTURE_2D, defaultToonTexture.id);
        }
        gl.glActiveTexture(GL_TEXTURE1);
        // toonTexture must be non-null for every material.
        gl.glBindTexture(GL_TEXTURE_2D, material.toonTexture.id);

        bufferObject.draw(material);
        gl.glDisable(GL_TEXTURE_2D);
    }

    /**
     * Draws the model outline.
     */
    private void drawMaterialsEdge() {
        if (useShader) {
            int program = shaderManager.getProgram("StretchEdge");
            gl.glUseProgram(program);
            // edgeWidth is passed to the StretchEdge shader, which draws the outline geometry.
            gl.glUniform1f(gl.glGetUniformLocation(program, "edgeWidth"), setting.edgeWidth);
        } else {
            gl.glUseProgram(0);
        }
        // outline
        gl.glEnable(GL_CULL_FACE);
        gl.glEnable(GL_BLEND);
        // Culling back faces keeps exactly the faces the material pass culled, so the outline
        // shows behind the model's silhouette. Only materials with a non-zero edgeFlag are drawn.
        gl.glCullFace(GL_BACK);
        PMDMaterial[] materialArray = ((PMD) model).materialArray;
        for (PMDMaterial material : materialArray) {
            if (1.0f < material.diffuse[3])
                continue;
            if (material.edgeFlag != 0) {
                bufferObject.draw(material);
            }
        }
        // Restores front-face culling, which the opaque branch of drawMaterials depends on in the
        // next frame.
        gl.glCullFace(GL_FRONT);
    }

    /**
     * Draws the planar projected shadow.
     */
    public void drawShadow() {
        gl.glPushMatrix();
        int program = shaderManager.getProgram("PlanarProjectedShadow");
        gl.glUseProgram(program);
        gl.glUniform4f(gl.glGetUniformLocation(program, "shadowColor"),
                setting.shadowColor[0], setting.shadowColor[1], setting.shadowColor[2], setting.shadowColor[3]);

        // Alpha test is turned off so the shadow colour's alpha reaches blending. Depth writes are
        // turned off so the flattened geometry does not hide anything drawn later. Both settings
        // are restored below.
        gl.glDisable(GL_ALPHA_TEST);
        gl.glEnable(GL_BLEND);
        gl.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        gl.glDepthMask(false);

        // Multiplies onto the current model transform, so the shadow follows the model's
        // translation, rotation and z mirror before being flattened onto the plane.
        gl.glMultMatrixf(setting.getPlanarProjectedShadowMatrix(), 0);
        for (PMDMaterial material : ((PMD) model).materialArray) {
            bufferObject.draw(material);
        }
        gl.glDepthMask(true);
        gl.glDisable(GL_BLEND);
        gl.glEnable(GL_ALPHA_TEST);

        gl.glPopMatrix();
    }

    public void resetTestShader() {
        useShader = false;
    }

    public void requestLoadTestShader() {
        useShader = true;
    }

    public void dispose() {
        // The framebuffers exist from reshape on, but textures and buffers exist only once a model
        // is loaded.
        frameBufferManager.delete();
        // モデルを読む前はテクスチャもバッファも無い
        if (model == null) return;
        textureManager.clear();
        bufferObject.delete();
    }

    @Override
    protected AbstractBufferObject createBufferObject(IModel model) {
        // The model must be a PMD, otherwise the cast throws ClassCastException.
        return new BufferObject((PMD) model, gl, bufferInfo);
    }

    @Override
    protected AbstractGLTextureManager<BufferedImage> createTextureManager(String textureDirPath) {
        // The toon directory comes from the setting and is resolved relative to the working
        // directory.
        GL2TextureManager manager = new GL2TextureManager(gl, textureDirPath, setting.toonTextureDir);
        try {
            // テクスチャの無い材質に貼る白(toon0.bmp)
            defaultToonTexture = manager.loadToonTexture(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return manager;
    }

    /**
     * 材質の描画はこのクラスが行うので使わない
     */
    @Override
    protected IModelRenderer createPMDModelRenderer(PMD pmd) {
        // Returning null means no per-model renderer is created, because drawMaterials draws the
        // materials itself.
        return null;
    }

    @Override
    protected IModelRenderer createPMXModelRenderer(PMX pmx) {
        return null;
    }

    /**
     * Binds vertex, normal and UV data after enable. unbindBuffer undoes this in reverse,
     * unbinding before disabling.
     */
    protected void bindBuffer() {
        bufferObject.enable();
        bufferObject.bindVertex();
        bufferObject.bindNormal();
        bufferObject.bindUV();
    }

    protected void unbindBuffer() {
        bufferObject.unbind();
        bufferObject.disable();
    }
}

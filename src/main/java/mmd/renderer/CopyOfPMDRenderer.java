/*
 * Renders a PMD model with GL2 in four passes, using a FrameBufferManager with three colour
 * targets and shader programs loaded by name in the constructor. Pass 1 draws the model, with
 * ToonShader when useShader is set, into target 0; pass 2 runs GaussGradShader over target 0 into
 * target 1; pass 3 runs CannyMethodShader over target 1 into target 2; pass 4 combines targets 0
 * and 2 with the "marge" program onto the default framebuffer. Passes 2 to 4 each draw one
 * full-screen square. Callers must call initialize once, then reshape so that the targets exist at
 * the viewport size, before draw. pmd, motionPlayer, textureManager, bufferInfo and
 * defaultToonTexture are inherited from AbstractRenderer.
 */
package mmd.renderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

import mmd.bo.AbstractBufferObject;
import mmd.bo.BufferObject;
import mmd.framebuffer.FrameBufferManager;
import mmd.shader.ShaderManager;
import mmd.struct.pmd.PMD;
import mmd.struct.pmd.PMDMaterial;
import mmd.texture.AbstractGLTextureManager;
import mmd.texture.GL2TextureManager;
import mmd.util.RenderUtil;

/**
 * GL2を使用する場合にはこちらを使用する。
 */
public class CopyOfPMDRenderer extends AbstractRenderer {
    
    /**
     * Read only in drawPass1: true binds ToonShader for the model pass, false leaves the
     * fixed-function pipeline. It is switched by resetTestShader and requestLoadTestShader.
     */
    private boolean useShader = true;
    
    /**
     * OpenGLオブジェクト
     */
    private GL2 gl;
    
    /**
     * GLUオブジェクト
     */
    private GLU glu;
    
    /**
     * 描画設定オブジェクト
     */
    private RenderSetting setting;
    
    /**
     * シェーダマネージャ
     */
    private ShaderManager shaderManager;
    
    /**
     * フレーム・バッファ・オブジェクトのマネージャ
     */
    private FrameBufferManager frameBufferManager;
    
    /**
     * コンストラクタ。
     * 
     * @param gl {@link GL2}オブジェクト
     * @param setting {@link RenderSetting}オブジェクト
     */
    public CopyOfPMDRenderer(GL2 gl, RenderSetting setting) {
        this.gl = gl;
        this.glu = new GLU();
        this.setting = setting;
        this.shaderManager = new ShaderManager(gl);
        this.frameBufferManager = new FrameBufferManager(gl);
        
        // プログラムのロード
        try {
            // Programs are later looked up by these names. An IOException stops the remaining
            // loads at that point and is only printed, so the constructor still completes.
            this.shaderManager.loadProgram("TestShader", "shader/test.vs", "shader/test.fs");
            this.shaderManager.loadProgram("ToonShader", "shader/cartoon.vs", "shader/cartoon.fs");
            this.shaderManager.loadProgram("CannyMethodShader", "shader/edge.vs", "shader/cannyMethod.fs");
            this.shaderManager.loadProgram("GaussGradShader", "shader/edge.vs", "shader/gaussGrad.fs");
            this.shaderManager.loadProgram("marge", "shader/marge.vs", "shader/marge.fs");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void initialize() {
        // pmdBackground holds RGBA components in indices 0 to 3.
        this.gl.glClearColor(this.setting.pmdBackground[0], this.setting.pmdBackground[1],
                this.setting.pmdBackground[2], this.setting.pmdBackground[3]);
        this.gl.glEnable(GL.GL_DEPTH_TEST); // デプステスト有効
        this.gl.glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_SPHERE_MAP);
        this.gl.glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_SPHERE_MAP);
        this.gl.glEnable(GL2.GL_TEXTURE_2D); // テクスチャ有効
        // MODULATE multiplies the texture colour by the lit material colour.
        this.gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
        this.gl.glEnable(GL.GL_CULL_FACE); // カリング有効
        // Front faces, not back faces, are culled: the Z flip in drawPass1 mirrors the model,
        // which reverses triangle winding, so GL_FRONT removes what were back faces before the
        // flip.
        this.gl.glCullFace(GL.GL_FRONT);
        this.gl.glEnable(GL.GL_BLEND); // ブレンド有効
        this.gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA); // αブレンド有効
        this.gl.glEnable(GL2.GL_ALPHA_TEST); // アルファテスト有効
        // Fragments whose alpha is below 0.05 are discarded before blending.
        this.gl.glAlphaFunc(GL.GL_GEQUAL, 0.05f); // アルファテスト初期化
        this.gl.glEnable(GL2.GL_LINE_SMOOTH); // 線のアンチエイリアス有効
        this.initLight(this.gl);
    }
    
    public void reshape(int x, int y, int width, int height) {
        // Stores the new size in the shared setting; passes 2 to 4 read setting.width and
        // setting.height for their viewport and shader uniforms.
        this.setting.setSize(width, height);
        
        this.gl.glClear(GL.GL_DEPTH_BUFFER_BIT | GL.GL_COLOR_BUFFER_BIT);
        this.gl.glViewport(0, 0, width, height);
        this.gl.glMatrixMode(GL2.GL_PROJECTION);
        this.gl.glLoadIdentity();
        this.gl.glFrustum(-1.0f, 1.0f, -this.setting.ratio, this.setting.ratio, this.setting.nearClip, this.setting.farClip);
        this.gl.glMatrixMode(GL2.GL_MODELVIEW);
        this.gl.glLoadIdentity();
        
        // Requests three targets at the new viewport size on every reshape; passes 1, 2 and 3
        // write to indices 0, 1 and 2.
        this.frameBufferManager.initialize(3, width, height);
    }
    
    public void draw(AffineParameter param) {
        // Until a model is set, draw issues no GL calls, not even a clear.
        if (this.pmd == null) {
            return;
        }
        
        try {
            // Gives ShaderManager a chance to reload programs before each frame; a failure is
            // printed and the frame is still drawn.
            this.shaderManager.reloadNecessary();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // 頂点配列有効
        this.gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
        // 法線ベクトル配列有効
        this.gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
        // テクスチャ座標配列有効
        this.gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
        
        // The order is fixed: each pass samples the target written by an earlier pass, and pass 4
        // needs both 0 and 2.
        this.drawPass1(param);
        this.drawPass2();
        this.drawPass3();
        this.drawPass4();
        
        // 頂点配列無効
        this.gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
        // 法線ベクトル配列無効
        this.gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
        // テクスチャ座標配列無効
        this.gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
        
        this.gl.glFlush();
    }
    
    private void drawPass1(AffineParameter param) {
        // Pushes the modelview stack, which reshape and every pass leave current; the projection
        // set below is not restored by the pop.
        this.gl.glPushMatrix();
        
        this.frameBufferManager.bind();
        this.frameBufferManager.drawBuffers(0);
        
        // プロジェクションモード
        this.gl.glMatrixMode(GL2.GL_PROJECTION);
        this.gl.glLoadIdentity();
        // 拡大率の表現
        this.gl.glFrustum(-1.0f - param.distanceProjectionX, 1.0f - param.distanceProjectionX, -this.setting.ratio - param.distanceProjectionY, this.setting.ratio - param.distanceProjectionY, this.setting.nearClip, this.setting.farClip);
        this.gl.glScalef(1.0f, 1.0f, param.distanceProjectionZ);
        
        // バッファをクリア
        this.gl.glClear(GL.GL_DEPTH_BUFFER_BIT | GL.GL_COLOR_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);
        // r g b 透明度(1:不透明)
        this.gl.glClearColor(this.setting.pmdBackground[0], this.setting.pmdBackground[1], this.setting.pmdBackground[2], this.setting.pmdBackground[3]);
        // Lights are re-applied each frame, so light values changed in the setting are picked up.
        this.initLight(this.gl);
        
        // モデルビューモード
        this.gl.glMatrixMode(GL2.GL_MODELVIEW);
        this.gl.glLoadIdentity();
        // Places the model 10 units down and 30 units away, then adds the user's X/Y offset and
        // angles.
        this.gl.glTranslatef(0.0f, -10.0f, -30.0f);
        
        this.gl.glTranslatef(param.distanceX, param.distanceY, 1.0f);
        this.gl.glRotatef(param.angleX, 1.0f, 0.0f, 0.0f);
        this.gl.glRotatef(param.angleY, 0.0f, 1.0f, 0.0f);
        this.gl.glScalef(1.0f, 1.0f, 1.0f);
        // Zの符号を反転
        this.gl.glScalef(1.0f, 1.0f, -1.0f);
        
        if (this.motionPlayer != null) {
            // Motion is only advanced when a motion player is attached.
            this.updateMotion();
        }
        
        this.bindPointer();
        
        if (this.useShader) {
            this.gl.glUseProgram(this.shaderManager.getProgram("ToonShader"));
        }
        
        this.gl.glEnable(GL.GL_BLEND);
        this.gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
        
        // Draws as a non-shadow draft pass, with opaque materials first and translucent ones
        // after.
        this.drawMaterials(false, true);
        
        // Unbinds the program so that later passes and fixed-function calls are not affected by
        // ToonShader.
        this.gl.glUseProgram(0);
        
        // Returns rendering to the default framebuffer, leaving target 0 readable as a texture.
        this.frameBufferManager.unbind();
        this.frameBufferManager.unbindTexture();
        this.frameBufferManager.resetDrawBuffers();
        this.gl.glPopMatrix();
    }
    
    private void drawPass2() {
        this.gl.glPushMatrix();
        
        this.frameBufferManager.bind();
        this.frameBufferManager.drawBuffers(1);
        
        this.gl.glClear(GL.GL_DEPTH_BUFFER_BIT | GL.GL_COLOR_BUFFER_BIT); // バッファをクリア
        this.gl.glViewport(0, 0, this.setting.width, this.setting.height);
        
        // プロジェクションモード
        this.gl.glMatrixMode(GL2.GL_PROJECTION);
        this.gl.glLoadIdentity();
        // Maps -1..1 onto the viewport, so a square spanning -1..1 covers the whole target.
        this.glu.gluOrtho2D(-1.0f, 1.0f, -1.0f, 1.0f);
        
        // モデルビューモード
        this.gl.glMatrixMode(GL2.GL_MODELVIEW);
        this.gl.glLoadIdentity();
        
        this.gl.glDisable(GL2.GL_LIGHTING);
        this.gl.glDisable(GL2.GL_LIGHT0);
        // With blending off, the quad's output replaces the cleared target instead of mixing with
        // it.
        this.gl.glDisable(GL.GL_BLEND);
        
        this.gl.glEnable(GL.GL_TEXTURE_2D);
        
        this.gl.glActiveTexture(GL.GL_TEXTURE0);
        // The colour result of pass 1 goes on unit 0, which the "image" uniform below points to.
        this.frameBufferManager.bindTexture(0);
        
        int program = this.shaderManager.getProgram("GaussGradShader");
        
        this.gl.glUseProgram(program);
        this.gl.glUniform1i(this.gl.glGetUniformLocation(program, "image"), 0);
        // The pixel size is passed to the shader, together with a kernel size of 3 and a sigma of
        // 0.5.
        this.gl.glUniform1i(this.gl.glGetUniformLocation(program, "imgWidth"), this.setting.width);
        this.gl.glUniform1i(this.gl.glGetUniformLocation(program, "imgHeight"), this.setting.height);
        this.gl.glUniform1i(this.gl.glGetUniformLocation(program, "size"), 3);
        this.gl.glUniform1f(this.gl.glGetUniformLocation(program, "sigma"), 0.5f);
        
        RenderUtil.drawSquare(this.gl);
        
        this.gl.glDisable(GL.GL_TEXTURE_2D);
        this.gl.glUseProgram(0);
        
        this.frameBufferManager.unbind();
        this.frameBufferManager.unbindTexture();
        this.frameBufferManager.resetDrawBuffers();
        this.gl.glPopMatrix();
    }
    
    private void drawPass3() {
        this.gl.glPushMatrix();
        
        this.frameBufferManager.bind();
        this.frameBufferManager.drawBuffers(2);
        
        this.gl.glClear(GL.GL_DEPTH_BUFFER_BIT | GL.GL_COLOR_BUFFER_BIT); // バッファをクリア
        this.gl.glViewport(0, 0, this.setting.width, this.setting.height);
        
        // プロジェクションモード
        this.gl.glMatrixMode(GL2.GL_PROJECTION);
        this.gl.glLoadIdentity();
        this.glu.gluOrtho2D(-1.0f, 1.0f, -1.0f, 1.0f);
        
        // モデルビューモード
        this.gl.glMatrixMode(GL2.GL_MODELVIEW);
        this.gl.glLoadIdentity();
        
        this.gl.glDisable(GL2.GL_LIGHTING);
        this.gl.glDisable(GL2.GL_LIGHT0);
        this.gl.glDisable(GL.GL_BLEND);
        
        this.gl.glEnable(GL.GL_TEXTURE_2D);
        
        this.gl.glActiveTexture(GL.GL_TEXTURE0);
        // Reads pass 2's output from target 1 on unit 0 (the samplerGrad uniform); thresh is 0.1.
        this.frameBufferManager.bindTexture(1);
        
        int program = this.shaderManager.getProgram("CannyMethodShader");
        
        this.gl.glUseProgram(program);
        this.gl.glUniform1i(this.gl.glGetUniformLocation(program, "samplerGrad"), 0);
        this.gl.glUniform1i(this.gl.glGetUniformLocation(program, "imgWidth"), this.setting.width);
        this.gl.glUniform1i(this.gl.glGetUniformLocation(program, "imgHeight"), this.setting.height);
        this.gl.glUniform1f(this.gl.glGetUniformLocation(program, "thresh"), 0.1f);
        
        RenderUtil.drawSquare(this.gl);
        
        this.gl.glDisable(GL.GL_TEXTURE_2D);
        this.gl.glUseProgram(0);
        
        this.frameBufferManager.unbind();
        this.frameBufferManager.unbindTexture();
        this.frameBufferManager.resetDrawBuffers();
        this.gl.glPopMatrix();
    }
    
    private void drawPass4() {
        this.gl.glPushMatrix();
        
        // No framebuffer is bound here, so this pass writes the visible result to the default
        // framebuffer.
        this.gl.glClear(GL.GL_DEPTH_BUFFER_BIT | GL.GL_COLOR_BUFFER_BIT); // バッファをクリア
        this.gl.glViewport(0, 0, this.setting.width, this.setting.height);
        
        // プロジェクションモード
        this.gl.glMatrixMode(GL2.GL_PROJECTION);
        this.gl.glLoadIdentity();
        this.glu.gluOrtho2D(-1.0f, 1.0f, -1.0f, 1.0f);
        
        // モデルビューモード
        this.gl.glMatrixMode(GL2.GL_MODELVIEW);
        this.gl.glLoadIdentity();
        
        this.gl.glDisable(GL2.GL_LIGHTING);
        this.gl.glDisable(GL2.GL_LIGHT0);
        this.gl.glDisable(GL.GL_BLEND);
        
        this.gl.glEnable(GL.GL_TEXTURE_2D);
        
        this.gl.glActiveTexture(GL.GL_TEXTURE0);
        // Unit 0 holds pass 1's colour image and unit 1 holds pass 3's edge image, matching the
        // uniforms texture = 0 and edgeTexture = 1.
        this.frameBufferManager.bindTexture(0);
        
        this.gl.glActiveTexture(GL.GL_TEXTURE1);
        this.frameBufferManager.bindTexture(2);
        
        int program = this.shaderManager.getProgram("marge");
        
        this.gl.glUseProgram(program);
        this.gl.glUniform1i(this.gl.glGetUniformLocation(program, "texture"), 0);
        this.gl.glUniform1i(this.gl.glGetUniformLocation(program, "edgeTexture"), 1);
        
        RenderUtil.drawSquare(this.gl);
        
        this.gl.glDisable(GL.GL_TEXTURE_2D);
        this.gl.glUseProgram(0);
        this.gl.glPopMatrix();
    }
    
    /**
     * 光源
     * 
     * @param gl GL2
     */
    private void initLight(GL2 gl) {
        gl.glEnable(GL2.GL_LIGHTING); // 光源有効
        gl.glEnable(GL2.GL_LIGHT0); // 光源0番有効
        // The w component is passed with its sign flipped; in fixed-function GL, w = 0 makes the
        // light directional and a non-zero w makes it positional.
        gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, new float[] {
                this.setting.lightPosition[0], this.setting.lightPosition[1],
                this.setting.lightPosition[2], -this.setting.lightPosition[3] }, 0);
        
        // 光源0番を初期化
        gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE, this.setting.lightDiffuse, 0); // 拡散光
        gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT, this.setting.lightAmbient, 0); // 環境光
        gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPECULAR, this.setting.lightSpecular, 0); // 鏡面光
    }
    
    private void bindPointer() {
    }
    
    /**
     * @param isShadow 影の描画かどうか
     */
    private void drawMaterials(boolean isShadow, boolean isDraft) {
        // Sorts the materials: those with a diffuse alpha above 1 are skipped entirely; those with
        // alpha below 1, or with a texture that has alpha, are drawn last with blending and no
        // culling; all others are drawn first with culling and no blending. For example, alpha 0.5
        // goes to the translucent list, while alpha 1.0 with an opaque texture goes to the opaque
        // list.
        List<PMDMaterial> alphaMaterials = new ArrayList<PMDMaterial>();
        List<PMDMaterial> nonAlphaMaterials = new ArrayList<PMDMaterial>();
        
        for (PMDMaterial m : this.pmd.materialArray) {
            if (1.0f < m.diffuse[3]) {
                continue;
            } else if (m.diffuse[3] < 1.0f || (m.texuture != null && m.texuture.hasAlpha)) {
                alphaMaterials.add(m);
            } else {
                nonAlphaMaterials.add(m);
            }
        }
        
        // カリング有効
        this.gl.glEnable(GL.GL_CULL_FACE);
        // αブレンド無効
        this.gl.glDisable(GL.GL_BLEND);
        
        for (PMDMaterial m : nonAlphaMaterials) {
            this.drawMaterial(m, isShadow, isDraft);
        }
        
        // カリング無効
        this.gl.glDisable(GL.GL_CULL_FACE);
        // In shadow mode, blending stays off for the translucent materials as well.
        if (!isShadow) {
            // αブレンド有効
            this.gl.glEnable(GL.GL_BLEND);
        }
        
        // 半透明のものは後で描画
        for (PMDMaterial m : alphaMaterials) {
            this.drawMaterial(m, isShadow, isDraft);
        }
    }
    
    /**
     * @param m マテリアル
     * @param isShadow 影かどうか
     */
    private void drawMaterial(PMDMaterial m, boolean isShadow, boolean isDraft) {
        if (!isShadow) {
            this.gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, m.diffuse, 0);
            this.gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, m.ambient, 0);
            this.gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, m.specular, 0);
            // Shininess is capped at 128, the upper limit GL accepts for GL_SHININESS; for
            // example, a specularity of 200 becomes 128.
            this.gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, Math.min(128.0f, m.specularity));
        }
        
        // glUniform writes to the program currently in use, so these sampler units (0 texture, 1
        // toon, 2 sphere) reach ToonShader only while it is bound in pass 1.
        int program = this.shaderManager.getProgram("ToonShader");
        this.gl.glUniform1i(this.gl.glGetUniformLocation(program, "texture"), 0);
        this.gl.glUniform1i(this.gl.glGetUniformLocation(program, "toonTexture"), 1);
        this.gl.glUniform1i(this.gl.glGetUniformLocation(program, "sphereTexture"), 2);
        this.gl.glUniform1i(this.gl.glGetUniformLocation(program, "isDrawToonTexture"), 1);
        
        this.gl.glEnable(GL.GL_TEXTURE_2D);
        // テクスチャのバインド
        this.gl.glActiveTexture(GL.GL_TEXTURE0);
        // Without a material texture, unit 0 falls back to the default toon texture.
        if (m.texuture != null) {
            this.gl.glBindTexture(GL.GL_TEXTURE_2D, m.texuture.id);
        } else {
            this.gl.glBindTexture(GL.GL_TEXTURE_2D, this.defaultToonTexture.id);
        }
        
        // トゥーンテクスチャ
        this.gl.glActiveTexture(GL.GL_TEXTURE1);
        this.gl.glBindTexture(GL.GL_TEXTURE_2D, m.toonTexture.id);
        
        // ポリゴンの描画
        this.gl.glDrawElements(GL.GL_TRIANGLES, m.vertexCount, GL.GL_UNSIGNED_SHORT, m.vertexIndexBuffer);
    }
    
    public void drawShadow() {
        // Shadow state: alpha test off, blending on and depth writes off, so the shadow does not
        // occlude later geometry; all of these are restored at the end.
        this.gl.glDisable(GL2.GL_ALPHA_TEST); // アルファテスト無効
        this.gl.glEnable(GL.GL_BLEND); // ブレンド有効
        this.gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
        this.gl.glDepthMask(false); // デプスバッファ書き込み不可
        
        this.gl.glPushMatrix();
        
        // Multiplies the current matrix by the setting's planar projected shadow matrix before
        // drawing the materials in shadow mode.
        this.gl.glMultMatrixf(this.setting.getPlanarProjectedShadowMatrix(), 0);
        this.drawMaterials(true, false);
        
        this.gl.glPopMatrix();
        
        this.gl.glDepthMask(true); // デプスバッファ書き込み可能
        this.gl.glDisable(GL.GL_BLEND); // ブレンド無効
        this.gl.glEnable(GL2.GL_ALPHA_TEST); // アルファテスト有効
    }
    
    public void resetTestShader() {
        // Only sets the flag; the change takes effect at the next drawPass1.
        this.useShader = false;
    }
    
    public void requestLoadTestShader() {
        this.useShader = true;
    }
    
    public void dispose() {
        // Releases the framebuffer targets and clears the texture manager.
        this.frameBufferManager.delete();
        this.textureManager.clear();
    }
    
    @Override
    protected AbstractBufferObject createBufferObject(PMD pmd) {
        // A buffer object is built for each model from its PMD, this GL and the inherited
        // bufferInfo.
        return new BufferObject(pmd, this.gl, this.bufferInfo);
    }
    
    @Override
    protected AbstractGLTextureManager createTextureManager(PMD pmd) {
        // The texture manager is created for each model, using the model's textureDirPath.
        return new GL2TextureManager(this.gl, pmd.textureDirPath, "D:\\MMD\\MikuMikuDance_v524\\Data");
    }
}

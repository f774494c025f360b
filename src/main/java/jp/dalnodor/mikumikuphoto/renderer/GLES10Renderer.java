/*
 * Renders a PMD model with the fixed-function OpenGL ES 1.x pipeline on top of the shared renderer
 * base. Surface creation sets GL state and lighting and runs the supplied initialization runnable
 * once. Each frame clears, rebuilds projection and view from the setting plus the base class's pan
 * and rotation values, binds vertex, normal and UV buffers, draws every material and optionally a
 * planar shadow, then unbinds. The GL handle stored at surface creation is what the buffer object,
 * texture manager and inner PMD renderer receive, so it is null if they are created earlier. PMX
 * models get no renderer.
 */
package jp.dalnodor.mikumikuphoto.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLU;

import java.nio.Buffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.dalnodor.mikumikuphoto.bo.GLES10BufferObject;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.texture.GLES10TextureManager;
import jp.dalnodor.mikumikuphoto.util.ProgressRunnable;

import mmd.bo.AbstractBufferObject;
import mmd.renderer.IModelRenderer;
import mmd.struct.IModel;
import mmd.struct.pmd.PMD;
import mmd.struct.pmd.PMDMaterial;
import mmd.struct.pmx.PMX;
import mmd.texture.AbstractGLTextureManager;

public class GLES10Renderer extends AbstractGLESRenderer {

	protected GL10 gl;
	/**
	 * Set after the first surface creation so that a recreated surface does not rerun the
	 * initialization runnable.
	 */
	private boolean isInitialized;
	
	public GLES10Renderer(Context context, MikuPhotoSetting setting, ProgressRunnable initializeRunnable) {
		super(context, setting, initializeRunnable);
	}
	
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);
	    this.gl = gl;  
	 
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);  
        gl.glClearColor(0f, 0f, 0f, 0f);  
        gl.glEnable(GL10.GL_NORMALIZE);  
        gl.glEnable(GL10.GL_CULL_FACE);
        // Front faces are culled because the model-view matrix ends with a Z mirror, which
        // reverses the screen-space winding of every triangle.
        gl.glCullFace(GL10.GL_FRONT);
        gl.glShadeModel(GL10.GL_SMOOTH);  
        gl.glEnable(GL10.GL_DEPTH_TEST);
     	gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glEnable(GL10.GL_BLEND);  
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        initLight(gl);
        initializeOnce();
	}


	private void initializeOnce() {
		if (isInitialized) {
			return;
		}
		if (initializeRunnable != null) {
			initializeRunnable.run();
		}
		isInitialized = true;
	}
	
	
	@Override
	protected void doOnDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);  
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		// With no model loaded the frame is only cleared.
		if (model == null) {
			return;
		}
		prepareDraw();
		initLight(gl);
		gl.glPushMatrix();  
        gl.glMatrixMode(GL11.GL_PROJECTION);
        gl.glLoadIdentity();
        // Shifts the frustum window instead of the camera. For example, distanceProjectionX = 0.5
        // gives left -1.5 and right 0.5, so the scene appears moved right; the half-width stays 1
        // and the half-height is setting.ratio.
        float left = -1 - distanceProjectionX;
        float right = 1 - distanceProjectionX;
        float bottom = -setting.ratio - distanceProjectionY;
        float top = setting.ratio - distanceProjectionY;
        gl.glFrustumf(left, right, bottom, top, setting.nearClip, setting.farClip);
        // Applied after the frustum, so eye-space Z is scaled before the perspective divide;
        // values above 1 push geometry farther away.
        gl.glScalef(1.0f, 1.0f, distanceProjectionZ);
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glLoadIdentity();
        GLU.gluLookAt(gl,
			setting.lookAtEye[0], setting.lookAtEye[1], setting.lookAtEye[2],
			setting.lookAtCenter[0], setting.lookAtCenter[1], setting.lookAtCenter[2],
			setting.lookAtUp[0], setting.lookAtUp[1], setting.lookAtUp[2]);
        // The Y rotation is applied to vertices first, then the X rotation.
        gl.glRotatef(angleX, 1.0f, 0.0f, 0.0f);
        gl.glRotatef(angleY, 0.0f, 1.0f, 0.0f);
        gl.glScalef(1f, 1f, 1.0f);
        // Mirrors Z for the model; this pairs with culling GL_FRONT in onSurfaceCreated.
        gl.glScalef(1.0f, 1.0f, -1.0f);
     // write to frame buffer  
        bindBuffer();  
        modelRenderer.drawModel();  
        if (setting.isDrawShadow()) {
        	modelRenderer.drawShadow(1.0f);  
        }
        unbindBuffer();
        gl.glPopMatrix();  
        // One-millisecond pause after each frame; an interruption is only printed.
        try {
        	Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		super.onSurfaceChanged(gl, width, height);
		// Sets the viewport and a centered default frustum; doOnDrawFrame rebuilds the projection
		// every frame anyway.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);  
	    gl.glViewport(0, 0, width, height);  
	    gl.glMatrixMode(GL11.GL_PROJECTION);  
	    gl.glLoadIdentity();  
	    gl.glFrustumf(-1.0f, 1.0f, -setting.ratio, setting.ratio, setting.nearClip, setting.farClip);
	    gl.glMatrixMode(GL11.GL_MODELVIEW);  
	    gl.glLoadIdentity();
	}


	private void initLight(GL10 gl) {
        gl.glEnable(GL10.GL_LIGHTING);  
        gl.glEnable(GL10.GL_LIGHT0);  
        // Only the X component is negated; w passes through, so 0 means a directional light and 1
        // a positional one.
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, new float[]{-setting.lightPosition[0], setting.lightPosition[1], setting.lightPosition[2], setting.lightPosition[3]}, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, setting.lightDiffuse, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, setting.lightAmbient, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, setting.lightSpecular, 0);
	}
	
	/**
	 * Enables client state and binds vertex, normal and UV arrays; unbindBuffer must follow the
	 * draw calls to unbind and disable them again.
	 */
	protected void bindBuffer(){  
        bufferObject.enable();  
        bufferObject.bindVertex();  
        bufferObject.bindNormal();  
        bufferObject.bindUV();
    }  
	  
    protected void unbindBuffer(){  
    	bufferObject.unbind();  
    	bufferObject.disable();
    }  
    
    @Override
    protected AbstractBufferObject createBufferObject(IModel model) {
		// Indices are unsigned shorts, so a model can address at most 65,536 vertices; the cast
		// requires a GL context that also implements GL11.
		return new GLES10BufferObject(model, (GL11) gl, bufferInfo, GL10.GL_UNSIGNED_SHORT);
	}
	
	
	@Override
	protected AbstractGLTextureManager<Bitmap> createTextureManager(String texturePath) {
		return new GLES10TextureManager(gl, texturePath);
	}

	@Override
	protected void readPixcels(Buffer buffer) {
		// Reads from the bottom-left origin, so the buffer must hold width × height × 4 bytes,
		// e.g. 640 × 480 needs 1,228,800 bytes.
		gl.glReadPixels(0, 0, setting.width, setting.height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
	}

	@Override
	protected IModelRenderer createPMDModelRenderer(PMD model) {
		return new PMDRenderer(model);
	}
	
	@Override
	protected IModelRenderer createPMXModelRenderer(PMX model) {
		return null;	// TODO 現在未サポート
	}

	private class PMDRenderer implements IModelRenderer {

		private PMD pmd;
	    
	    public PMDRenderer(PMD model) {
	    	this.pmd = model;  
		}
	    
		@Override
		public void drawModel() {  
		 	for (PMDMaterial m : pmd.materialArray) {  
				// Materials whose diffuse alpha is above 1 are skipped entirely.
				if (1.0f < m.diffuse[3]) {
					continue;
				}
				// Translucent materials or textures with alpha are drawn double-sided with
				// blending. Opaque ones disable culling only when edgeFlag is 1, and drawing them
				// without blending keeps them fully opaque.
				if (m.diffuse[3] < 1.0f ||			//	半透明
						m.texuture != null && m.texuture.hasAlpha) {		//	アルファ値を持つテクスチャに対応
					gl.glDisable(GL10.GL_CULL_FACE);  
					gl.glEnable(GL10.GL_BLEND);		//	アルファ地が使用された場合有効にする
					drawMaterial(m);
				} else {
					if (1 == m.edgeFlag) {
				     	gl.glDisable(GL10.GL_CULL_FACE);
				    } else {
				        gl.glEnable(GL10.GL_CULL_FACE);
				    }
					gl.glDisable(GL10.GL_BLEND);
					drawMaterial(m);
				}
		 	}  
		}  
	  
	    private void drawMaterial(PMDMaterial m) {
		    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, m.diffuse, 0);
		    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, m.ambient, 0);
		    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, m.specular, 0);
		    // Emission is reset because drawShadow sets it to the shadow color.
		    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, new float[]{0, 0, 0, 0}, 0);
		    // Shininess is clamped to 128, the largest exponent OpenGL ES 1.x accepts.
		    gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, Math.min(128.0f, m.specularity));
		    if (m.texuture != null){  
		    	gl.glEnable(GL10.GL_TEXTURE_2D);
		    	gl.glActiveTexture(GL10.GL_TEXTURE0);
		    	gl.glBindTexture(GL10.GL_TEXTURE_2D, m.texuture.id);  
		    }    
		    bufferObject.draw(m);  
		    if (m.texuture != null){  
		    	gl.glDisable(GL10.GL_TEXTURE_2D);  
		    }  
		}
	    
	    /**
	     * 現在、輪郭線非対応
	     */
		@Override
		public void drawModelEdge() {}
	
		/**
	     * 現在、シャドウマップ非対応
	     */
		@Override
		public void drawShadowMap() {}
	
		@Override
		public void drawShadow(float height) {
			 gl.glPushMatrix();
			 gl.glEnable(GL10.GL_BLEND);
		     gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ZERO);
		     gl.glDisable(GL10.GL_LIGHT0);
		         
		     gl.glMultMatrixf(setting.getPlanarProjectedShadowMatrix(), 0);
		     gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, setting.shadowColor, 0);
		     gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, setting.shadowColor, 0);
		     gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, setting.shadowColor, 0);
		     gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, new float[]{0, 0, 0, 0}, 0);
		    
		     // Every material is drawn flattened by the shadow matrix with no texture, including
		     // those skipped in drawModel.
		     for (PMDMaterial m : pmd.materialArray) {
		    	 bufferObject.draw(m);  
		     }
		    
		     gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		     gl.glPopMatrix();  
		}
	}
}

/*
 * Adds hardware depth comparison for shadow mapping to the default depth-texture setup and leaves
 * colour textures unchanged.
 */
package mmd.framebuffer.injector;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

public class ShadowMapFrameBufferTexParameterInjector extends
	DefaultFrameBufferTexParameterInjector {

    /**
     * コンストラクタ
     */
    public ShadowMapFrameBufferTexParameterInjector(GL2 gl) {
	super(gl);
    }

    @Override
    public void injectDepthTextureParameter() {
	super.injectDepthTextureParameter();
	// With compare mode on and LEQUAL, a lookup returns 1 where the reference r coordinate is at
	// most the stored depth and 0 otherwise. LUMINANCE mode spreads that result over RGB.
	gl.glTexParameteri(GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_COMPARE_MODE,
		GL2.GL_COMPARE_R_TO_TEXTURE);
	gl.glTexParameteri(GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_COMPARE_FUNC,
		GL.GL_LEQUAL);
	gl.glTexParameteri(GL.GL_TEXTURE_2D, GL2.GL_DEPTH_TEXTURE_MODE,
		GL2.GL_LUMINANCE);
    }

}

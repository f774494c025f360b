/*
 * Sets parameters on whichever GL_TEXTURE_2D texture is bound, so callers must bind the
 * framebuffer texture first. Colour and depth textures both get repeat wrapping and linear
 * filtering on both axes. Colour textures also change the unpack alignment.
 */
package mmd.framebuffer.injector;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

public class DefaultFrameBufferTexParameterInjector extends
		FrameBufferTexParameterInjectorAdapter {
	protected GL2 gl;

	/**
	 * コンストラクタ
	 */
	public DefaultFrameBufferTexParameterInjector(GL2 gl) {
		this.gl = gl;
	}

	@Override
	public void injectTextureParameter() {
		// An unpack alignment of 1 lets rows whose byte length is not a multiple of 4 upload
		// without padding. It is pixel-store state, so it stays in effect for later uploads as
		// well.
		gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 1);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
		gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER,
				GL.GL_LINEAR);
		gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER,
				GL.GL_LINEAR);
	}

	@Override
	public void injectDepthTextureParameter() {
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
		gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER,
				GL.GL_LINEAR);
		gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER,
				GL.GL_LINEAR);
	}
}

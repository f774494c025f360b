/*
 * Supplies texture parameters for the colour and depth textures of an off-screen frame buffer.
 * Both get edge clamping and linear filtering, and the colour path also sets one-byte unpack
 * alignment.
 */
package jp.dalnodor.mikumikuphoto.framebuffer;

import android.opengl.GLES20;

import mmd.framebuffer.injector.FrameBufferTexParameterInjectorAdapter;

/**
 * GLES20 version of mmd's injector of the same name. Sets wrap and filter state on whatever
 * texture is bound to GL_TEXTURE_2D, so the caller binds the target texture before calling.
 */
public class DefaultFrameBufferTexParameterInjector extends FrameBufferTexParameterInjectorAdapter {

    @Override
    public void injectTextureParameter() {
        // Frame buffer textures are screen-sized (not a power of two), which GLES 2.0 samples only
        // with CLAMP_TO_EDGE wrapping.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        setParameter();
    }

    /**
     * Only wrap and filter state is set here. The unpack alignment from the colour path is global
     * GL state and is not changed by this call.
     */
    @Override
    public void injectDepthTextureParameter() {
        setParameter();
    }

    private void setParameter() {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Non-mipmap filters are required: the default minification filter uses mipmaps, and a
        // texture without mipmaps would then be incomplete.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }
}

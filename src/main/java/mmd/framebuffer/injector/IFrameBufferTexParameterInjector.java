/*
 * Declares the two hooks that set parameters for colour and depth framebuffer textures.
 */
package mmd.framebuffer.injector;

public interface IFrameBufferTexParameterInjector {

    public void injectTextureParameter();

    public void injectDepthTextureParameter();

}

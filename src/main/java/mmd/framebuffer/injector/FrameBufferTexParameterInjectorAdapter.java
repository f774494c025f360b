/*
 * Implements both hooks as no-ops, so subclasses override only the ones they need.
 */
package mmd.framebuffer.injector;

public class FrameBufferTexParameterInjectorAdapter implements
	IFrameBufferTexParameterInjector {

    @Override
    public void injectTextureParameter() {
    }

    @Override
    public void injectDepthTextureParameter() {
    }

}

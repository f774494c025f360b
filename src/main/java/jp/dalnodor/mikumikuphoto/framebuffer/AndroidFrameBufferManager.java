/*
 * Implements the OpenGL ES 2.0 calls behind an off-screen render target whose setup is driven by
 * the inherited AbstractFrameBufferManager. Each create hook generates one GL object through a
 * scratch IntBuffer, gives it storage of the requested width and height, and returns its id.
 * createFrameBuffer then reads the inherited id fields (textureIds, depthTextureId, depthBufferId
 * and the rest), so the color and attachment objects must exist before it runs. After that, bind,
 * drawBuffers and bindTexture switch render targets and sampled textures, and delete frees the
 * objects through the same inherited fields. Every call needs a current GL context on the calling
 * thread.
 */
package jp.dalnodor.mikumikuphoto.framebuffer;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.IntBuffer;

import mmd.framebuffer.AbstractFrameBufferManager;
import mmd.framebuffer.injector.IFrameBufferTexParameterInjector;

public class AndroidFrameBufferManager extends AbstractFrameBufferManager {

    /**
     * Set by createFrameBuffer from the completeness check; it stays false until that method has
     * run.
     */
    private boolean isAvailable;

    public AndroidFrameBufferManager() {
        // The default uses one combined depth-stencil renderbuffer instead of separate depth and
        // stencil objects.
        this(Attachment.DEPTH_STENCIL_BUFFER);
    }

    /**
     * コンストラクタ。
     *
     * @param attachs アタッチメント。
     */
    public AndroidFrameBufferManager(final Attachment... attachs) {
        // Texture parameters come from a DefaultFrameBufferTexParameterInjector.
        this(new DefaultFrameBufferTexParameterInjector(), attachs);
    }

    /**
     * @param injector {@link IFrameBufferTexParameterInjector}
     */
    public AndroidFrameBufferManager(final IFrameBufferTexParameterInjector injector) {
        // Given only an injector, depth and stencil get two separate renderbuffers rather than one
        // packed buffer.
        this(injector, Attachment.DEPTH_BUFFER, Attachment.STENCIL_BUFFER);
    }

    public AndroidFrameBufferManager(final IFrameBufferTexParameterInjector injector, final Attachment... attachs) {
        super(injector, attachs);
    }


    @Override
    protected int[] createTexture(final IntBuffer buffer, final int width, final int height,
                                  final IFrameBufferTexParameterInjector injector) {
        // One RGBA color texture is made per element of the buffer's capacity; for example,
        // capacity 2 yields ids[0] and ids[1], each sized width by height.
        final int size = buffer.capacity();
        final int ids[] = new int[size];
        for (int i = 0; i < size; i++) {
            // テクスチャの生成.
            GLES20.glGenTextures(1, buffer);
            ids[i] = buffer.get(0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[i]);
            // Passing null allocates storage without uploading pixels; the texture is filled only
            // when rendered into.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

            // テクスチャのパラメータを設定.
            injector.injectTextureParameter();

            // Unbinding keeps later texture calls elsewhere from changing this color texture by
            // accident.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        return ids;
    }

    @Override
    protected int createDepthTexture(final IntBuffer buffer, final int width, final int height,
                                     final IFrameBufferTexParameterInjector injector) {
        GLES20.glGenTextures(1, buffer);
        final int id = buffer.get(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        // OpenGL ES 2.0 (OES_depth_texture) takes a depth texture only as DEPTH_COMPONENT, of
        // shorts or ints.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_DEPTH_COMPONENT, width, height, 0, GLES20.GL_DEPTH_COMPONENT, GLES20.GL_UNSIGNED_SHORT, null);

        // テクスチャのパラメータを設定.
        injector.injectDepthTextureParameter();

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        return id;
    }

    @Override
    protected int createDepthBuffer(final IntBuffer buffer, final int width, final int height) {
        GLES20.glGenRenderbuffers(1, buffer);
        final int id = buffer.get(0);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, id);
        // A 16-bit depth renderbuffer; unlike a depth texture, it cannot be sampled later through
        // bindDepthTexture.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);

        return id;
    }

    @Override
    protected int createStencilTexture(final IntBuffer buffer, final int width, final int height,
                                       final IFrameBufferTexParameterInjector injector) {
        GLES20.glGenTextures(1, buffer);
        final int id = buffer.get(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_STENCIL_INDEX8, width, height, 0, GLES20.GL_STENCIL_INDEX8, GLES20.GL_UNSIGNED_BYTE, null);

        // テクスチャのパラメータを設定.
        injector.injectDepthTextureParameter();

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        return id;
    }

    @Override
    protected int createStencilBuffer(final IntBuffer buffer, final int width, final int height) {
        GLES20.glGenRenderbuffers(1, buffer);
        final int id = buffer.get(0);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, id);
        // An 8-bit stencil renderbuffer, attached by createFrameBuffer when STENCIL_BUFFER is
        // among the attachments.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_STENCIL_INDEX8, width, height);

        return id;
    }

    @Override
    protected int createDepthStencilBuffer(final IntBuffer buffer, final int width, final int height) {
        // The name is generated into the inherited depthStencilBuffers, the same buffer delete()
        // frees for this attachment.
        GLES20.glGenRenderbuffers(1, depthStencilBuffers);
        final int id = depthStencilBuffers.get(0);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, id);
        // The packed 24-bit depth and 8-bit stencil format comes from the OES_packed_depth_stencil
        // extension, so devices without it cannot complete this attachment.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES11Ext.GL_DEPTH24_STENCIL8_OES, width, height);

        return id;
    }

    @Override
    protected int createFrameBuffer(final IntBuffer buffer) {
        GLES20.glGenFramebuffers(1, buffer);
        final int id = buffer.get(0);
        // The new framebuffer stays bound through the attachment calls and the status check below,
        // because both act on whichever framebuffer is currently bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id);

        // Color attachment 0 starts on textureIds[0]; drawBuffers can later point it at another
        // color texture.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureIds[0], 0);

        for (Attachment attach : useAttachments) {
            switch (attach) {
                case DEPTH_TEXTURE:
                    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_TEXTURE_2D, depthTextureId, 0);
                    break;
                case DEPTH_BUFFER:
                    GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthBufferId);
                    break;
                case STENCIL_TEXTURE:
                    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_TEXTURE_2D, stencilTextureId, 0);
                    break;
                case STENCIL_BUFFER:
                    GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, stencilBufferId);
                    break;
                // OpenGL ES 2.0 has no combined depth-stencil attachment point, so the same
                // renderbuffer is attached to both the depth and the stencil points.
                case DEPTH_STENCIL_BUFFER:
                    GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthStencilBufferId);
                    GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthStencilBufferId);
                    break;
            }
        }

        // The status must be read before unbinding, or the check would test the default
        // framebuffer instead.
        isAvailable = checkFramebufferStatus();

        // Rebinding 0 sends later drawing back to the default framebuffer until bind() is called.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        return id;
    }

    /**
     * Nothing is restored here: only color attachment 0 is used, and drawBuffers merely swaps the
     * texture on it.
     */
    @Override
    public void resetDrawBuffers() {
    }

    @Override
    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBufferId);
    }

    @Override
    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void drawBuffers(final int... attach) {
        // Only attach[0] is read; it re-points color attachment 0 of the bound framebuffer, so
        // bind() must come first. For example, drawBuffers(1) sends the next draws into
        // textureIds[1]. An empty argument list or an index beyond textureIds throws
        // ArrayIndexOutOfBoundsException.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textureIds[attach[0]], 0);
    }

    @Override
    public void bindTexture(final int attch) {
        // The texture is bound to whichever texture unit is currently active; attch indexes
        // textureIds in the same way as drawBuffers.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[attch]);
    }

    @Override
    public void unbindTexture() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void bindDepthTexture() {
        // depthTextureId refers to a real depth texture only when a DEPTH_TEXTURE attachment was
        // created.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.depthTextureId);
    }

    @Override
    public void delete() {
        // All color textures are freed in one call; the attachments are then freed from the
        // inherited buffers their create hooks filled, and the framebuffer goes last.
        GLES20.glDeleteTextures(this.textureIds.length, this.textureIds, 0);

        for (Attachment attach : useAttachments) {
            switch (attach) {
                case DEPTH_TEXTURE:
                    GLES20.glDeleteTextures(1, this.depthTextures);
                    break;
                case DEPTH_BUFFER:
                    GLES20.glDeleteRenderbuffers(1, this.depthBuffers);
                    break;
                case STENCIL_TEXTURE:
                    GLES20.glDeleteTextures(1, this.stencilTextures);
                    break;
                case STENCIL_BUFFER:
                    GLES20.glDeleteRenderbuffers(1, this.stencilBuffers);
                    break;
                case DEPTH_STENCIL_BUFFER:
                    GLES20.glDeleteRenderbuffers(1, this.depthStencilBuffers);
                    break;
            }
        }

        GLES20.glDeleteFramebuffers(1, this.framebuffers);
    }

    /**
     * Framebuffer Objectが生成可能かどうかを確認する.
     *
     * @return 生成可能の場合はtrue.
     */
    public boolean checkFramebufferStatus() {
        switch (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)) {
            case GLES20.GL_FRAMEBUFFER_COMPLETE:
                Log.i("FrameBufferManager", "Framebuffer complete");
                return true;
            case GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
                Log.e("FrameBufferManager", "[ERROR] Framebuffer incomplete: Attachment is NOT complete.");
                return false;
            case GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
                Log.e("FrameBufferManager", "[ERROR] Framebuffer incomplete: Attached images have different dimensions.");
                return false;
            case GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
                Log.e("FrameBufferManager", "[ERROR] Framebuffer incomplete: No image is attached to FBO.");
                return false;
            case GLES20.GL_FRAMEBUFFER_UNSUPPORTED:
                Log.e("FrameBufferManager", "[ERROR] Unsupported by FBO implementation.");
                return false;
            // Catches every code not listed above, including 0, which glCheckFramebufferStatus
            // returns when the call itself fails.
            default:
                Log.e("FrameBufferManager", "[ERROR] Unknow error.");
                return false;
        }
    }

    public boolean isAvailable() {
        return isAvailable;
    }

}

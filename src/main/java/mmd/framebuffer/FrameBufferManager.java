/*
 * Implements the framebuffer manager on a JOGL GL2 context. Each create method generates one
 * texture or renderbuffer name, allocates storage of the given size with no initial data, and
 * returns the name. createFrameBuffer binds a new framebuffer object, attaches the color textures
 * and the chosen depth and stencil objects, logs its completeness, and rebinds the default
 * framebuffer. bind and unbind switch rendering between this object and the window, and
 * drawBuffers picks which color texture receives output. The bindTexture methods expose the
 * results for sampling in later passes. Every call goes through the stored GL2, so it must run
 * where that context is current.
 */
package mmd.framebuffer;

import java.nio.IntBuffer;

import javax.media.opengl.GL2;

import mmd.framebuffer.injector.DefaultFrameBufferTexParameterInjector;
import mmd.framebuffer.injector.IFrameBufferTexParameterInjector;

public class FrameBufferManager extends AbstractFrameBufferManager {

	/** カラーアタッチメント */
	private static final int[] GL_COLOR_ATTACHMENTS = {
		GL2.GL_COLOR_ATTACHMENT0,
		GL2.GL_COLOR_ATTACHMENT1,
		GL2.GL_COLOR_ATTACHMENT2,
		GL2.GL_COLOR_ATTACHMENT3,
		GL2.GL_COLOR_ATTACHMENT4,
		GL2.GL_COLOR_ATTACHMENT5,
		GL2.GL_COLOR_ATTACHMENT6,
		GL2.GL_COLOR_ATTACHMENT7,
		GL2.GL_COLOR_ATTACHMENT8,
		GL2.GL_COLOR_ATTACHMENT9,
		GL2.GL_COLOR_ATTACHMENT10,
		GL2.GL_COLOR_ATTACHMENT11,
		GL2.GL_COLOR_ATTACHMENT12,
		GL2.GL_COLOR_ATTACHMENT13,
		GL2.GL_COLOR_ATTACHMENT14,
		GL2.GL_COLOR_ATTACHMENT15,
	};

	/** GLコンテキスト */
	private GL2 gl;

	public FrameBufferManager(GL2 gl, Attachment... attachments) {
		// Texture parameters come from a default injector built on the same GL context.
		this(gl, new DefaultFrameBufferTexParameterInjector(gl), attachments);
	}
	
	public FrameBufferManager(GL2 gl, IFrameBufferTexParameterInjector injector, Attachment... attachments) {
		super(injector, attachments);
		this.gl = gl;
	}
	

	/* テクスチャの作成。テクスチャは複数枚作成可能 */
	@Override
	protected int[] createTexture(IntBuffer textures, int width, int height, IFrameBufferTexParameterInjector injector) {
		
		// Each pass generates one name, reads it back from index 0 and records it. For example,
		// num 3 yields three names in textureIds[0..2].
		int number = textures.capacity();
		int[] textureIds = new int[number];
		
		for(int i = 0; i < number; i++) {
			gl.glGenTextures(1, textures);
			int textureId = textures.get(0);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, textureId);
			// Null data reserves width by height RGBA storage with undefined contents. The
			// injector then sets parameters on the texture while it is still bound.
			gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA, width, height, 0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, null);
			injector.injectTextureParameter();
			// Unbinding keeps later texture calls elsewhere from altering this texture.
			gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
			
			textureIds[i] = textureId;
		}
		
		return textureIds;
	}
	
	/* 深度テクスチャの作成 */
	@Override
	protected int createDepthTexture(IntBuffer depthTextures, int width, int height, IFrameBufferTexParameterInjector injector) {
		gl.glGenTextures(1, depthTextures);
		int textureId = depthTextures.get(0);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, textureId);
		gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_DEPTH_COMPONENT, width, height, 0, GL2.GL_DEPTH_COMPONENT, GL2.GL_UNSIGNED_BYTE, null);
		injector.injectDepthTextureParameter();
		gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
		
		return textureId;
	}
	
	
	/* 深度バッファの作成 */
	@Override
	protected int createDepthBuffer(IntBuffer depthBuffers, int width, int height) {
		// Renderbuffers take no sampling parameters, so no injector is involved here. The new
		// renderbuffer is still bound on return.
		gl.glGenRenderbuffers(1, depthBuffers);
		int depthBufferId = depthBuffers.get(0);
		gl.glBindRenderbuffer(GL2.GL_RENDERBUFFER, depthBufferId);
		gl.glRenderbufferStorage(GL2.GL_RENDERBUFFER, GL2.GL_DEPTH_COMPONENT, width, height);
		return depthBufferId;
	}
	
	/**
	 * Creates an 8-bit stencil-index texture and sets its parameters through the injector's depth
	 * texture hook.
	 */
	@Override
	protected int createStencilTexture(IntBuffer stencilTextures, int width, int height, IFrameBufferTexParameterInjector injector) {
		gl.glGenTextures(1, stencilTextures);
		int textureId = stencilTextures.get(0);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, textureId);
		gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_STENCIL_INDEX8, width, height, 0, GL2.GL_STENCIL_INDEX, GL2.GL_UNSIGNED_BYTE, null);
		injector.injectDepthTextureParameter();
		gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
		
		return textureId;
	}
	
	@Override
	protected int createStencilBuffer(IntBuffer stencilBuffers, int width, int height) {
		gl.glGenRenderbuffers(1, stencilBuffers);
		int bufferId = stencilBuffers.get(0);
		gl.glBindRenderbuffer(GL2.GL_RENDERBUFFER, bufferId);
		gl.glRenderbufferStorage(GL2.GL_RENDERBUFFER, GL2.GL_STENCIL_INDEX8, width, height);
		return bufferId;
	}
	
	/**
	 * A combined depth and stencil renderbuffer, attached later at the single depth-stencil
	 * attachment point.
	 */
	@Override
	protected int createDepthStencilBuffer(IntBuffer depthStencilBuffers, int width, int height) {
		gl.glGenRenderbuffers(1, depthStencilBuffers);
		int bufferId = depthStencilBuffers.get(0);
		gl.glBindRenderbuffer(GL2.GL_RENDERBUFFER, bufferId);
		gl.glRenderbufferStorage(GL2.GL_RENDERBUFFER, GL2.GL_DEPTH_STENCIL, width, height);
		return bufferId;
	}
	

	/* フレームバッファの作成 */
	@Override
	protected int createFrameBuffer(IntBuffer framebuffers) {
		gl.glGenFramebuffers(1, framebuffers);
		int frameBufferId = framebuffers.get(0);
		// Binding first is required, because the attach calls below act on whichever framebuffer
		// is bound to GL_FRAMEBUFFER.
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, frameBufferId);
		
		// Relies on textureIds and the attachment names having been filled in by initialize before
		// this method runs.
		for(int i = 0; i < textureIds.length; i++)
			gl.glFramebufferTexture2D(GL2.GL_FRAMEBUFFER, GL_COLOR_ATTACHMENTS[i], GL2.GL_TEXTURE_2D, textureIds[i], 0);
		
		for(Attachment attachment : useAttachments) {
			switch(attachment) {
			case DEPTH_BUFFER:
				gl.glFramebufferRenderbuffer(GL2.GL_FRAMEBUFFER, GL2.GL_DEPTH_ATTACHMENT, GL2.GL_RENDERBUFFER, depthBufferId);
				break;
			case DEPTH_TEXTURE:
				gl.glFramebufferTexture2D(GL2.GL_FRAMEBUFFER, GL2.GL_DEPTH_ATTACHMENT, GL2.GL_TEXTURE_2D, depthTextureId, 0);
				break;
			case STENCIL_BUFFER:
				gl.glFramebufferRenderbuffer(GL2.GL_FRAMEBUFFER, GL2.GL_STENCIL_ATTACHMENT, GL2.GL_RENDERBUFFER, stencilBufferId);
				break;
			case STENCIL_TEXTURE:
				gl.glFramebufferTexture2D(GL2.GL_FRAMEBUFFER, GL2.GL_STENCIL_ATTACHMENT, GL2.GL_TEXTURE_2D, stencilTextureId, 0);
				break;
			case DEPTH_STENCIL_BUFFER:
				gl.glFramebufferRenderbuffer(GL2.GL_FRAMEBUFFER, GL2.GL_DEPTH_STENCIL_ATTACHMENT, GL2.GL_RENDERBUFFER, depthStencilBufferId);
				break;
			default:
			}
		}
		
		// Reports completeness to standard output while the new framebuffer is still bound.
		// Creation continues whatever the status.
		checkFramebufferStatus();
		
		// Restores the default framebuffer, so drawing after initialize goes to the window until
		// bind is called.
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);
		
		return frameBufferId;
	}
	

	/* フレームバッファ描画設定 */
	@Override
	public void bind() {
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, frameBufferId);
	}

	/* フレームバッファ描画終了 */
	@Override
	public void unbind() {
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);
	}
	
	/* フレームバッファへ出力するアタッチメントを選択 */
	@Override
	public void drawBuffers(int... drawbufferIds) {
		// Only the first argument is read. It swaps the texture at that index into color
		// attachment 0 of the currently bound framebuffer, so bind should come first. For example,
		// drawBuffers(2) sends output to textureIds[2].
		gl.glFramebufferTexture2D(GL2.GL_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0, GL2.GL_TEXTURE_2D, textureIds[drawbufferIds[0]], 0);
	}
	
	/* フレームバッファ出力終了 */
	@Override
	public void resetDrawBuffers() {
		// Selects the back buffer as the draw target, which applies to the default framebuffer
		// once unbind has run.
		gl.glDrawBuffer(GL2.GL_BACK);
	}
	
	@Override
	public void bindTexture(int index) {
		// The index must lie in 0..num-1 of the last initialize. The texture binds to the 2D
		// target of the active texture unit.
		gl.glBindTexture(GL2.GL_TEXTURE_2D, textureIds[index]);
	}

	@Override
	public void unbindTexture() {
		gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
	}

	@Override
	public void bindDepthTexture() {
		// depthTextureId stays 0 unless DEPTH_TEXTURE was requested, in which case this binds no
		// texture.
		gl.glBindTexture(GL2.GL_TEXTURE_2D, depthTextureId);
	}

	/* フレームバッファを削除する */
	@Override
	public void delete() {
		// Before the first initialize, textureIds is null and this throws NullPointerException.
		gl.glDeleteTextures(textureIds.length, textureIds, 0);
		// Frees each attachment through the IntBuffer that received its name at creation,
		// following the same set that initialize used.
		for(Attachment attachment : useAttachments) {
			switch(attachment) {
			case DEPTH_BUFFER:
				gl.glDeleteRenderbuffers(1, depthBuffers);
				break;
			case DEPTH_TEXTURE:
				gl.glDeleteTextures(1, depthTextures);
				break;
			case STENCIL_BUFFER:
				gl.glDeleteRenderbuffers(1, stencilBuffers);
				break;
			case STENCIL_TEXTURE:
				gl.glDeleteTextures(1, stencilTextures);
				break;
			case DEPTH_STENCIL_BUFFER:
				gl.glDeleteRenderbuffers(1, depthStencilBuffers);
				break;
			default:
			}
		}
		gl.glDeleteFramebuffers(1, framebuffers);
	}
	

	/**
	 * Maps the status of the bound framebuffer to a console message and returns true only for
	 * GL_FRAMEBUFFER_COMPLETE.
	 */
	private boolean checkFramebufferStatus() {
		int status = gl.glCheckFramebufferStatus(GL2.GL_FRAMEBUFFER);
		switch(status) {
		case GL2.GL_FRAMEBUFFER_COMPLETE:
			System.out.println("Framebuffer complete.");
			return true;
		case GL2.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
			System.out.println("[ERROR] Framebuffer incomplete: Attachment is NOT complete.");
			return false;
		case GL2.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
			System.out.println("[ERROR] Framebuffer incomplete: No image is attached to FBO.");
			return false;
		case GL2.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
			System.out.println("[ERROR] Framebuffer incomplete: Attached images have different dimensions.");
			return false;
		case GL2.GL_FRAMEBUFFER_INCOMPLETE_FORMATS:
			System.out.println("[ERROR] Framebuffer incomplete: Color attached images have different internal formats.");
			return false;
		case GL2.GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER:
			System.out.println("[ERROR] Framebuffer incomplete: Draw buffer.");
			return false;
		case GL2.GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER:
			System.out.println("[ERROR] Framebuffer incomplete: Read buffer.");
			return false;
		case GL2.GL_FRAMEBUFFER_UNSUPPORTED:
			System.out.println("[ERROR] Unsupported by FBO implementation.");
			return false;
		default:
			System.out.println("[ERROR] Unknow error.");
			return false;
		}
	}
}

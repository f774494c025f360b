/*
 * Holds the GL object names for an offscreen render target and drives their creation through
 * abstract create methods that a subclass implements for a concrete GL API. initialize builds the
 * color textures, then each requested depth or stencil attachment, then the framebuffer that ties
 * them together. Each init helper allocates an IntBuffer, passes it to its create method, and
 * keeps both the buffer and the returned name in protected fields, where delete and the binding
 * methods reach them later. Calling initialize again, for example with new dimensions, first
 * deletes the previous objects and then rebuilds everything.
 */
package mmd.framebuffer;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import mmd.framebuffer.injector.FrameBufferTexParameterInjectorAdapter;
import mmd.framebuffer.injector.IFrameBufferTexParameterInjector;

public abstract class AbstractFrameBufferManager {

	/** テクスチャ設定 */
	protected int[] textureIds;
	/**
	 * Its capacity equals the num given to initialize, and the subclass reads that capacity as the
	 * number of color textures to create.
	 */
	protected IntBuffer textures;

	/** 深度テクスチャ設定 */
	protected int depthTextureId;
	protected IntBuffer depthTextures;
	
	/** ステンシルテクスチャ設定 */
	protected int stencilTextureId;
	protected IntBuffer stencilTextures;
	
	/** 深度バッファ設定 */
	protected int depthBufferId;
	protected IntBuffer depthBuffers;
	
	/** ステンシルバッファ設定 */
	protected int stencilBufferId;
	protected IntBuffer stencilBuffers;
	
	/** 深度ステンシルバッファ設定 */
	protected int depthStencilBufferId;
	protected IntBuffer depthStencilBuffers;
	
	/** フレームバッファ設定 */
	protected int frameBufferId;
	protected IntBuffer framebuffers;
	
	/** フレームバッファに設定するテクスチャに対するパラメタ設定 */
	protected IFrameBufferTexParameterInjector texParameterInjector;
	
	/** フレームバッファに設定する属性 */
	protected Set<Attachment> useAttachments;

	/** 初回のフレームバッファ生成か */
	protected boolean isFisrtInitialized;
	
	public AbstractFrameBufferManager() {
		// By default the manager uses separate depth and stencil renderbuffers and no depth or
		// stencil textures.
		this(Attachment.DEPTH_BUFFER, Attachment.STENCIL_BUFFER);
	}

	public AbstractFrameBufferManager(Attachment... attachments) {
		// The varargs are copied into a new HashSet, so passing DEPTH_BUFFER twice yields one
		// depth attachment.
		this(new HashSet<Attachment>(Arrays.asList(attachments)), new FrameBufferTexParameterInjectorAdapter());
	}

	public AbstractFrameBufferManager(Set<Attachment> attachments) {
		this(attachments, new FrameBufferTexParameterInjectorAdapter());
	}

	public AbstractFrameBufferManager(IFrameBufferTexParameterInjector injector, Attachment... attachments) {
		useAttachments = new HashSet<Attachment>(Arrays.asList(attachments));
		texParameterInjector = injector;
	}

	public AbstractFrameBufferManager(Set<Attachment> attachments, IFrameBufferTexParameterInjector injector) {
		// Stores the caller's set itself, so later changes to it also change what initialize and
		// delete iterate over.
		useAttachments = attachments;
		texParameterInjector = injector;
	}

	/**
	 * フレームバッファを初期化する。
	 * 
	 */
	public void initialize(int num, int width, int height) {
		
		// On the first call there is nothing to free, so delete runs only for re-initialization.
		if(isFisrtInitialized)
			delete();
		
		// The textures and attachments must exist before initFrameBuffer, because creating the
		// framebuffer attaches the names that these steps store in fields.
		initTexture(num, width, height);

		for(Attachment attachment : useAttachments) {
			switch(attachment) {
			case DEPTH_BUFFER:
				initDepthBuffer(width, height);
				break;
			case DEPTH_TEXTURE:
				initDepthTexture(width, height);
				break;
			case STENCIL_BUFFER:
				initStencilBuffer(width, height);
				break;
			case STENCIL_TEXTURE:
				initStencilTexture(width, height);
				break;
			case DEPTH_STENCIL_BUFFER:
				initDepthStencilBuffer(width, height);
				break;
			default:
			}
		}

		initFrameBuffer();
		
		if(!isFisrtInitialized) {
			isFisrtInitialized = true;
		}
	}

	protected void initTexture(int num, int width, int height) {
		// A num of 0 gives an empty textureIds array, so the framebuffer then gets no color
		// attachment.
		textures = IntBuffer.allocate(num);
		textureIds = createTexture(textures, width, height, texParameterInjector);
	}
	
	protected void initDepthTexture(int width, int height) {
		depthTextures = IntBuffer.allocate(1);
		depthTextureId = createDepthTexture(depthTextures, width, height, texParameterInjector);
	}
	
	protected void initDepthBuffer(int width, int height) {
		depthBuffers = IntBuffer.allocate(1);
		depthBufferId = createDepthBuffer(depthBuffers, width, height);
	}
	
	protected void initStencilTexture(int width, int height) {
		stencilTextures = IntBuffer.allocate(1);
		stencilTextureId = createStencilTexture(stencilTextures, width, height, texParameterInjector);
	}
	
	protected void initStencilBuffer(int width, int height) {
		stencilBuffers = IntBuffer.allocate(1);
		stencilBufferId = createStencilBuffer(stencilBuffers, width, height);
	}
	
	protected void initDepthStencilBuffer(int width, int height) {
		depthStencilBuffers = IntBuffer.allocate(1);
		depthStencilBufferId = createDepthStencilBuffer(depthStencilBuffers, width, height);
	}
	
	protected void initFrameBuffer() {
		framebuffers = IntBuffer.allocate(1);
		frameBufferId = createFrameBuffer(framebuffers);
	}
	
	/**
	 * フレームバッファ描画の準備を行う。
	 */
	public abstract void bind();

	/**
	 * フレームバッファ描画の終了を行う。
	 */
	public abstract void unbind();

	/**
	 * フレームバッファに書き込むアタッチメントを指定する。
	 */
	public abstract void drawBuffers(int... drawbufferIds);
	
	public abstract void resetDrawBuffers();
	
	public abstract void bindTexture(int index);
	
	public abstract void unbindTexture();
	
	public abstract void bindDepthTexture();


	/**
	 * テクスチャを作成する。
	 */
	protected abstract int[] createTexture(IntBuffer textures, int width, int height, IFrameBufferTexParameterInjector injector);
	
	/**
	 * 深度テクスチャを作成する。
	 */
	protected abstract int createDepthTexture(IntBuffer textures, int width, int height, IFrameBufferTexParameterInjector injector);

	/**
	 * 深度バッファを作成する。
	 */
	protected abstract int createDepthBuffer(IntBuffer depthBuffers, int width, int height);
	
	/**
	 * ステンシルテクスチャを作成する。
	 */
	protected abstract int createStencilTexture(IntBuffer textures, int width, int height, IFrameBufferTexParameterInjector injector);

	/**
	 * ステンシルバッファを作成する。
	 */
	protected abstract int createStencilBuffer(IntBuffer stencilBuffers, int width, int height);
	
	/**
	 * 深度ステンシルバッファを作成する。
	 */
	protected abstract int createDepthStencilBuffer(IntBuffer depthStencilBuffers, int width, int height);

	/**
	 * フレームバッファを作成する。
	 */
	protected abstract int createFrameBuffer(IntBuffer framebuffers);

	/**
	 * 設定したフレームバッファを削除する。
	 */
	public abstract void delete();
	
	public enum Attachment {
		DEPTH_BUFFER,
		DEPTH_TEXTURE,
		STENCIL_BUFFER,
		STENCIL_TEXTURE,
		DEPTH_STENCIL_BUFFER,
	};
}

/*
 * Loads textures for desktop OpenGL through JOGL. doReadImage reads a BufferedImage from parentDir
 * and the texture's file name. load turns it into a GL texture with linear filtering and per-type
 * wrapping, using the GL2 object given at construction for every call, deletion included.
 */
package mmd.texture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.media.opengl.GL2;

import mmd.type.TextureInfo;
import mmd.util.ImageUtil;

/**
 * JOGL GL2 のテクスチャ管理.<br>
 * 画像は ImageUtil(TGA は TGAReader)で読み、画素の int(0xAABBGGRR)をそのまま RGBA で転送する.
 */
public class GL2TextureManager extends AbstractGLTextureManager<BufferedImage> {

	private GL2 gl;

	public GL2TextureManager(GL2 gl, String textureDir, String toonTextureDir) {
		super(textureDir, toonTextureDir);
		this.gl = gl;
	}

	@Override
	protected BufferedImage doReadImage(TextureInfo textureInfo, String parentDir, IntBuffer intBuffer, Type type) {
		try {
			// An IOException is printed and turned into null, so no exception reaches the caller.
			return ImageUtil.load(new File(parentDir, textureInfo.fileName));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void load(TextureInfo textureInfo, IntBuffer intBuffer, Type type, BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		// Alpha comes from the colour model, so an image type with an alpha channel counts even if
		// every pixel is opaque.
		textureInfo.hasAlpha = image.getColorModel().hasAlpha();

		gl.glGenTextures(1, intBuffer);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, intBuffer.get(0));
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
		// トゥーンは端の色が繰り返されないように
		int wrap = Type.TOON == type ? GL2.GL_CLAMP_TO_EDGE : GL2.GL_REPEAT;
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, wrap);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, wrap);
		// getRGB with a scan size of width returns width * height ints, rows packed back to back
		// from the top row. For example, a 4 by 2 image gives 8 ints.
		gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA, width, height, 0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE,
				IntBuffer.wrap(image.getRGB(0, 0, width, height, null, 0, width)));
		gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
	}

	@Override
	protected void deleteTextures(int[] ids) {
		gl.glDeleteTextures(ids.length, ids, 0);
	}
}

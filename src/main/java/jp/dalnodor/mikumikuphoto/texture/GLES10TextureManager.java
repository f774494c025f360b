/*
 * Turns texture images into GL ES 1.0 textures for the shared manager base. doReadImage reads a
 * Bitmap through ResourceManager, and load uploads it through the GL10 object given at
 * construction, which deleteTextures also uses.
 */
package jp.dalnodor.mikumikuphoto.texture;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.dalnodor.mikumikuphoto.resource.ResourceManager;

import mmd.texture.AbstractGLTextureManager;
import mmd.type.TextureInfo;

/**
 * GLES10でテクスチャを読み込む。トゥーンは共通のトゥーン用フォルダから読む。
 */
public class GLES10TextureManager extends AbstractGLTextureManager<Bitmap> {

	private GL10 gl;

	public GLES10TextureManager(GL10 gl, String textureDir) {
		super(textureDir, ResourceManager.getToonDirPath());
		this.gl = gl;
	}

	@Override
	protected Bitmap doReadImage(TextureInfo textureInfo, String parentDir, IntBuffer intBuffer, Type type) {
		try {
			// A read failure is logged with the file name and yields null instead of an exception.
			return ResourceManager.readTextureImage(parentDir, textureInfo.fileName);
		} catch (IOException e) {
			Log.e("GLES10TextureManager", "read error:" + textureInfo.fileName, e);
			return null;
		}
	}

	@Override
	protected void load(TextureInfo textureInfo, IntBuffer intBuffer, Type type, Bitmap image) {
		textureInfo.hasAlpha = image.hasAlpha();

		// The generated texture name lands at index 0 of intBuffer, which is where the bind reads
		// it.
		gl.glGenTextures(1, intBuffer);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, intBuffer.get(0));
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		// Only level 0 is uploaded, so the linear filters above are what keep the texture usable
		// without mipmaps. Wrap modes stay at the GL default.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
	}

	@Override
	protected void deleteTextures(int[] ids) {
		gl.glDeleteTextures(ids.length, ids, 0);
	}
}

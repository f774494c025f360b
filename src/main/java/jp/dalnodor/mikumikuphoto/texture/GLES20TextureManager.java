/*
 * Plays the same role as the GLES10 manager, but through the static GLES20 calls. It holds no GL
 * object and acts on whatever context is current on the calling thread, and it chooses the wrap
 * mode per texture type.
 */
package jp.dalnodor.mikumikuphoto.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.nio.IntBuffer;

import jp.dalnodor.mikumikuphoto.resource.ResourceManager;

import mmd.texture.AbstractGLTextureManager;
import mmd.type.TextureInfo;

/**
 * GLES20でテクスチャを読み込む。トゥーンは共通のトゥーン用フォルダから読む。
 */
public class GLES20TextureManager extends AbstractGLTextureManager<Bitmap> {

	public GLES20TextureManager(String textureDir) {
		super(textureDir, ResourceManager.getToonDirPath());
	}

	@Override
	protected Bitmap doReadImage(TextureInfo textureInfo, String parentDir, IntBuffer intBuffer, Type type) {
		try {
			// On an IOException the error is logged and null is returned, so nothing is thrown
			// from here.
			return ResourceManager.readTextureImage(parentDir, textureInfo.fileName);
		} catch (IOException e) {
			Log.e("GLES20TextureManager", "read error:" + textureInfo.fileName, e);
			return null;
		}
	}

	@Override
	protected void load(TextureInfo textureInfo, IntBuffer intBuffer, Type type, Bitmap image) {
		textureInfo.hasAlpha = image.hasAlpha();

		GLES20.glGenTextures(1, intBuffer);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, intBuffer.get(0));
		// トゥーンは端の色が回り込まないようにする
		int wrap = Type.TOON == type ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
		// Unbinding leaves GL_TEXTURE_2D at 0, so later parameter calls cannot change this texture
		// by accident.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}

	@Override
	protected void deleteTextures(int[] ids) {
		GLES20.glDeleteTextures(ids.length, ids, 0);
	}
}

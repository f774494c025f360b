/*
 * Loads textures by file name through two cache layers. textureMap holds the finished TextureInfo,
 * keyed by file name. imageMap holds decoded images, keyed by directory and name, when
 * useImageCache is set. Each public load method picks a directory and a Type and calls getTexture,
 * which calls createTextureData, which calls readImage and then the subclass load hook that writes
 * the GL texture id. Subclasses supply image decoding, upload and deletion; clear frees every
 * cached id and, if asked, the images.
 */
package mmd.texture;

import java.io.IOException;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import mmd.type.TextureInfo;

public abstract class AbstractGLTextureManager<Image> implements IGLTextureManager {

	/**
	 * Turns a toon index into a two-digit name, so 3 becomes toon03.bmp.
	 */
	protected final static String TOON_TEXTURE_FORMAT = "toon%02d.bmp";
	
	public enum Type {
		NORMAL, TOON, SPHERE
	}
	
	
	/**
	 * Keyed by file name alone, with no directory or type. The same name asked for from two
	 * directories or as two types returns whichever entry was cached first.
	 */
	protected Map<String, TextureInfo> textureMap = new HashMap<String, TextureInfo>();
	/**
	 * Keyed by createImageKey, which joins the directory and the file name with an underscore.
	 */
	protected Map<String, Image> imageMap = new HashMap<String, Image>();

	protected boolean useImageCache;

	protected String textureDir;
	protected String toonTextureDir;
	
	public AbstractGLTextureManager(String textureDir, String toonTextureDir, boolean useImageCache) {
		this.textureDir = textureDir;
		this.toonTextureDir = toonTextureDir;
		
		this.useImageCache = useImageCache;
	}

	public AbstractGLTextureManager(String textureDir, String toonTextureDir) {
		this(textureDir, toonTextureDir, true);
	}
	
	@Override
	public TextureInfo loadTexture(String textureFileName) throws IOException {
		return getTexture(textureDir, textureFileName, Type.NORMAL);
	}

	@Override
	public TextureInfo loadSphereTexture(String textureFileName) throws IOException {
		return getTexture(textureDir, textureFileName, Type.SPHERE);
	}

	@Override
	public TextureInfo loadToonTexture(String textureFileName) throws IOException {
		// Looks in textureDir, not toonTextureDir.
		return getTexture(textureDir, textureFileName, Type.TOON);
	}

	@Override
	public TextureInfo loadToonTexture(int toonIndex) throws IOException {
		
		// Index 0 uses the one-digit name toon0.bmp. Every other index goes through the format, so
		// 10 becomes toon10.bmp.
		if (0 == toonIndex) {
			return getTexture(toonTextureDir, "toon0.bmp", Type.TOON);
		
		} else {
			return getTexture(toonTextureDir, String.format(TOON_TEXTURE_FORMAT, toonIndex), Type.TOON);
		}
	}

	@Override
	public TextureInfo loadToonTextureEx(String textureFileName) throws IOException {
		
		// Tries textureDir first and falls back to toonTextureDir only when that load gives null.
		// Because textureMap keys on the name alone, a name already cached from either directory
		// is returned without searching.
		TextureInfo textureInfo = getTexture(textureDir, textureFileName, Type.TOON);
		if (null == textureInfo) {
			textureInfo = getTexture(toonTextureDir, textureFileName, Type.TOON);
		}
		return textureInfo;
	}
	
	
	protected TextureInfo getTexture(String parentDir, String textureFileName, Type type) throws IOException {
		// A null result is not stored, so a missing texture is tried again on every later call.
		if (!textureMap.containsKey(textureFileName)) {

			TextureInfo textureInfo = createTextureData(parentDir, textureFileName, type);
			if (null != textureInfo) {
				textureMap.put(textureFileName, textureInfo);
			}
		}
		return textureMap.get(textureFileName);
	}
	
	protected TextureInfo createTextureData(String parentDir, String textureFileName, Type type) throws IOException {
		
		// One-slot buffer through which the subclass hooks return the texture id; slot 0 is read
		// after load.
		IntBuffer intBuffer = IntBuffer.allocate(1);
		
		TextureInfo textureInfo = new TextureInfo();
		textureInfo.fileName = textureFileName;

		
		// A null image ends the load with null, so getTexture caches nothing for this name.
		Image image = readImage(parentDir, textureFileName, type, intBuffer, textureInfo);
		if (null == image) {
			return null;
		}
		
		load(textureInfo, intBuffer, type, image);

		textureInfo.id = intBuffer.get(0);
		return textureInfo;
	}

	protected Image readImage(String parentDir, String textureFileName, Type type,
			IntBuffer intBuffer, TextureInfo textureInfo) {
		
		if (useImageCache) {
			
			// Images are cached per directory and name. After clear(false), textures are rebuilt
			// from the kept images without decoding them again.
			String key = createImageKey(parentDir, textureFileName);
			
			if (!imageMap.containsKey(key)) {

				// doReadImage gets parentDir but not textureFileName; the name reaches it only
				// through textureInfo.fileName, set in createTextureData.
				Image image = doReadImage(textureInfo, parentDir, intBuffer, type);
				// A null image is not cached, so a failed read is tried again next time.
				if (null != image) {
					imageMap.put(key, image);
				}
			}
			// On a cache hit doReadImage is not called, so anything it would write into this
			// textureInfo or intBuffer is skipped for repeat reads.
			return imageMap.get(key);
			
		} else {
			
			return doReadImage(textureInfo, parentDir, intBuffer, type);
		}
	}
	
	protected String createImageKey(String parentDir, String textureFileName) {
		// For example, "tex" and "a.bmp" give "tex_a.bmp".
		return parentDir + "_" + textureFileName;
	}
	
	protected abstract Image doReadImage(TextureInfo textureInfo, String parentDir, IntBuffer intBuffer, Type type);
	
	protected abstract void load(TextureInfo textureInfo, IntBuffer intBuffer, Type type, Image image);

	@Override
	public void clear() {
		clear(true);
	}
	
	@Override
	public void clear(boolean clearImageCache) {
		// Each cached id is passed to the subclass hook on its own before the map is emptied.
		for (TextureInfo textureInfo : textureMap.values()) {
			deleteTextures(new int[] { textureInfo.id });
		}
		textureMap.clear();
		
		// Images are dropped only when asked and when caching is on. claerImage runs before
		// imageMap is emptied, so an override can still reach the cached images.
		if (clearImageCache && useImageCache) {
			claerImage();
			imageMap.clear();
		}
	}
	
	/**
	 * Empty hook that a subclass can override to release image resources before the image map is
	 * cleared.
	 */
	protected void claerImage() {
	}
	
	protected abstract void deleteTextures(int[] ids);
}

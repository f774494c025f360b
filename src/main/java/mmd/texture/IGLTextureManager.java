package mmd.texture;

import java.io.IOException;

import mmd.type.TextureInfo;

/**
 * The loaders store whatever these methods return. In AbstractGLTextureManager a texture that
 * cannot be read comes back as null, and a file name that was already loaded returns the same
 * cached TextureInfo.
 */
public interface IGLTextureManager {
	
	/**
	 * 通常のテクスチャを読み込む.<br>
	 */
	TextureInfo loadTexture(String textureFileName) throws IOException;

	/**
	 * 球のテクスチャを読み込む.<br>
	 */
	TextureInfo loadSphereTexture(String textureFileName) throws IOException;

	/**
	 * トゥーンのテクスチャを読み込む.<br>
	 * 
	 * ※ EXでもある場合は別途設定する必要あり.<br>
	 * そのメソッドは loadToonTextureEx(String)参照.<br>
	 */
	TextureInfo loadToonTexture(String textureFileName) throws IOException;

	/**
	 * トゥーンのテクスチャを読み込む.<br>
	 * 検索するフォルダはテクスチャ読み込み用フォルダ→共通トゥーン用の順で検索する.<br>
	 * 
	 * 名前が一致したものを返す.<br>
	 * 
	 * テクスチャ読み込み用フォルダにある同名のテクスチャが優先されるので、<br>
	 * メソッド名にEXが付く.<br>
	 */
	TextureInfo loadToonTextureEx(String textureFileName) throws IOException;
	
	/**
	 * トゥーンのテクスチャを読み込む.<br>
	 * ToonIndexからテクスチャファイル名を作成(toon##.bmp)し、<br>
	 * 共通のテクスチャ読み込み用フォルダにあるものを読み込む.<br>
	 * 
	 * @param toonIndex トゥーンの番号
	 */
	TextureInfo loadToonTexture(int toonIndex) throws IOException;
	
	/**
	 * 全てクリアする.
	 */
	void clear();
	
	
	/**
	 * 全てクリアする.<br>
	 * 
	 * @param clearImageCache
	 * falseの場合はImageのキャッシュを残し、テクスチャデータのみ解放する.<br>
	 * clear()を呼んだ時は全てをクリアする.<br>
	 * 
	 * trueにするとImageも全てクリアする.
	 */
	void clear(boolean clearImageCache);

}

/*
 * Holds one loaded texture: its file name, GL id and two alpha flags. createTextureData sets the
 * name and id but not the flags.
 */
package mmd.type;

public class TextureInfo {

	public String fileName;
	
	public int id;

	public boolean hasAlpha;

	public boolean requiredAlphaTest;
}

package mmd.type;

public class TextureUV {

	public float u;

	public float v;

	/**
	 * Fills every slot with a (0, 0) instance rather than leaving nulls.
	 */
	public static TextureUV[] createArray(int i) {
		TextureUV array[] = new TextureUV[i];
		for (int j = 0; j < i; j++) array[j] = new TextureUV();

		return array;
	}

	public void setValue(TextureUV textureuv) {
		u = textureuv.u;
		v = textureuv.v;
	}
}

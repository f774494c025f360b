/*
 * Holds one u, v texture coordinate pair, with a bulk allocator and an in-place copy.
 */
package mmd.type;

public class TextureUV {

	public float u;

	public float v;

	public static TextureUV[] createArray(int length) {
		TextureUV array[] = new TextureUV[length];
		// Each slot gets a new zeroed pair, so the array can be written through setValue without
		// null checks.
		for (int i = 0; i < length; i++) array[i] = new TextureUV();

		return array;
	}

	public void setValue(TextureUV uv) {
		u = uv.u;
		v = uv.v;
	}
}

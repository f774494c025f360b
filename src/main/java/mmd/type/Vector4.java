/*
 * Plain holder of four public floats with no behaviour; all of them start at zero.
 */
package mmd.type;

/**
 * 4次元ベクタ(PMXの追加UVなど).
 */
public class Vector4 {
	public float x;
	public float y;
	public float z;
	public float w;
}

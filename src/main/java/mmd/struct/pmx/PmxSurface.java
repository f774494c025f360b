/*
 * One face given as three integer indices p, q and r.
 */
package mmd.struct.pmx;

public class PmxSurface {
	public int p;
	public int q;
	public int r;
}

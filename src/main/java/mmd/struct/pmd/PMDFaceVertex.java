/*
 * One vertex offset within a face morph: the vertex index it targets and its position vector.
 */
package mmd.struct.pmd;

import mmd.type.Vector3;

public class PMDFaceVertex {
	public int index;
	public Vector3 positionVector;
}

/*
 * PMD morph entry: a named set of vertex offsets exposed through IMorph.
 */
package mmd.struct.pmd;

import mmd.struct.IMorph;

public class PMDFace implements IMorph {

	public String name;
	public int vertexCount;
	public int type;
	public PMDFaceVertex[] vertices;
	public String englishName;

	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getEnglishName() {
		return this.englishName;
	}

	@Override
	public int getControlType() {
		// The raw type value is reported as the control type.
		return this.type;
	}

}

/*
 * Writes face vertex positions into a vertex array, either outright or blended from a starting
 * array. Each method returns the indices it wrote, in face-vertex order, with one entry per face
 * vertex, so repeated indices appear twice.
 */
package mmd.renderer;

import java.util.ArrayList;
import java.util.List;

import mmd.struct.pmd.PMDFaceVertex;
import mmd.type.Vector3;

public class FaceChanger {

	public static List<Integer> setFace(PMDFaceVertex[] faceVertexArray, Vector3[] transformVertexArray) {
		List<Integer> vbochangeIndexList = new ArrayList<Integer>();
		for (PMDFaceVertex faceVertex : faceVertexArray) {
			transformVertexArray[faceVertex.index].setValue(faceVertex.positionVector);
			vbochangeIndexList.add(faceVertex.index);
		}
		return vbochangeIndexList;
	}
	
	/**
	 * Blends from the target array's own current values, and the list of indices is discarded.
	 */
	public static void blendFace(PMDFaceVertex[] faceVertexArray, Vector3[] transformVertexArray, float blendRatio) {
		blendFace(faceVertexArray, transformVertexArray, transformVertexArray, blendRatio);
	}
	
	public static List<Integer> blendFace(PMDFaceVertex[] faceVertexArray, Vector3[] transformVertexArray, Vector3[] fromVertexArray, float blendRatio) {
		List<Integer> vbochangeIndexList = new ArrayList<Integer>();
		for (PMDFaceVertex faceVertex : faceVertexArray) {
			// The start value comes from fromVertexArray at the same index, so passing the target
			// array as both blends in place.
			transformVertexArray[faceVertex.index]
					.setValueWithLerp(fromVertexArray[faceVertex.index], faceVertex.positionVector, blendRatio);
			vbochangeIndexList.add(faceVertex.index);
		}
		return vbochangeIndexList;
	}

}

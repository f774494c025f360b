/*
 * Groups PMD faces or generic morphs into lists keyed by their face type, and copies Vector3
 * arrays element by element.
 */
package mmd.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mmd.MMDConstants;
import mmd.struct.IMorph;
import mmd.struct.pmd.PMDFace;
import mmd.type.Vector3;

public class MMDUtil {

	/**
	 * Codes equal to BASE are left out. Each remaining face joins the list for its type, so each
	 * list keeps input order, and a type with no faces gets no key.
	 */
	public static Map<MMDConstants.FaceType,List<PMDFace>> toFaceTypeMap(final PMDFace[] faces){
		final Map<MMDConstants.FaceType,List<PMDFace>> map=new HashMap<MMDConstants.FaceType,List<PMDFace>>();
		for(PMDFace face:faces){
			if(MMDConstants.FaceType.BASE.toCode()==face.type)
				continue;
			MMDConstants.FaceType faceType=null;
			try{
				faceType=MMDConstants.FaceType.fromCode(face.type);
			}catch(Exception e){
				// unknown codes are grouped under a null key
			}
			if(!map.containsKey(faceType))
				map.put(faceType,new ArrayList<PMDFace>());
			map.get(faceType).add(face);
		}
		return map;
	}

	/**
	 * Same grouping as the PMDFace version, reading the code from getControlType instead of the
	 * type field.
	 */
	public static <Morph extends IMorph> Map<MMDConstants.FaceType,List<Morph>> toFaceTypeMap(final Morph[] morphs){
		final Map<MMDConstants.FaceType,List<Morph>> map=new HashMap<MMDConstants.FaceType,List<Morph>>();
		for(Morph morph:morphs){
			if(MMDConstants.FaceType.BASE.toCode()==morph.getControlType())
				continue;
			MMDConstants.FaceType faceType=null;
			try{
				faceType=MMDConstants.FaceType.fromCode(morph.getControlType());
			}catch(Exception e){
				// unknown codes are grouped under a null key
			}
			if(!map.containsKey(faceType))
				map.put(faceType,new ArrayList<Morph>());
			map.get(faceType).add(morph);
		}
		return map;
	}

	/**
	 * Each element is rebuilt with new Vector3(source[i]) into a fresh array of the same length,
	 * so the result shares no Vector3 objects with the source.
	 */
	public static Vector3[] copyVectors(final Vector3[] source){
		final Vector3[] vectors=new Vector3[source.length];
		for(int i=0;i<vectors.length;i++)
			vectors[i]=new Vector3(source[i]);
		return vectors;
	}

}

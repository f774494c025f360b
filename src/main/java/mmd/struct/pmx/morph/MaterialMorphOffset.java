/*
 * One entry of a material morph, with colour, shininess, edge and texture coefficients that
 * MaterialMorpher blends by ratio.
 */
package mmd.struct.pmx.morph;

public class MaterialMorphOffset implements IMorphOffset 
{
	/**
	 * The value -1 applies this entry to every material.
	 */
	public int materialIndex;//材質Index
	/**
	 * 0 selects the multiply branch in MaterialMorpher; any other value selects the add branch.
	 */
	public byte offsetCalclationType;
	public float[] diffuse;
	public float[] specular;
	public float specularCoefficient;
	public float[] ambient;
	public float[] edgeColor;
	public float edgeSize;
	
	// 追加での対応
	public float[] textureCoefficient;
	public float[] sphereTextureCoefficient;
	public float[] toonTextureCoefficient;
}

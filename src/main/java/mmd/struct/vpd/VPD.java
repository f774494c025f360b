/*
 * Holds the result of reading a VPD pose file: a bone count, the bone array and a parent file
 * name. boneCount is not tied to bones.length here.
 */
package mmd.struct.vpd;

/**
 * VPDファイル(ポーズデータ)の読み込み結果.
 */
public class VPD {

	public int boneCount;

	public VPDBone[] bones;
	
	public String parentFileName;

}

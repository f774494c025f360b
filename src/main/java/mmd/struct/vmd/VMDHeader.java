/*
 * Holds the two strings read from a VMD header, the magic and the model name.
 */
package mmd.struct.vmd;

/**
 * VMDファイルのヘッダ情報.
 */
public class VMDHeader {

	public String magic;
	
	public String modelName;
	
}

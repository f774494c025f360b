/*
 * Holds the PMX header: magic, version, text encoding, the count of additional UVs, and the byte
 * width of each kind of index.
 */
package mmd.struct.pmx;

public class PMXHeader {
	public String magic;// 4Byte
	public float version;
	public byte headerDataSize;
	// size表示索引的数据宽度
	public byte encodeType;// Encoding.UTF_16/UTF-8
	public byte addUVCount;
	public byte vertexIndexSize;
	public byte textureIndexSize;
	public byte materialIndexSize;
	public byte boneIndexSize;
	public byte morphIndexSize;
	public byte rigidIndexSize;
}

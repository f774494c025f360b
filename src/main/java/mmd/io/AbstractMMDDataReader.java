/*
 * Builds the composite values of model data (vectors, quaternions, UVs, colours and float arrays)
 * from repeated readFloat calls. Primitive reads, positioning and closing are left to subclasses.
 * Each composite reads its components in x, y, z, w or u, v order, so the byte layout must follow
 * that order. readAscii goes through a replaceable text reader, which starts as a Shift_JIS
 * DefaultTextReader bound to this reader.
 */
package mmd.io;

import mmd.io.text.DefaultTextReader;
import mmd.io.text.ITextReader;
import mmd.type.Quaternion;
import mmd.type.TextureUV;
import mmd.type.Vector3;
import mmd.type.Vector4;

public abstract class AbstractMMDDataReader implements IMMDDataReader {

    /**
     * テキストreader
     */
    protected ITextReader textReader = new DefaultTextReader(this, "Shift_JIS");

    /**
     * byte[] バッファからascii形式の文字列を読み込みます。読み込み後にtrimは行いません
     * 
     * @return
     * @throws Exception
     */
    @Override
    public String readAscii(int byteLength) throws Exception {
	return textReader.read(byteLength);
    }

    @Override
    public Vector3 readVector3() {
	Vector3 vector = new Vector3();
	vector.x = readFloat();
	vector.y = readFloat();
	vector.z = readFloat();
	return vector;
    }

    @Override
    public Vector4 readVector4() {
	Vector4 vectors = new Vector4();
	vectors.x = readFloat();
	vectors.y = readFloat();
	vectors.z = readFloat();
	vectors.w = readFloat();
	return vectors;
    }

    @Override
    public Quaternion readQuaternion() {
	final float x = readFloat();
	final float y = readFloat();
	final float z = readFloat();
	final float w = readFloat();
	return new Quaternion(x, y, z, w);
    }

    @Override
    public TextureUV readTextureUV() {
	TextureUV texUV = new TextureUV();
	texUV.u = readFloat();
	texUV.v = readFloat();
	return texUV;
    }

    @Override
    public float[] readRGBA() {
	return readFloatArray(4);
    }
    
    @Override
    public float[] readRGB() {
	// Returns four elements although only three floats are read, with alpha fixed at 1, so callers
	// get the same shape as readRGBA; for example, 0.5, 0.2, 0.1 becomes [0.5, 0.2, 0.1, 1.0].
	float[] rgba = new float[4];
	for(int i = 0; i < 3; i++) {
	    rgba[i] = readFloat();
	}
	rgba[3] = 1f;
	return rgba;
    }

    /**
     * float配列を読み込む
     * 
     * @param dataNum 読み込むデータ数
     * @return　結果
     */
    public float[] readFloatArray(final int dataNum) {
	// A dataNum of 0 gives an empty array and consumes no bytes; a negative count throws
	// NegativeArraySizeException.
	float[] datas = new float[dataNum];

	for (int i = 0; i < dataNum; i++) {
	    datas[i] = readFloat();
	}
	return datas;
    }

    /**
     * textReader
     * 
     * @return the textReader
     */
    @Override
    public ITextReader getTextReader() {
	return textReader;
    }

    /**
     * textReader
     * 
     * @param textReader the textReader to set
     */
    @Override
    public void setTextReader(ITextReader textReader) {
	// Later readAscii calls decode through the new reader.
	this.textReader = textReader;
    }

}

package mmd.io;

import java.io.IOException;

import mmd.io.text.ITextReader;
import mmd.type.Quaternion;
import mmd.type.TextureUV;
import mmd.type.Vector3;
import mmd.type.Vector4;

/**
 * MMDデータリーダー
 * 
 */
public interface IMMDDataReader {

    /**
     * byte[] バッファからascii形式の文字列を読み込みます。読み込み後にtrimは行いません
     * 
     * @param byteLength バイナリ長
     * @return 文字列
     * @throws Exception 例外
     */
    public String readAscii(final int byteLength) throws Exception;

    /**
     * Releases the underlying file or stream.
     */
    public void close() throws IOException;

    /**
     * short値。符号なしの場合はunsignedShortを呼び出す
     * 
     * @return
     */
    public short readShort();

    /**
     * unsignedShort
     * 
     * @return
     */
    public int readUnsignedShort();

    /**
     * byte値
     * 
     * @return
     */
    public byte readByte();

    /**
     * unsingedByte
     * 
     * @return
     */
    public int readUnsignedByte();

    /**
     * int値
     * 
     * @return
     */
    public int readInt();

    /**
     * char値
     * 
     * @return
     */
    public char readChar();

    /**
     * Vector3値
     * 
     * @return
     */
    public Vector3 readVector3();

    /**
     * Vector4値
     * 
     * @return
     */
    public Vector4 readVector4();

    /**
     * Quaternion値
     * 
     * @return
     */
    public Quaternion readQuaternion();

    /**
     * Primitive reads advance the position by the value's byte size.
     */
    public float readFloat();

    /**
     * 残りデータがあるか
     * 
     * @return trueの場合は残りデータあり
     */
    public boolean hasRemaining();

    /**
     * 現在の位置を取得する
     * 
     * @return
     */
    public int position();

    /**
     * 現在の位置のセット
     * 
     * @param newPosition
     */
    public void position(final int newPosition);

    /**
     * read
     * 
     * @return　read
     */
    public int read();

    /**
     * textReader
     * 
     * @return the textReader
     */
    public ITextReader getTextReader();

    /**
     * textReader
     * 
     * @param textReader the textReader to set
     */
    public void setTextReader(ITextReader textReader);

    /**
     * In AbstractMMDDataReader both return four-element arrays, and readRGB consumes only three
     * floats, setting alpha to 1.
     */
    public float[] readRGBA();

    public float[] readRGB();

    /**
     * Reads dataNum consecutive floats.
     */
    public float[] readFloatArray(final int dataNum);

    /**
     * Reads u then v.
     */
    public TextureUV readTextureUV();

}

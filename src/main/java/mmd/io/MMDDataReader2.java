/*
 * Reads little-endian model data sequentially from a buffered stream, building shorts, chars and
 * ints from a shared 4-byte scratch array. A counter adds up the byte counts each read reports, so
 * position() tells how far the stream has been consumed. position(int) can only move forward, by
 * skipping. I/O errors in value reads are rethrown unchecked, while hasRemaining and position(int)
 * print them and carry on.
 */
package mmd.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import mmd.io.text.DefaultTextReader;
import mmd.util.IOUtil;

public class MMDDataReader2 extends AbstractMMDDataReader {

    /**
     * Scratch space sized for the largest value, four bytes; each read overwrites its leading
     * bytes.
     */
    protected byte[] workBytes = new byte[4];
    /**
     * Bytes consumed so far, as reported by the stream's read and skip calls.
     */
    protected int position = 0;

    private BufferedInputStream input;

    public MMDDataReader2(final File file) throws Exception {
        this.input = new BufferedInputStream(new FileInputStream(file));
        textReader = new DefaultTextReader(this, "Shift_JIS");
    }

    public MMDDataReader2(final InputStream stream) throws Exception {
        this.input = new BufferedInputStream(stream);
        textReader = new DefaultTextReader(this, "Shift_JIS");
    }

    /**
     * 1バイト読み込み
     * 
     * @return Byte
     */
    @Override
    public byte readByte() {
        try {
            // I/O errors are thrown unchecked. At end of stream, read returns -1, position drops
            // by one, and the earlier workBytes value is returned.
            position += input.read(workBytes, 0, 1);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return workBytes[0];
    }

    /**
     * 単バイト(符号なし)読み込み
     * 
     * @return int
     */
    public int readUnsignedByte() {
        int b = readByte();
        return b < 0 ? b & 0xff : b;
    }

    /**
     * 単バイト読み込み(符号なし)
     * 
     * @return int
     */
    public int read() {
        int b = readByte();
        return b < 0 ? b & 0xff : b;
    }

    /**
     * 2バイト読み込み
     * 
     * @return short
     */
    @Override
    public short readShort() {
        try {
            position += input.read(workBytes, 0, 2);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Low byte first: bytes 0x34, 0x12 give 0x1234.
        return (short) ((workBytes[1] << 8) | (workBytes[0] & 0xff));
    }

    /**
     * short値を符号なしのintで取得する
     * 
     * @return 結果
     */
    public int readUnsignedShort() {
        int s = readShort();
        return s < 0 ? s & 0xffff : s;
    }

    /**
     * 2バイト読み込み
     * 
     * @return
     */
    public char readChar() {
        try {
            position += input.read(workBytes, 0, 2);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Same byte order as readShort, but the char cast keeps the value unsigned: bytes 0xFF,
        // 0xFF give 65535.
        return (char) ((workBytes[1] << 8) | (workBytes[0] & 0xff));
    }

    /**
     * 4バイト読み込み
     * 
     * @return int
     */
    @Override
    public int readInt() {
        try {
            position += input.read(workBytes, 0, 4);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Each byte is masked before shifting so that sign bits do not spread; bytes 01 00 00 00
        // give 1.
        return (workBytes[3] & 0xff) << 24 | (workBytes[2] & 0xff) << 16
                | (workBytes[1] & 0xff) << 8 | (workBytes[0] & 0xff);
    }

    /**
     * 4バイト読み込み
     * 
     * @return float
     */
    @Override
    public float readFloat() {
        // Reinterprets the int's bits: bytes 00 00 80 3F give 0x3F800000, which is 1.0f.
        return Float.intBitsToFloat(readInt());
    }

    /**
     * 残りデータがあるかを返す。
     * 
     * @return true:あり<br>
     *         false:なし<br>
     */
    @Override
    public final boolean hasRemaining() {
        try {
            // True while available() reports at least one byte; an IOException is printed and
            // answered with false.
            return input.available() > 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        if (input != null) {
            IOUtil.closeQuietly(input);
        }
    }

    /**
     * 現在の位置を返す
     */
    @Override
    public final int position() {
        return position;
    }

    /**
     * 指定位置にいく
     * 
     * @param target
     */
    @Override
    public final void position(final int target) {
        try {
            // Skips target - position bytes and adds the count actually skipped. A target behind
            // the current position gives a non-positive count, which skips nothing and leaves the
            // position unchanged.
            position += input.skip(target - position);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

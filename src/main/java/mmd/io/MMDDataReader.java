/*
 * Reads little-endian model data from one in-memory ByteBuffer, filled either from a whole input
 * stream or by mapping a file read-only. Every read advances the buffer position, so position()
 * and position(int) give random access over all the data. Reading past the end throws
 * BufferUnderflowException. The composite reads inherited from AbstractMMDDataReader all come down
 * to readFloat here.
 */
package mmd.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import mmd.io.text.DefaultTextReader;
import mmd.util.IOUtil;

public class MMDDataReader extends AbstractMMDDataReader {

    /**
     * Set only by the File constructor; close checks it for null, since the stream constructor
     * leaves it unset.
     */
    protected RandomAccessFile randomAccessFile;

    protected ByteBuffer buff;

    protected InputStream input;

    /**
     * コンストラクタ
     * 
     * @param input 入力ストリーム
     * @throws Exception 例外
     */
    public MMDDataReader(final InputStream input) throws Exception {
        this.input = input;
        // The stream is read to its end, since it may hand out its data in pieces.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int count; (count = input.read(chunk)) != -1;) {
            data.write(chunk, 0, count);
        }
        // The whole stream is held in memory, which lets position(int) move anywhere in it.
        buff = ByteBuffer.wrap(data.toByteArray());

        ((Buffer) buff).position(0);
        // ByteBuffer starts out big-endian, so this must run before any multibyte read.
        buff.order(ByteOrder.LITTLE_ENDIAN);
    }

    public MMDDataReader(final File file) throws Exception {
        randomAccessFile = new RandomAccessFile(file, "r");
        // Maps the whole file length; FileChannel.map rejects files larger than Integer.MAX_VALUE
        // bytes.
        buff = randomAccessFile.getChannel().map(FileChannel.MapMode.READ_ONLY, 0,
                randomAccessFile.length());
        ((Buffer) buff).position(0);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        // Replaces the reader the field initializer already created; the stream constructor keeps
        // the initializer's instance.
        textReader = new DefaultTextReader(this, "Shift_JIS");
    }

    @Override
    public byte readByte() {
        return buff.get();
    }

    public int readUnsignedByte() {
        int b = buff.get();
        // A signed byte such as -1 (0xFF) becomes 255, and non-negative values pass through.
        return b < 0 ? b & 0xff : b;
    }

    public int read() {
        int b = buff.get();
        return b < 0 ? b & 0xff : b;
    }

    @Override
    public short readShort() {
        return buff.getShort();
    }

    public int readUnsignedShort() {
        int s = buff.getShort();
        // -2 (0xFFFE) becomes 65534.
        return s < 0 ? s & 0xffff : s;
    }

    public char readChar() {
        // Reads two bytes as one little-endian UTF-16 unit.
        return buff.getChar();
    }

    @Override
    public int readInt() {
        return buff.getInt();
    }

    public long readLong() {
        return buff.getLong();
    }

    public float readFloat() {
        return buff.getFloat();
    }

    public double readDouble() {
        return buff.getDouble();
    }

    @Override
    public final boolean hasRemaining() {
        return buff.hasRemaining();
    }

    public void close() throws IOException {
        // Each constructor sets only one of the two sources, so only that one is closed.
        if (randomAccessFile != null) {
            randomAccessFile.close();
        }
        if (input != null) {
            IOUtil.closeQuietly(input);
        }
    }

    @Override
    public final int position() {
        return buff.position();
    }

    /**
     * Buffer.position throws IllegalArgumentException for a negative value or one beyond the data
     * length.
     */
    @Override
    public final void position(final int newPosition) {
        ((Buffer) buff).position(newPosition);
    }
}

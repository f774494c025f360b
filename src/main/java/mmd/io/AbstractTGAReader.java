/*
 * Decodes TGA images of type 2 (uncompressed true-colour) or type 10 (run-length encoded) into an
 * image type supplied by a subclass. read wraps the stream and stores it in a field that every
 * helper reads from, then closes it when decoding ends. doRead fetches the type byte and header,
 * then hands off to the raw loop or the RLE loop. Each pixel is read as B, G, R and an optional
 * alpha, then packed into an int by the ColorShifter chosen from the colour order. The pixel is
 * placed through setColorToImage after the descriptor's flip bits are applied.
 */
package mmd.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

import mmd.util.IOUtil;

/**
 * TGA画像のリーダー
 * 
 * @param <Image> イメージ型
 */
public abstract class AbstractTGAReader<Image> {

    public enum ColorOrder {
	RGB, BGR
    }

    public static class TGAHeader {
	public short width;
	public short height;
	public byte depth;
	public byte descripter;
    }

    protected static final byte FLAG_COMPRESS = 10;
    protected static final byte FLAG_UNCOMPRESS = 2;
    /**
     * Width, height, depth and descriptor start at byte 12 of the file.
     */
    protected static final int HEADER_START_POS = 12;
    /**
     * Byte offset of the image type field.
     */
    protected static final int TO_COMPRESS_FLAG_SKIP_BYTE = 2;

    /**
     * Packs one pixel's channels into an int; both implementations put alpha in the top byte.
     */
    protected static interface ColorShifter {
	int shift(byte r, byte g, byte b, byte a);
    }

    protected static class BGRColorShifter implements ColorShifter {

	@Override
	public int shift(byte r, byte g, byte b, byte a) {
	    // Gives a<<24 | b<<16 | g<<8 | r; for example, r=0x11, g=0x22, b=0x33, a=0xFF gives
	    // 0xFF332211, whose little-endian bytes run R, G, B, A.
	    return (r & 0xff)
		    | ((g & 0xff) | ((b & 0xff) | ((a & 0xff) << 8)) << 8) << 8;
	}
    }

    protected static class RGBColorShifter implements ColorShifter {

	@Override
	public int shift(byte r, byte g, byte b, byte a) {
	    // Gives a<<24 | r<<16 | g<<8 | b; the same channels give 0xFF112233.
	    return (b & 0xff)
		    | (((g & 0xff) | ((r & 0xff) | ((a & 0xff) << 8)) << 8) << 8);
	}

    }

    /**
     * Scratch space for readShort, reused on every call.
     */
    protected byte[] workShortByte = new byte[2];

    protected ByteOrder byteOrder;
    protected ColorOrder colorOrder;
    protected ColorShifter colorShifter;

    /**
     * BufferedInputStream
     */
    private BufferedInputStream input;

    public AbstractTGAReader(ByteOrder byteOrder, ColorOrder colorOrder) {
	this.byteOrder = byteOrder;
	this.colorOrder = colorOrder;
	// Both enum values are covered, so colorShifter is set for any non-null colorOrder; a null
	// colorOrder throws NullPointerException at the switch.
	switch (colorOrder) {
	case BGR:
	    colorShifter = new BGRColorShifter();
	    break;
	case RGB:
	    colorShifter = new RGBColorShifter();
	    break;

	}

    }

    public AbstractTGAReader() {
	this(ByteOrder.LITTLE_ENDIAN, ColorOrder.BGR);
    }

    public AbstractTGAReader(ColorOrder colorOrder) {
	this(ByteOrder.LITTLE_ENDIAN, colorOrder);
    }

    public AbstractTGAReader(ByteOrder byteOrder) {
	this(byteOrder, ColorOrder.BGR);
    }

    /**
     * ファイルを読み込みます。
     * 
     * @param file
     * @return BitmapImage
     * @throws IOException
     */
    public Image read(File file) throws IOException {
	// read(InputStream) closes the FileInputStream opened here when decoding finishes or fails.
	return read(new BufferedInputStream(new FileInputStream(file)));
    }

    /**
     * 入力ストリームを読み込みます。 入力ストリームは自動的に閉じます。
     * 
     * @param input
     * @return BitmapImage
     * @throws IOException
     */
    public Image read(InputStream input) throws IOException {
	try {
	    this.input = new BufferedInputStream(input);

	    return doRead();
	} finally {
	    // Closes the caller's stream (the parameter, not the field) on success and on exception
	    // alike; this also ends the buffered wrapper held in the field.
	    IOUtil.closeQuietly(input);
	}
    }

    protected Image doRead() throws IOException {
	// Skips the ID length and colour map type bytes to reach the image type byte at offset 2.
	input.skip(TO_COMPRESS_FLAG_SKIP_BYTE);

	final byte tgaType = (byte) input.read();

	// Skips 12 - 2 - 1 = 9 bytes (colour map spec plus x and y origin), leaving the stream at
	// header offset 12.
	input.skip(HEADER_START_POS - TO_COMPRESS_FLAG_SKIP_BYTE - 1);

	TGAHeader header = readHeader();

	if (FLAG_UNCOMPRESS == tgaType) {
	    return readUncompressedTga(header);
	} else if (FLAG_COMPRESS == tgaType) {
	    return readCompressedTga(header);
	} else {
	    // Any other type, such as colour-mapped or grey-scale, is rejected.
	    throw new IOException("TGA file be type " + FLAG_UNCOMPRESS
		    + " or type " + FLAG_COMPRESS + " ");
	}
    }

    protected Image readUncompressedTga(final TGAHeader header)
	    throws IOException {

	Image image = createImage(header);

	final short width = header.width;
	final short height = header.height;
	final byte depth = header.depth;
	final byte des = header.descripter;

	// Bit 0x10 means columns run right to left, and bit 0x20 means rows run top to bottom. With
	// 0x20 clear, the first row read is the bottom one, so for height 4 the row j=0 lands on y=3.
	final boolean isReverseX = (des & 0x10) != 0;
	final boolean isReverseY = (des & 0x20) != 0;

	for (int j = 0; j < height; j++) {
	    for (int i = 0; i < width; i++) {
		int color = getPixel(depth);
		int w = isReverseX ? width - i - 1 : i;
		int h = isReverseY ? j : height - j - 1;
		setColorToImage(image, w, h, color);
	    }
	}
	return image;
    }

    protected Image readCompressedTga(final TGAHeader header)
	    throws IOException {

	final short width = header.width;
	final short height = header.height;
	final byte depth = header.depth;
	final byte des = header.descripter;

	Image image = createImage(header);

	// if rle compressed
	int num = 0;

	// Counts the pixels written across packets until the whole width*height grid is covered.
	while (num < width * height) {
	    // fetch first byte
	    int fByte = 0x00ff & input.read();

	    // A header below 128 starts a raw packet of fByte+1 pixels, each read separately; for
	    // example, 2 means 3 pixels.
	    if (fByte < 128) {
		for (int i = 0; i < (fByte + 1); i++, num++) {
		    setPixel(image, num, width, height, des, getPixel(depth));
		}
	    } else {
		// The high bit marks a run, and the low 7 bits plus one give the repeat count, so 0x83
		// (131) becomes 4 copies of one colour.
		fByte -= 127;
		int color = getPixel(depth);
		for (int i = 0; i < fByte; i++, num++) {
		    setPixel(image, num, width, height, des, color);
		}
	    }
	}
	return image;
    }

    protected abstract Image createImage(TGAHeader header);

    protected abstract void setColorToImage(Image image, int x, int y,
	    int color);

    /**
     * Turns a running pixel index into coordinates; with width 4, num 5 gives x=1, y=1. isReverseY
     * is true when bit 0x20 is clear, which flips rows the same way as the raw path.
     */
    protected void setPixel(Image image, final int num, final short width,
	    final short height, final int des, final int color) {
	final int x = num % width;
	final int y = num / width;
	final boolean isReverseX = (des & 0x10) != 0;
	final boolean isReverseY = (des & 0x20) == 0;
	
	int w = isReverseX ? width - x - 1 : x;
	int h = isReverseY ? height - y - 1 : y;
	setColorToImage(image, w, h, color);
    }

    protected int getPixel(final int depth) throws IOException {
	final byte b = (byte) input.read();
	final byte g = (byte) input.read();
	final byte r = (byte) input.read();
	// Only depth 32 carries an alpha byte; any other depth reads three bytes and uses opaque 0xff.
	final byte a = depth == 32 ? (byte) input.read() : (byte) 0xff;

	return colorShifter.shift(r, g, b, a);
    }

    protected TGAHeader readHeader() throws IOException {
	TGAHeader header = new TGAHeader();
	header.width = readShort();
	header.height = readShort();
	header.depth = (byte) input.read();
	header.descripter = (byte) input.read();

	return header;
    }

    protected short readShort() throws IOException {
	input.read(workShortByte);
	short s = 0;
	if (ByteOrder.BIG_ENDIAN == byteOrder) {
	    // Bytes 0x00, 0x02 give 2 in big-endian order and 512 in little-endian order.
	    s = (short) ((workShortByte[0] << 8) | (workShortByte[1] & 0xff));
	} else {
	    s = (short) ((workShortByte[1] << 8) | (workShortByte[0] & 0xff));
	}
	return s;
    }

}

/*
 * Converts an image file or a BufferedImage into a new BufferedImage by copying its pixels through
 * a flat byte array, with an option to reverse the row order. Byte-backed 3-byte, 4-byte and gray
 * images are read straight from their raster and may be row-swapped in place by flipImage. Other
 * image types are repacked pixel by pixel into a ByteBuffer. Either way, create rebuilds the image
 * from those bytes, reading their rows last-first.
 */
package mmd.util;

import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import mmd.io.TGAReader;

public class ImageUtil {

	public static BufferedImage load(final File file) throws IOException{
		return load(file,true);
	}

	public static BufferedImage load(final File file,final boolean flip) throws IOException{
		// A missing file yields null rather than an exception, and TGA files go to TGAReader,
		// which ignores the flip flag.
		if (!file.exists())return null;
		if (IOUtil.isSameExtension(file, "tga"))
			return new TGAReader().read(file);
		return load(ImageIO.read(file),flip);
	}

	public static BufferedImage load(final BufferedImage image){
		return load(image,true);
	}

	public static BufferedImage load(final BufferedImage image,final boolean flip){

		final int width=image.getWidth();
		final int height=image.getHeight();

		switch(image.getType()){
		case BufferedImage.TYPE_3BYTE_BGR:
			// This is the raster's own storage, so flipImage below reorders the source image's
			// rows in place.
			final byte[] bgrData=(byte[]) extractImageData(image);
			if (flip){
				flipImage(bgrData,width,height,24);
			}
			return create(bgrData, width, height, image.getType(),3);
		case BufferedImage.TYPE_4BYTE_ABGR:
			final byte[] bgraData=(byte[]) extractImageData(image);
			if (flip)flipImage(bgraData,width,height,32);
			return create(bgraData, width, height, image.getType(),4);
		case BufferedImage.TYPE_BYTE_GRAY:
			final byte[] grayData=(byte[]) extractImageData(image);
			if (flip){
				flipImage(grayData,width,height,8);
			}
			return create(grayData, width, height, image.getType(),1);

		default:
			// Images with no transparency drop alpha and become TYPE_INT_RGB; all others keep it
			// and become TYPE_INT_ARGB.
			if (image.getTransparency() == Transparency.OPAQUE){
				// Packs each pixel as three bytes B, G, R, as in the 3-byte BGR case. With flip set,
				// rows are read bottom-first.
				final ByteBuffer buffer = createByteBuffer(image.getWidth() * image.getHeight() * 3);
                for (int y = 0; y < height; y++) {
                	for (int x = 0; x < width; x++) {
                    	final int pixel = image.getRGB(x, flip?height-y-1:y);
                        buffer.put((byte) ((pixel & 0x000000FF) >>  0))
                        	  .put((byte) ((pixel & 0x0000FF00) >>  8))
                              .put((byte) ((pixel & 0x00FF0000) >> 16));
                        
                    }
                }
                ((Buffer) buffer).flip();
                return create(buffer.array(), width, height, BufferedImage.TYPE_INT_RGB,3);
			}
			
            // Four bytes A, B, G, R, as in the 4-byte ABGR case.
            final ByteBuffer buffer = createByteBuffer(image.getWidth() * image.getHeight() * 4);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                	final int pixel = image.getRGB(x, flip?height-y-1:y);
                    buffer.put((byte) ((pixel & 0xFF000000) >> 24))
                    	  .put((byte) ((pixel & 0x000000FF) >> 0))
                    	  .put((byte) ((pixel & 0x0000FF00) >> 8))
                          .put((byte) ((pixel & 0x00FF0000) >> 16));
                	
                }
            }
            ((Buffer) buffer).flip();
            return create(buffer.array(), width, height, BufferedImage.TYPE_INT_ARGB,4);
		}
	}

	/**
	 * Builds a new image of the given type from packed pixels of byteCount bytes each, putting
	 * buffer row height-1-h into image row h. One byte is spread over all three colour channels,
	 * three bytes form an int with the first byte highest, and four bytes form an int with the
	 * first byte as alpha. Any other count leaves every pixel 0.
	 */
	public static BufferedImage create(byte[] bufferData,int width,int height,int type,int byteCount){
		 BufferedImage texImage = new BufferedImage(width, height, type);

	        for(int h = 0; h < height; h++){
	            for(int w = 0; w < width; w++){
	                // Example: with width 4, height 2 and byteCount 3, pixel (w=1, h=0) reads from
	                // buffer row 1, offset ((1*4)+1)*3 = 15.
	                final int ptr = ((((height - 1) - h) * (width)) + w) * byteCount;
	                final int col;
	                switch(byteCount){
	                case 1:
	                    // Multiplying by 0x010101 copies the byte into all three channels, so 0x80
	                    // becomes 0x808080.
	                    col = (bufferData[ptr+0] & 0xFF) * 0x010101;
	                    break;
	                case 3:
	                    col = (bufferData[ptr+0] & 0xFF) << 16 | (bufferData[ptr+1] & 0xFF) << 8 | (bufferData[ptr+2] & 0xFF);
	                    break;
	                case 4:
	                    col = (bufferData[ptr+0] & 0xFF) << 24 |  (bufferData[ptr+1] & 0xFF) << 16 | (bufferData[ptr+2] & 0xFF) << 8 | (bufferData[ptr+3] & 0xFF);
	                    break;
	                default:
	                    col = 0;
	                    break;
	                }

	                texImage.setRGB(w, h, col);
	            }
	        }

	     return texImage;
	}

	/**
	 * Swaps whole rows of width*bitsPerPixsel/8 bytes from the outside in, using one row-sized
	 * scratch array; for height 5, rows 0 and 4 and rows 1 and 3 trade places, and row 2 stays.
	 */
	private static void flipImage(byte[] data,int width,int height,final int bitsPerPixsel){
		int length=width*bitsPerPixsel/8;
		byte[] tmp=new byte[length];

		for(int y=0;y<height/2;y++){
			int srcPos=y*length;
			System.arraycopy(data, srcPos, tmp, 0, length);

			int bottomPos=(height-y-1)*length;
			System.arraycopy(data, bottomPos, data, srcPos, length);
			System.arraycopy(tmp, 0, data, bottomPos, length);
		}
	}

	public static ByteBuffer createByteBuffer(int size){
		// ByteBuffer.allocate gives a heap buffer, which is what lets callers take array() from
		// it.
		final ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        ((Buffer) buffer).clear();
        return buffer;
	}

	/**
	 * Hands back the raster's backing byte[] or short[], or null for any other data type.
	 */
	private static Object extractImageData(final BufferedImage image){
		final DataBuffer dataBuffer
			= image.getRaster().getDataBuffer();

		switch(dataBuffer.getDataType()){
			case DataBuffer.TYPE_BYTE:
				return ((DataBufferByte) dataBuffer).getData();

			case DataBuffer.TYPE_USHORT:
				return ((DataBufferUShort) dataBuffer).getData();

			default:
				return null;
		}

	}

}

/*
 * Supplies the BufferedImage side of AbstractTGAReader by creating an image sized from the TGA
 * header and writing each decoded pixel with setRGB.
 */
package mmd.io;

import java.awt.image.BufferedImage;

public class TGAReader extends AbstractTGAReader<BufferedImage>{

	public TGAReader() {
		super();
	}

	public TGAReader(ColorOrder order) {
		super(order);
	}

	@Override
	protected BufferedImage createImage(TGAHeader header) {
		// A 24-bit depth maps to TYPE_3BYTE_BGR and 32-bit maps to TYPE_4BYTE_ABGR. Every other
		// depth falls to TYPE_CUSTOM.
		int type = 24 == header.depth
				? BufferedImage.TYPE_3BYTE_BGR
				: 32 == header.depth
					? BufferedImage.TYPE_4BYTE_ABGR
					: BufferedImage.TYPE_CUSTOM;
		return new BufferedImage(header.width, header.height, type);
	}

	@Override
	protected void setColorToImage(BufferedImage image, int x, int y, int rgb) {
		image.setRGB(x, y, rgb);
	}
	
}

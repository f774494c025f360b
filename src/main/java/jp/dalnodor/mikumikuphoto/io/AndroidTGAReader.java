/*
 * Reads TGA images into Android Bitmaps, supplying the Bitmap-specific hooks createImage and
 * setColorToImage to the inherited reader. Both read overloads then pass the result through
 * toOptimalSizeBitmap.
 */
package jp.dalnodor.mikumikuphoto.io;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import mmd.io.AbstractTGAReader;
import mmd.math.MMDMath;

public class AndroidTGAReader extends AbstractTGAReader<Bitmap> {

    public AndroidTGAReader() {
        super(ColorOrder.RGB);
    }

    @Override
    public Bitmap read(final File file) throws IOException {
        return toOptimalSizeBitmap(super.read(file));
    }

    @Override
    public Bitmap read(final InputStream input) throws IOException {
        return toOptimalSizeBitmap(super.read(input));
    }

    private Bitmap toOptimalSizeBitmap(final Bitmap origin) {
        final int width = origin.getWidth();
        final int height = origin.getHeight();
        // A 256 by 256 image is returned unchanged. If either side is not a power of two, both
        // sides go through MMDMath.toPot and the image is rescaled with filtering.
        if (MMDMath.isPot(width) && MMDMath.isPot(height)) {
            return origin;
        } else {
            return Bitmap.createScaledBitmap(origin, MMDMath.toPot(width), MMDMath.toPot(height), true);
        }
    }

    @Override
    protected Bitmap createImage(final TGAHeader header) {
        switch (header.depth) {
            case 24:
                // A 24-bit image has no alpha, so RGB_565 is used, at 16 bits per pixel. A depth
                // of 32, or any other value, gets ARGB_8888.
                return Bitmap.createBitmap(header.width, header.height, Bitmap.Config.RGB_565);

            case 32:
            default:
                return Bitmap.createBitmap(header.width, header.height, Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    protected void setColorToImage(final Bitmap image, final int i, final int j, final int color) {
        // i is the x (column) and j the y (row) argument of Bitmap.setPixel.
        image.setPixel(i, j, color);
    }

}

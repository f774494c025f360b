/*
 * Reads small model, motion, pose and image data that MMDFiles builds through the io builders and
 * checks the parsed fields, the links between bones, IK entries and morphs, and the decoded pixel
 * values. readPMD parses once through ModelBuilderCreator and once through a GZIP stream, whose
 * reads come back in pieces. The TGA and ImageUtil tests fix the packed pixel layout.
 * badIndexIsRejected expects an IllegalArgumentException from both model builders.
 */
package mmd.io;

import static org.junit.Assert.*;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import mmd.MMDFiles;
import mmd.struct.pmd.PMD;
import mmd.struct.pmd.PMDFaceVertex;
import mmd.struct.pmx.PMX;
import mmd.struct.vmd.VMD;
import mmd.struct.vpd.VPD;
import mmd.util.ImageUtil;

public class BuildersTest {

	@Test
	public void readPMD() throws Exception {
		File file = MMDFiles.pmd("LEG.PMD", 0);
		// The cast holds only when ModelBuilderCreator picks the PMD builder for this name, whose
		// extension is in upper case.
		PMD pmd = (PMD) ModelBuilderCreator.createModelBuilder(file).parse(file);
		assertEquals(file.getParent(), pmd.getTextureDirPath());
		// assertSame checks that the parsed bone references point into boneArray itself, not at
		// copies.
		assertSame(pmd.boneArray[0], pmd.getBoneByName("左ひざ").parent);
		assertTrue(pmd.boneArray[1].ikLimitAngle);
		assertSame(pmd.boneArray[1], pmd.ikArray[0].boneList[0]);
		assertEquals(0.5f, pmd.skinInfoArray[2].weight, 0);
		assertEquals("tex.tga", pmd.materialArray[0].textureFileName);
		PMDFaceVertex a = pmd.getFaceByName("あ").vertices[0];
		assertEquals(0, a.index);
		assertEquals(1f, a.positionVector.x, 0);
		assertEquals(10f, a.positionVector.y, 0);
		assertEquals(128, pmd.faceDisplayCount);
		assertEquals(128, pmd.boneNameCount);

		// a stream that hands the data out in pieces, as a zip does
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
			out.write(Files.readAllBytes(file.toPath()));
		}
		// GZIPInputStream may return fewer bytes per read than asked, so this passes only when
		// parse(InputStream) keeps reading until each field is filled; the face count then still
		// comes out as 2.
		PMD read = new PMDBuilder().parse(new GZIPInputStream(new ByteArrayInputStream(zipped.toByteArray())));
		assertEquals(2, read.faceArray.length);
	}

	@Test
	public void readPMX() throws Exception {
		File file = MMDFiles.pmx("leg.pmx", 3);
		PMX pmx = (PMX) ModelBuilderCreator.createModelBuilder(file).parse(file);
		assertEquals("左ひざ", pmx.boneArray[1].boneName);
		assertSame(pmx.boneArray[0], pmx.boneArray[1].parent);
		assertSame(pmx.boneArray[3], pmx.iks[0].ikBone);
		assertTrue(pmx.iks[0].linkBones.keySet().iterator().next().isRotateLimited);
		assertEquals(0.5f, pmx.vertexArray[1].boneWeight.bone2Weight, 0);
		assertEquals(3, pmx.materialArray[0].vertexIndexBuffer.limit());
		assertEquals("tex.tga", pmx.textureArray[0]);
		assertEquals("ひねり", pmx.morphArray[1].morphName);
	}

	@Test
	public void readVMD() throws Exception {
		VMD vmd = new VMDBuilder().parse(MMDFiles.vmd());
		assertEquals(10f, vmd.getMaxFrame(), 0);
		assertEquals("左足首", vmd.getMotionArray()[0].name);
		assertEquals(0f, vmd.getMotionArray()[0].keyFrames[0].number, 0);
		assertEquals(0.7071f, vmd.getMotionArray()[0].keyFrames[1].rotateQuaternion.x, 1e-4);
		assertEquals(1f, vmd.getFaceArray()[0].keyFrames[1].rate, 0);
	}

	@Test
	public void readVPD() throws Exception {
		VPD vpd = new VPDBuilder().parse(new ByteArrayInputStream(MMDFiles.VPD.getBytes("Shift_JIS")));
		assertEquals("model.osm", vpd.parentFileName);
		assertEquals("左足ＩＫ", vpd.bones[0].name);
		assertEquals(-1f, vpd.bones[0].trans.z, 0);
		assertEquals(1f, vpd.bones[0].quaternion.w, 0);
	}

	@Test
	public void decodeTGA() throws Exception {
		// raw, 24 bit, rows bottom-up
		BufferedImage raw = new TGAReader().read(new ByteArrayInputStream(MMDFiles.tga(2, 24, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12)));
		// Twelve bytes are four 3-byte pixels of a 2×2 image. The first, stored B,G,R as 1,2,3,
		// lands at bottom-left (0,1) and packs with opaque alpha as 0xff010203. The last,
		// 10,11,12, lands at top-right (1,0).
		assertEquals(0xff010203, raw.getRGB(0, 1));
		assertEquals(0xff0a0b0c, raw.getRGB(1, 0));
		// RLE, 32 bit, rows top-down: a run of two, then two raw pixels
		BufferedImage rle = new TGAReader().read(new ByteArrayInputStream(MMDFiles.tga(10, 32, 0x20, 0x81, 1, 2, 3, 0x80, 0x01, 4, 5, 6, 7, 8, 9, 10, 11)));
		// Header 0x81 starts a run of (0x81 & 0x7f) + 1 = 2 copies of B,G,R,A = 1,2,3,0x80, which
		// fills the top row. Header 0x01 then gives 2 raw pixels, so (0,1) packs 4,5,6,7 as
		// 0x07040506.
		assertEquals(0x80010203, rle.getRGB(1, 0));
		assertEquals(0x07040506, rle.getRGB(0, 1));
		assertEquals(0x0b08090a, rle.getRGB(1, 1));
	}

	/** ImageUtil packs pixels as 0xAABBGGRR, as TGAReader does, for GL2TextureManager's RGBA upload. */
	@Test
	public void loadImagesOfOtherTypes() throws Exception {
		BufferedImage argb = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		argb.setRGB(0, 0, 0x80336699);
		// 0x80336699 is A=0x80, R=0x33, G=0x66, B=0x99; packed as 0xAABBGGRR it reads back as
		// 0x80996633.
		assertEquals(0x80996633, ImageUtil.load(argb).getRGB(0, 0));
		BufferedImage indexed = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_INDEXED);
		indexed.setRGB(0, 0, 0xff336699);
		assertEquals(0xff996633, ImageUtil.load(indexed).getRGB(0, 0));
		BufferedImage gray = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
		gray.getRaster().setSample(0, 0, 0, 200);
		// The gray sample 200 is 0xc8 in all three color bytes; alpha is masked off.
		assertEquals(0xc8c8c8, ImageUtil.load(gray).getRGB(0, 0) & 0xffffff);
		// gray with alpha, as a PNG reads: a custom type
		ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false, 3, DataBuffer.TYPE_BYTE);
		BufferedImage grayAlpha = new BufferedImage(model, model.createCompatibleWritableRaster(1, 1), false, null);
		grayAlpha.getRaster().setPixel(0, 0, new int[] { 200, 128 });
		// The alpha sample 128 ends up in the top byte as 0x80.
		assertEquals(0x80, ImageUtil.load(grayAlpha).getRGB(0, 0) >>> 24);
	}

	@Test
	public void badIndexIsRejected() throws Exception {
		File pmd = MMDFiles.pmd("bad.pmd", 99);
		try {
			new PMDBuilder().parse(pmd);
			// fail() is reached only if parse returns. Any other exception type also fails the
			// test, since only IllegalArgumentException is caught.
			fail();
		} catch (IllegalArgumentException e) {
		}
		File pmx = MMDFiles.pmx("bad.pmx", 6);
		try {
			new PMXBuilder().parse(pmx);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}

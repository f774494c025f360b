/*
 * Builds the binary and text fixture files read by the model and motion tests. A small
 * little-endian builder chains f, i, s, b, sjis and text onto one buffer. bytes() returns what was
 * written, and file() stores it under a new temp directory. pmd(), pmx() and vmd() write the same
 * leg in each format, so results can be compared across formats. tga() gives image bytes for
 * texture tests. assertVector() and bufferObject() let skinning tests read vertices without GL.
 */
package mmd;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assert;

import mmd.bo.AbstractBufferObject;
import mmd.bo.BufferInfo;
import mmd.struct.IModel;
import mmd.struct.IModelMaterial;
import mmd.type.Vector3;

/**
 * Writes the small files the tests read: one leg (左足 -> 左ひざ -> 左足首 at y 10, 5, 0) with a 左足ＩＫ
 * bone at the ankle, a toe vertex at (0,0,-2) on the ankle, and a face/morph "あ" moving vertex 0
 * by (1,0,0).
 */
public class MMDFiles {
	/**
	 * sin 45° equals cos 45°, so the quaternion (S45, 0, 0, S45) is a 90° turn about X.
	 */
	static final float S45 = (float) Math.sqrt(0.5);
	/**
	 * A text pose file with CRLF line ends and one bone entry: a move of (0, 3, -1) and the
	 * identity rotation.
	 */
	public static final String VPD = "Vocaloid Pose Data file\r\n\r\nmodel.osm;\t\t// 親ファイル名\r\n1;\t\t// 総ポーズボーン数\r\n\r\n"
			+ "Bone0{左足ＩＫ\r\n  0.000000,3.000000,-1.000000;\t// trans x,y,z\r\n  0.000000,0.000000,0.000000,1.000000;\t// Quaternion x,y,z,w\r\n}\r\n";

	/**
	 * Fixed at 8192 bytes. Writing past that throws BufferOverflowException. Little-endian order
	 * is set once for every number written.
	 */
	private final ByteBuffer b = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);

	MMDFiles f(float... v) { for (float x : v) b.putFloat(x); return this; }
	MMDFiles i(int... v) { for (int x : v) b.putInt(x); return this; }
	/**
	 * Values are cut to 16 bits, so -1 is written as 0xFFFF.
	 */
	MMDFiles s(int... v) { for (int x : v) b.putShort((short) x); return this; }
	/**
	 * Values are cut to 8 bits, so -1 is written as 0xFF.
	 */
	MMDFiles b(int... v) { for (int x : v) b.put((byte) x); return this; }
	/**
	 * Text goes into a fixed-size field padded with zero bytes. Text longer than size makes the
	 * padding array size negative, which throws.
	 */
	MMDFiles sjis(String text, int size) { byte[] a = text.getBytes(Charset.forName("Shift_JIS")); b.put(a).put(new byte[size - a.length]); return this; }
	/**
	 * Each string is preceded by its byte length, with no terminator.
	 */
	MMDFiles text(String text) { byte[] a = text.getBytes(StandardCharsets.UTF_16LE); i(a.length); b.put(a); return this; }

	public byte[] bytes() {
		// After the flip, position is 0 and limit marks the end, so bytes() should be the last
		// call on a builder.
		byte[] a = new byte[b.position()];
		((Buffer) b).flip();
		b.get(a);
		return a;
	}

	public static File file(String name, byte[] data) throws Exception {
		// A new directory per call lets tests reuse names such as "leg.pmd" without clashing.
		File file = new File(Files.createTempDirectory("mmd").toFile(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	/** ikLink: the IK's second link, 0 (the hip) in a good file. */
	public static File pmd(String name, int ikLink) throws Exception {
		// The header: magic, version 1, a 20-byte name and a 256-byte comment, each padded with
		// sjis.
		MMDFiles m = new MMDFiles().b('P', 'm', 'd').f(1).sjis("leg", 20).sjis("", 256);
		m.i(4).f(0, 10, 0, 0, 0, -1, 0, 0).s(0, 0).b(100, 0).f(0, 5, 0, 0, 0, -1, 0, 0).s(1, 0).b(100, 0)
				.f(0, 0, 0, 0, 0, -1, 0, 0).s(2, 1).b(50, 0).f(0, 0, -2, 0, 0, -1, 0, 0).s(2, 2).b(100, 0);
		m.i(3).s(0, 1, 3).i(1).f(1, 1, 1, 1, 5, 0, 0, 0, .5f, .5f, .5f).b(0, 1).i(3).sjis("tex.tga", 20);
		m.s(4).sjis("左足", 20).s(-1, 1).b(0).s(0).f(0, 10, 0).sjis("左ひざ", 20).s(0, 2).b(0).s(0).f(0, 5, 0)
				.sjis("左足首", 20).s(1, -1).b(0).s(0).f(0, 0, 0).sjis("左足ＩＫ", 20).s(-1, -1).b(2).s(2).f(0, 0, 0);
		m.s(1).s(3, 2).b(2).s(40).f(.5f).s(1, ikLink);
		m.s(2).sjis("base", 20).i(1).b(0).i(0).f(0, 10, 0).sjis("あ", 20).i(1).b(3).i(0).f(1, 0, 0);
		// display lists: 128 faces, 128 bone group names, no bones
		return file(name, m.b(128).b(new int[256]).b(128).b(new int[6400]).i(0).bytes());
	}

	/** UTF-16LE names, 1-byte indices; the knee may turn about X in [-π, -0.008] only; bone 4 is given 左足ＩＫ's move and turn. */
	public static File pmx(String name, int materialVertices) throws Exception {
		// After magic and version 2 come 8 global bytes: UTF-16 text, then 1-byte index sizes,
		// which is why later indices use b().
		MMDFiles m = new MMDFiles().b('P', 'M', 'X', ' ').f(2).b(8, 0, 0, 1, 1, 1, 1, 1, 1).text("leg").text("leg").text("").text("");
		m.i(3).f(0, 10, 0, 0, 0, -1, 0, 0).b(0, 0).f(1).f(0, 5, 0, 0, 0, -1, 0, 0).b(1, 1, 0).f(.5f, 1)
				.f(0, 0, -2, 0, 0, -1, 0, 0).b(0, 2).f(1);
		m.i(3).b(0, 1, 2).i(1).text("tex.tga");
		m.i(1).text("mat").text("mat").f(1, 1, 1, 1, 1, 1, 1, 5, .5f, .5f, .5f).b(0).f(0, 0, 0, 1, 1).b(0, -1, 0, 1, 0).text("").i(materialVertices);
		m.i(5).text("左足").text("leg").f(0, 10, 0).b(-1).i(0).s(0x1E).f(0, -5, 0);
		m.text("左ひざ").text("knee").f(0, 5, 0).b(0).i(0).s(0x1E).f(0, -5, 0);
		m.text("左足首").text("ankle").f(0, 0, 0).b(1).i(0).s(0x1E).f(0, 0, -1);
		m.text("左足ＩＫ").text("leg IK").f(0, 0, 0).b(-1).i(0).s(0x3E).f(0, 0, 1).b(2).i(40).f(100).i(2)
				.b(1, 1).f(-3.1415f, 0, 0, -0.008f, 0, 0).b(0, 0);
		m.text("付与").text("given").f(0, 0, 0).b(-1).i(0).s(0x31E).f(0, 0, 0).b(3).f(1);
		m.i(2).text("あ").text("a").b(3, 1).i(1).b(0).f(1, 0, 0);
		m.text("ひねり").text("").b(4, 2).i(1).b(2).f(0, 0, 0, S45, 0, 0, S45);
		return file(name, m.bytes());
	}

	/** 左足首 turns from none at frame 0 to 90° about X at frame 10; "あ" goes from 0 to 1. */
	public static File vmd() throws Exception {
		MMDFiles m = new MMDFiles().sjis("Vocaloid Motion Data 0002", 30).sjis("leg", 20);
		// The frame-10 key is written before the frame-0 key, so the keys are not in frame order.
		m.i(2).sjis("左足首", 15).i(10).f(0, 0, 0, S45, 0, 0, S45).b(new int[64]).sjis("左足首", 15).i(0).f(0, 0, 0, 0, 0, 0, 1).b(new int[64]);
		return file("motion.vmd", m.i(2).sjis("あ", 15).i(0).f(0).sjis("あ", 15).i(10).f(1).bytes());
	}

	/** 2x2 TGA header of the given type and depth, then the pixel bytes. */
	public static byte[] tga(int type, int depth, int descriptor, int... pixels) {
		// 3 + 9 + 4 + 2 header bytes make the 18-byte TGA header, with width and height both 2.
		MMDFiles m = new MMDFiles().b(0, 0, type).b(new int[9]).s(2, 2).b(depth, descriptor);
		return m.b(pixels).bytes();
	}

	public static void assertVector(float x, float y, float z, Vector3 v) {
		// A tolerance of 1e-3 lets rounded values such as 1.4142 stand for √2.
		Assert.assertEquals(x, v.x, 1e-3);
		Assert.assertEquals(y, v.y, 1e-3);
		Assert.assertEquals(z, v.z, 1e-3);
	}

	/** Skinning writes into the buffer info; the GL side of the buffer object does nothing here. */
	public static AbstractBufferObject bufferObject(IModel model, BufferInfo info) {
		// The id 0 and the empty overrides leave only what AbstractBufferObject does itself in the
		// skinning update.
		return new AbstractBufferObject(model, info, 0) {
			public void transferData() {}
			protected int bindArrayBuffer(int size, Buffer buffer) { return 0; }
			public void draw(IModelMaterial material) {}
			protected int bindElementArrayBuffer(int size, Buffer buffer) { return 0; }
			protected void doDelete(int[] ids) {}
			public void bindVertex(int id) {}
			public void bindNormal(int id) {}
			public void bindUV(int id) {}
			public void unbind() {}
			public void enable() {}
			public void disable() {}
		};
	}
}

/*
 * Numeric codes from the PMX format: bone weight types, morph types, and bit masks for the
 * material render flags and the bone flags.
 */
package mmd.struct.pmx;

public class PMXConstants {
	/**
	 * Weight types are distinct codes from 0 to 3, compared as values rather than masked.
	 */
	public static final int BONE_WEIGHT_TYPE_BDEF1 = 0;
	public static final int BONE_WEIGHT_TYPE_BDEF2 = 1;
	public static final int BONE_WEIGHT_TYPE_BDEF4 = 2;
	public static final int BONE_WEIGHT_TYPE_SDEF = 3;

	/**
	 * Morph types are sequential codes from 0 to 10, one per morph.
	 */
	public static final int MORPH_TYPE_GROUP = 0;
	public static final int MORPH_TYPE_VERTEX = 1;
	public static final int MORPH_TYPE_BONE = 2;
	public static final int MORPH_TYPE_UV = 3;
	public static final int MORPH_TYPE_ADD_UV1 = 4;
	public static final int MORPH_TYPE_ADD_UV2 = 5;
	public static final int MORPH_TYPE_ADD_UV3 = 6;
	public static final int MORPH_TYPE_ADD_UV4 = 7;
	public static final int MORPH_TYPE_MATERIAL = 8;
	public static final int MORPH_TYPE_FLIP = 9;
	public static final int MORPH_TYPE_IMPALSE = 10;

	// PMXMaterial的渲染状态
	public static final int BIT_MASK_DRAW_BOTH = 1;
	public static final int BIT_MASK_GROUND_SHADOW = 2;
	public static final int BIT_MASK_DRAW_SELF_SHADOW_MAP = 4;
	public static final int BIT_MASK_DRAW_SELF_SHADOW = 8;
	public static final int BIT_MASK_DRAW_EDGE = 16;

	// 是否绘制点线面位于同一个byte中
	public static final int BIT_MASK_DRAW_POINT = 64;
	/**
	 * 128 is the top bit of a byte, so in the signed renderFlag byte it reads as negative; test
	 * this bit with & instead of a comparison.
	 */
	public static final int BIT_MASK_DRAW_LINE = 128;

	// PMXBone 的骨骼属性
	public static final int BIT_MASK_CONNECT = 0x0001;
	public static final int BIT_MASK_ROTATE = 0x0002;
	public static final int BIT_MASK_TRANSLATE = 0x0004;
	public static final int BIT_MASK_DISPLAY = 0x0008;
	public static final int BIT_MASK_CONTROL = 0x0010;
	public static final int BIT_MASK_IK = 0x0020;
	/**
	 * The bone masks skip 0x0040 and 0x0080 and go on in the second byte; 0x2000 still fits in the
	 * short boneFlag.
	 */
	public static final int BIT_MASK_ADD_ROTATE = 0x0100;
	public static final int BIT_MASK_ADD_TRANSLATE = 0x0200;
	// 定轴
	public static final int BIT_MASK_FIXED_AXIS = 0x0400;
	// 局部Frame坐标系
	public static final int BIT_MASK_LOCAL_AXIS = 0x0800;
	// 骨骼物理模型
	public static final int BIT_MASK_PHYS_MORPH = 0x1000;
	public static final int BIT_MASK_EXT_MORPH = 0x2000;
	/**
	 * 32 fills the gap between DRAW_EDGE (16) and DRAW_POINT (64), so it belongs with the material
	 * render bits even though it is declared after the bone masks.
	 */
	public static final int BIT_MASK_VERTEX_COLOR = 32;
}

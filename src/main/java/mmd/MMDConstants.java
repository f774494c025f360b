/*
 * Collects shared constants for reading and rendering MMD model and motion data: file magic
 * strings, extensions and their wildcard patterns, shader names, a charset name, edge flags and
 * default indices, plus the FaceType enum. FaceType maps each category to a fixed int code and
 * back; fromCode accepts only 0 to 4 and throws IllegalArgumentException for anything else.
 */
package mmd;

public class MMDConstants {

	public static final String MAGIC_PMD = "PMD";
	/**
	 * Four characters including a trailing space, unlike the three-character PMD magic.
	 */
	public static final String MAGIC_PMX = "PMX ";
	public static final String MAGIC_VMD = "Vocaloid Motion Data 0002";
	public static final String ZERO_TOON_TEXTURE = "toon0.bmp";
	public static final int STATUS_ERROR = 0;
	public static final int DEFAULT_TOON_INDEX = 0;
	public static final int SPEHRE_MODE_MUL = 1;
	public static final int SPEHRE_MODE_ADD = 2;
	public static final int DEFAULT_MORPH_RATE = 0;
	/**
	 * Four-component colors with every component 0, or every component 1.
	 */
	public static final float[] COLOR_ZERO = {0f, 0f, 0f, 0f};
	public static final float[] COLOR_ONE = {1f, 1f, 1f, 1f};
	
	public static final String SLASH = "/";
	public static final String BACK_SLASH = "\\";
	/**
	 * Two backslash characters, the regular-expression form that matches one backslash, as
	 * String.split or replaceAll need.
	 */
	public static final String ESCAPED_BACK_SLASH = "\\\\";
	public static final String ASTERISK = "*";
	public static final String DOT = ".";
	public static final String SEMICOLON = ";";
	public static final String COMMA = ",";
	public static final String BRACE_START = "{";
	public static final String LINE_SEPARATOR = "\n";
	
	public static final String BONE_NAME_NECK = "\u9b06\uff6d";
	public static final String EXT_PMD = "pmd";
	public static final String EXT_PMX = "pmx";
	public static final String EXT_VMD = "vmd";
	public static final String EXT_VPD = "vpd";
	public static final String EXT_SPH = "sph";
	public static final String EXT_SPA = "spa";
	public static final String EXT_TGA = "tga";
	
	/**
	 * Wildcard patterns built from the parts above: EXT_PMD_DESC is "*.pmd", and EXT_PMD_PMX_DESC
	 * is "*.pmd|*.pmx".
	 */
	public static final String EXT_PMD_DESC = ASTERISK + DOT + EXT_PMD;
	public static final String EXT_VMD_DESC = ASTERISK + DOT + EXT_VMD;
	public static final String EXT_VPD_DESC = ASTERISK + DOT + EXT_VPD;
	public static final String EXT_PMD_PMX_DESC = EXT_PMD_DESC + "|" + ASTERISK + DOT + EXT_PMX;
	
	public static final String SHADER_SHADOW = "shadow";
	public static final String SHADER_SMOOTH_SHADOW = "smoothShadow";
	public static final String SHADER_DEPTH_SHADOW = "depthShadow";
	public static final String SHADER_DEFAULT = "DefaultShader";
	public static final String SHADER_PHONG = "PhongShader";
	public static final String SHADER_TOON = "ToonShader";
	public static final String SHADER_PLANAR_PROJECTED_SHADOW = "PlanarProjectedShadow";
	public static final String SHADER_TEST = "TestShader";
	public static final String SHADER_CANNY_METHOD = "CannyMethodShader";
	public static final String SHADER_GAUSS_GRAD = "GaussGradShader";
	public static final String SHADER_STORE_DEPTH = "storeDepth";
	public static final String SHADER_DRAW_TEXTURE = "drawTexture";
	public static final String SHADER_DRAW_SHADOW_TEXTURE = "drawShadowTexture";
	public static final String SHADER_STRETCH_EDGE = "StretchEdge";
	public static final String SHADER_DEPTH_EDGE_EXTRACT = "DepthEdgeExtract";
	public static final String SHADER_DEPTH_MAP = "DepthMap";
	

	public static final String CHARSET_SHIFT_JIS = "Shift_JIS";
	
	public static final String PROPERTY_NAME_BACKGROUND = "background";
	public static final int EDGE_FLAG_ON = 1;
	public static final int EDGE_FLAG_OFF = 0;

	
	public static final float PMD_EDGE_BASE_WIDTH = 0.4f;
	
	/**
	 * Face categories; each constant overrides toCode with its fixed number, and fromCode is the
	 * inverse mapping.
	 */
	public static enum FaceType {
		BASE {
			@Override
			public int toCode() {
				return 0;
			}			
		},
		
		BROW {
			@Override
			public int toCode() {
				return 1;
			}			
		},
		EYE {
			@Override
			public int toCode() {
				return 2;
			}			
		},
		LIP {
			@Override
			public int toCode() {
				return 3;
			}			
		},
		ETC {
			@Override
			public int toCode() {
				return 4;
			}			
		};
		
		public abstract int toCode();
		
		public static FaceType fromCode(int code) {
			switch(code) {
			case 0:
				return BASE;
			case 1:
				return BROW;
			case 2:
				return EYE;
			case 3:
				return LIP;
			case 4:
				return ETC;

			default:
				// Codes outside 0 to 4 are rejected rather than mapped to a default.
				throw new IllegalArgumentException("Unkown Code:" + code);
			}
		}
		
	}

}

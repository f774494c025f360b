/*
 * Reads a PMX model from a byte source into a PMX object, one section after another: header, model
 * info, vertices, the shared face index list, texture paths, materials, bones and morphs. The
 * header has to come first, because its encoding byte picks the text reader for every later
 * string, and its size bytes pick the width of each kind of index. Each section is read at the
 * stream position the previous one left, so the order of reads in parse matters. Bones are linked
 * to their parents and IK chains only after all bones are loaded. The IK chains are then gathered
 * into a sorted array, and the reader is closed even when parsing fails.
 */
package mmd.io;

import java.io.File;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mmd.io.text.DefaultTextReader;
import mmd.io.text.ITextReader;
import mmd.io.text.UTF16LETextReader;
import mmd.struct.pmx.PMX;
import mmd.struct.pmx.PMXBone;
import mmd.struct.pmx.PMXBoneWeight;
import mmd.struct.pmx.PMXConstants;
import mmd.struct.pmx.PMXHeader;
import mmd.struct.pmx.PMXIK;
import mmd.struct.pmx.PMXIKComparator;
import mmd.struct.pmx.PMXIKLink;
import mmd.struct.pmx.PMXMaterial;
import mmd.struct.pmx.PMXModelInfo;
import mmd.struct.pmx.PMXVertex;
import mmd.struct.pmx.PmxSurface;
import mmd.struct.pmx.morph.BoneMorphOffset;
import mmd.struct.pmx.morph.FlipMorphOffset;
import mmd.struct.pmx.morph.GroupMorphOffset;
import mmd.struct.pmx.morph.ImpulseMorphOffset;
import mmd.struct.pmx.morph.MaterialMorphOffset;
import mmd.struct.pmx.morph.PmxMorph;
import mmd.struct.pmx.morph.UVMorphOffset;
import mmd.struct.pmx.morph.VertexMorphOffset;
import mmd.struct.pmx.morph.morpher.BoneMorpher;
import mmd.struct.pmx.morph.morpher.FlipMorpher;
import mmd.struct.pmx.morph.morpher.GroupMorpher;
import mmd.struct.pmx.morph.morpher.IMorpher;
import mmd.struct.pmx.morph.morpher.ImpulseMorpher;
import mmd.struct.pmx.morph.morpher.MaterialMorpher;
import mmd.struct.pmx.morph.morpher.UVMorpher;
import mmd.struct.pmx.morph.morpher.VertexMorpher;
import mmd.type.TextureUV;
import mmd.type.Vector3;
import mmd.type.Vector4;
import mmd.util.ArrayUtil;

/**
 * Holds no state between calls, so one instance can parse several models in turn; every per-model
 * value lives in locals and in the returned PMX.
 */
public class PMXBuilder implements IModelBuilder<PMX> {

	/**
	 * Reads one index whose byte width was fixed by the header, so callers don't need to know
	 * whether it is 1, 2 or 4 bytes wide.
	 */
	private static interface IIndexReader {

		int read(IMMDDataReader raw);
	}

	/**
	 * Used for a header index size of 4, for vertex indices and for all other indices alike.
	 */
	private static class IndexReader4 implements IIndexReader {

		@Override
		public final int read(IMMDDataReader raw) {

			return raw.readInt();
		}

	}

	/**
	 * Signed 2-byte read, so 0xFFFF comes back as -1 rather than 65535.
	 */
	private static class IndexReaderSigned2 implements IIndexReader {

		@Override
		public final int read(IMMDDataReader raw) {

			return raw.readShort();
		}

	}

	/**
	 * Signed 1-byte read, so 0xFF comes back as -1.
	 */
	private static class IndexReaderSigned1 implements IIndexReader {

		@Override
		public final int read(IMMDDataReader raw) {

			return raw.readByte();
		}

	}

	/**
	 * Unsigned 2-byte read, used only for vertex indices, so 0xFFFF comes back as 65535.
	 */
	private static class IndexReaderUnsigned2 implements IIndexReader {

		@Override
		public final int read(IMMDDataReader raw) {

			return raw.readUnsignedShort();
		}
	}

	/**
	 * Unsigned 1-byte read; it serves 1-byte vertex indices and is also the fallback when the
	 * header gives a size other than 1, 2 or 4.
	 */
	private static class IndexReaderUnsigned1 implements IIndexReader {

		@Override
		public final int read(IMMDDataReader raw) {

			return raw.readUnsignedByte();
		}

	}

	/**
	 * Holds one index reader per index kind, built once from the header in createIndexSizeReaders
	 * and passed to the morph readers so each morph type can pick the kind it needs.
	 */
	private static class IndexReaders {

		private IIndexReader boneIndexReader;

		private IIndexReader materialIndexReader;

		private IIndexReader morphIndexReader;

		private IIndexReader rigidBodyIndexReader;

		/**
		 * Used for a material's texture, sphere and unshared toon indices.
		 */
		private IIndexReader textureIndexReader;

		private IIndexReader vertexIndexReader;
	}

	/**
	 * Delegates to the reader overload, then records the file's parent directory so texture paths
	 * can be resolved relative to the model.
	 */
	@Override
	public PMX parse(File file) throws Exception {
		// The reader overload closes this MMDDataReader in its finally block, so nothing is left
		// to close here.
		PMX ret = this.parse(new MMDDataReader(file));
		ret.textureDirPath = file.getParent();
		return ret;
	}

	/**
	 * Builds the PMX section by section; an exception from any step stops parsing, but the finally
	 * block still closes the reader before the exception propagates.
	 */
	@Override
	public PMX parse(IMMDDataReader dataReader) throws Exception {
		PMX ret = new PMX();
		try {
			ret.header = this.readHeader(dataReader);
			// Must run after readHeader and before the first string read, since the encode byte
			// decides how model names and all later text are decoded.
			dataReader.setTextReader(this.toTextReader(dataReader, ret.header.encodeType));
			ret.modelInfo = this.readModelInfo(dataReader);
			// The size bytes in the header decide each index width, so these readers can only be
			// built once the header is known.
			IndexReaders indexReaders = this.createIndexSizeReaders(ret.header);
			ret.vertexArray = this.readVertexList(dataReader, indexReaders.boneIndexReader, ret.header);
			// All faces' vertex indices are read as one flat list here and then sliced per
			// material inside readMaterials.
			int[] vertexIndices = this.readVertexIndices(dataReader, indexReaders.vertexIndexReader);
			ret.textureArray = this.readTexturePathList(dataReader);
			ret.materialArray = this.readMaterials(dataReader, indexReaders.textureIndexReader, vertexIndices);
			ret.boneArray = this.readBones(dataReader, indexReaders.boneIndexReader);
			ret.morphArray = this.readMorphs(dataReader, indexReaders);
			// Copies the vertices' positions, normals and UVs into fresh parallel arrays indexed
			// like vertexArray, one element for each vertex.
			Vector3[] position = Vector3.createArray(ret.vertexArray.length);
			Vector3[] normal = Vector3.createArray(ret.vertexArray.length);
			TextureUV[] uv = TextureUV.createArray(ret.vertexArray.length);
			for (int i = 0; i < ret.vertexArray.length; i++) {
				position[i].setValue(ret.vertexArray[i].position);
				normal[i].setValue(ret.vertexArray[i].normal);
				uv[i].setValue(ret.vertexArray[i].textureUV);
			}
			ret.positionVectorArray = position;
			ret.normalVectorArray = normal;
			ret.textureUVArray = uv;
			// IKリンクを作成、ソート
			List<PMXIK> listIK = new ArrayList<>();
			for (PMXBone bone : ret.boneArray) {
				if (bone.ik != null) {
					listIK.add(bone.ik);
				}
			}
			// The comparator receives the bone count; the IK list is sorted before being stored so
			// iks comes out in the comparator's order and not in bone order.
			Collections.sort(listIK, new PMXIKComparator(ret.boneArray.length));
			ret.iks = listIK.toArray(new PMXIK[] {});

		} finally {
			// Any failure while closing is only printed, so it never replaces an exception thrown
			// by the parsing itself.
			try {
				dataReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Turns a flag test into 1 or 0; for example bitmask(0b0110, 0b0010) gives 1 and
	 * bitmask(0b0110, 0b1000) gives 0.
	 */
	protected int bitmask(int value, int mask) {
   	return (value & mask) != 0 ? 1 : 0;
   }

	/**
	 * Rejects a negative count read from the file with IllegalArgumentException; zero passes, and
	 * the callers' loops then read nothing.
	 */
	private static int checkCount(int count) {

		if (count < 0) {
			throw new IllegalArgumentException();
		}
		return count;
	}

	/**
	 * マスクが立っているかどうかを返します。
	 *
	 * @param value
	 * @param mask
	 * @return
	 */
	protected boolean isBitOn(int value, int mask) {
   	// Any overlap between value and mask counts as on, so a mask with several bits is true when
   	// just one of them is set.
   	return (value & mask) != 0 ? true : false;
   }

	/**
	 * PMXの頭部データを読み込みます。
	 *
	 * @param dataReader
	 * @return
	 * @throws Exception
	 */
	protected PMXHeader readHeader(final IMMDDataReader dataReader) throws Exception {
   	PMXHeader ret = new PMXHeader();
   	// Seeks to the start first, so the header is read from offset 0 no matter where the reader was
   	// positioned.
   	dataReader.position(0);
   	ret.magic = dataReader.readAscii(4);
   	// Checked before any further field is read, so a file without the magic fails right away;
   	// letter case is ignored.
   	validateHeaderMagic(ret);
   	ret.version = dataReader.readFloat();
   	// The remaining header fields are read as a fixed run of nine single bytes after the version
   	// float.
   	ret.headerDataSize = dataReader.readByte();
   	ret.encodeType = dataReader.readByte();
   	ret.addUVCount = dataReader.readByte();
   	ret.vertexIndexSize = dataReader.readByte();
   	ret.textureIndexSize = dataReader.readByte();
   	ret.materialIndexSize = dataReader.readByte();
   	ret.boneIndexSize = dataReader.readByte();
   	ret.morphIndexSize = dataReader.readByte();
   	ret.rigidIndexSize = dataReader.readByte();
   	return ret;
   }

	protected void validateHeaderMagic(PMXHeader header) {

		if (!"PMX ".equalsIgnoreCase(header.magic)) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Reads four strings in turn, each preceded by an int length, and decodes them with the text
	 * reader set in parse.
	 */
	protected PMXModelInfo readModelInfo(final IMMDDataReader dataReader) throws Exception {
   	PMXModelInfo ret = new PMXModelInfo();
   	ret.modelName = dataReader.readAscii(dataReader.readInt());
   	ret.modelNameEn = dataReader.readAscii(dataReader.readInt());
   	ret.comment = dataReader.readAscii(dataReader.readInt());
   	ret.commentEn = dataReader.readAscii(dataReader.readInt());
   	return ret;
   }

	protected ITextReader toTextReader(final IMMDDataReader dataReader, final byte encode) {

		ITextReader reader = null;
		// Encode byte 0 selects UTF-16LE and 1 selects UTF-8; any other value falls back to
		// Shift_JIS and raises no error.
		switch (encode) {
		case 0:
			reader = new UTF16LETextReader(dataReader, "UTF-16LE");
			break;
		case 1:
			reader = new DefaultTextReader(dataReader, "UTF-8");
			break;
		default:
			reader = new DefaultTextReader(dataReader, "Shift_JIS");
			break;
		}
		return reader;
	}

	private IndexReaders createIndexSizeReaders(final PMXHeader header) {

		IndexReaders readers = new IndexReaders();
		// Only vertex indices are read unsigned for sizes 1 and 2; every other kind is read
		// signed, so a stored all-ones value reads as -1 for those kinds.
		readers.vertexIndexReader = this.createIndexReader(header.vertexIndexSize, true);
		readers.textureIndexReader = this.createIndexReader(header.textureIndexSize, false);
		readers.materialIndexReader = this.createIndexReader(header.materialIndexSize, false);
		readers.boneIndexReader = this.createIndexReader(header.boneIndexSize, false);
		readers.morphIndexReader = this.createIndexReader(header.morphIndexSize, false);
		readers.rigidBodyIndexReader = this.createIndexReader(header.rigidIndexSize, false);
		return readers;
	}

	/**
	 * 頂点リストを読み込みます。
	 *
	 * @param dataReader
	 * @param boneIndexReader
	 * @param header
	 * @return
	 */
	protected PMXVertex[] readVertexList(final IMMDDataReader dataReader, final IIndexReader boneIndexReader, final PMXHeader header) {

		// A negative count throws here; zero gives an empty array.
		int count = dataReader.readInt();
		if (count < 0) {
			throw new IllegalArgumentException();
		}
		List<PMXVertex> ret = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			ret.add(this.readVertex(dataReader, boneIndexReader, header));
		}
		return ret.toArray(new PMXVertex[ret.size()]);
	}

	protected PMXVertex readVertex(final IMMDDataReader dataReader, final IIndexReader boneIndexReader, final PMXHeader header) {

		PMXVertex ret = new PMXVertex();
		ret.position = dataReader.readVector3();
		ret.normal = dataReader.readVector3();
		ret.textureUV = dataReader.readTextureUV();
		// The number of extra Vector4 UV sets per vertex comes from the header, so every vertex
		// has the same count.
		Vector4[] addUV = new Vector4[header.addUVCount];
		for (int i = 0; i < header.addUVCount; i++) {
			addUV[i] = dataReader.readVector4();
		}
		ret.additionalUV = addUV;
		// The weight type byte must be read before the weights, because it decides how many
		// indices and floats follow.
		ret.boneWeightType = dataReader.readByte();
		ret.boneWeight = this.readBoneWeight(dataReader, boneIndexReader, ret.boneWeightType);
		ret.edgeMagnification = dataReader.readFloat();
		return ret;
	}

	/**
	 * Picks a reader by byte width; the vertex flag only changes the result for widths 1 and 2,
	 * and an unknown width keeps the unsigned 1-byte reader set up front.
	 */
	private IIndexReader createIndexReader(byte indexSize, boolean vertex) {

		IIndexReader ret = new IndexReaderUnsigned1();
		switch (indexSize) {
		case 1:
			ret = vertex ? new IndexReaderUnsigned1() : new IndexReaderSigned1();
			break;
		case 2:
			ret = vertex ? new IndexReaderUnsigned2() : new IndexReaderSigned2();
			break;
		case 4:
			ret = new IndexReader4();
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * 各頂点に設定されているボーンウェイトを読み込みます。
	 *
	 * @param raw
	 * @param indexReader
	 * @param boneWeightType
	 * @return
	 */
	protected PMXBoneWeight readBoneWeight(final IMMDDataReader raw, final IIndexReader indexReader, final int boneWeightType) {

		PMXBoneWeight ret = new PMXBoneWeight();
		// The weight type decides how many bone indices and floats are read, so the case chosen
		// here keeps the stream aligned for the vertex's next field.
		switch (boneWeightType) {
		case PMXConstants.BONE_WEIGHT_TYPE_BDEF1:
			ret.bone1ReferenceIndex = indexReader.read(raw);
			// A single bone always takes the full weight, and no weight float is read.
			ret.bone1Weight = 1;
			break;
		case PMXConstants.BONE_WEIGHT_TYPE_BDEF2:
			ret.bone1ReferenceIndex = indexReader.read(raw);
			ret.bone2ReferenceIndex = indexReader.read(raw);
			ret.bone1Weight = raw.readFloat();
			// Only the first weight is stored for two bones; for example a stored 0.75 gives
			// bone2Weight 0.25.
			ret.bone2Weight = 1 - ret.bone1Weight;
			break;
		case PMXConstants.BONE_WEIGHT_TYPE_BDEF4:
			ret.bone1ReferenceIndex = indexReader.read(raw);
			ret.bone2ReferenceIndex = indexReader.read(raw);
			ret.bone3ReferenceIndex = indexReader.read(raw);
			ret.bone4ReferenceIndex = indexReader.read(raw);
			// Four weights are taken as stored, with no normalising or derivation.
			ret.bone1Weight = raw.readFloat();
			ret.bone2Weight = raw.readFloat();
			ret.bone3Weight = raw.readFloat();
			ret.bone4Weight = raw.readFloat();
			break;
		case PMXConstants.BONE_WEIGHT_TYPE_SDEF:
			ret.bone1ReferenceIndex = indexReader.read(raw);
			ret.bone2ReferenceIndex = indexReader.read(raw);
			ret.bone1Weight = raw.readFloat();
			// The first weight and its complement are read as in the two-bone case, and then the
			// three SDEF vectors follow in the order C, R0, R1.
			ret.bone2Weight = 1 - ret.bone1Weight;
			ret.SDEF_C = raw.readVector3();
			ret.SDEF_R0 = raw.readVector3();
			ret.SDEF_R1 = raw.readVector3();
			break;
		// Any other type reads no bytes and leaves the bone weight fields at their defaults.
		default:
			break;
		}

		return ret;
	}

	private PmxSurface[] readSurface(final IMMDDataReader dataReader, final IIndexReader vertexIndexReader) {

		// The count is a number of indices and is divided by 3 into triangles; for example 10
		// gives 3 surfaces, and only 9 indices are read.
		int size = checkCount(dataReader.readInt());
		size = size / 3;
		List<PmxSurface> result = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			PmxSurface surface = new PmxSurface();
			surface.p = vertexIndexReader.read(dataReader);
			surface.q = vertexIndexReader.read(dataReader);
			surface.r = vertexIndexReader.read(dataReader);
			result.add(surface);
		}
		return result.toArray(new PmxSurface[result.size()]);
	}

	protected int[] readVertexIndices(final IMMDDataReader dstream, final IIndexReader indexReader) {

		int numIndex = checkCount(dstream.readInt());
		// The starting capacity is capped at 16 and doubled as needed, so a large declared count
		// doesn't allocate its full size before any index has been read; for 40 indices the array
		// grows 16, 32, 64 and is trimmed to 40.
		int[] ret = new int[Math.min(numIndex, 16)];
		int length = 0;
		for (int i = 0; i < numIndex; i++) {
			if (length == ret.length) {
				ret = Arrays.copyOf(ret, ret.length * 2);
			}
			ret[length++] = indexReader.read(dstream);
		}
		// A count of 0 gives an empty array, returned as it is, because length and capacity are
		// then equal.
		return length == ret.length ? ret : Arrays.copyOf(ret, length);
	}

	/**
	 * テクスチャリストを読み込みます。
	 *
	 * @param dataReader
	 * @return
	 * @throws Exception
	 */
	private String[] readTexturePathList(final IMMDDataReader dataReader) throws Exception {

		int numTexturePath = checkCount(dataReader.readInt());
		List<String> ret = new ArrayList<>();
		for (int i = 0; i < numTexturePath; i++) {
			// Each path carries its own int length, read just before the string.
			int numStrSize = dataReader.readInt();
			ret.add(dataReader.readAscii(numStrSize));
		}
		return ret.toArray(new String[ret.size()]);
	}

	/**
	 * マテリアルを読み込みます。
	 *
	 * @param raw
	 * @param indexReader
	 * @param vertexIndices
	 * @return
	 * @throws Exception
	 */
	private PMXMaterial[] readMaterials(final IMMDDataReader raw, final IIndexReader indexReader, final int[] vertexIndices) throws Exception {

		// Materials consume the shared index list in file order, so the running offset ties each
		// material to the indices that directly follow the previous material's.
		int countMaterial = checkCount(raw.readInt());
		List<PMXMaterial> materials = new ArrayList<>();
		int offset = 0;
		for (int i = 0; i < countMaterial; i++) {
			PMXMaterial material = this.readMaterial(raw, indexReader);
			// The slice must fit in what is left of the list; for example with 30 indices, counts
			// of 12 and 18 take [0,12) and [12,30), while a third material with any positive count
			// throws.
			if (material.faceVertexCount < 0 || material.faceVertexCount > vertexIndices.length - offset) {
				throw new IllegalArgumentException();
			}
			int[] materialsVertices = new int[material.faceVertexCount];
			// Each material gets its own copy of its slice, wrapped in an IntBuffer, rather than a
			// view onto the shared array.
			System.arraycopy(vertexIndices, offset, materialsVertices, 0, material.faceVertexCount);
			material.vertexIndexBuffer = IntBuffer.wrap(materialsVertices);
			offset += material.faceVertexCount;
			materials.add(material);
		}
		return materials.toArray(new PMXMaterial[materials.size()]);
	}

	/**
	 * マテリアルの一つを読み込みます。
	 *
	 * @param dataReader
	 * @param indexReader
	 * @return
	 * @throws Exception
	 */
	private PMXMaterial readMaterial(final IMMDDataReader dataReader, final IIndexReader indexReader) throws Exception {

		// Fields are read in the fixed file order: names, colours, render flags, edge, texture
		// indices, sphere mode, toon, memo, face count.
		PMXMaterial material = new PMXMaterial();

		material.materialName = dataReader.readAscii(dataReader.readInt());
		material.materialNameEn = dataReader.readAscii(dataReader.readInt());

		material.diffuse = dataReader.readRGBA();
		material.specular = dataReader.readRGB();
		material.shininess = dataReader.readFloat();
		material.ambient = dataReader.readRGB();

		material.renderFlag = dataReader.readByte();

		// One flag byte is unpacked into eight booleans; each is true when any bit of its
		// PMXConstants mask is set.
		material.isDrawBoth = this.isBitOn(material.renderFlag, PMXConstants.BIT_MASK_DRAW_BOTH);
		material.isDrawGroundShadow = this.isBitOn(material.renderFlag, PMXConstants.BIT_MASK_GROUND_SHADOW);
		material.isDrawSelfShadowMap = this.isBitOn(material.renderFlag, PMXConstants.BIT_MASK_DRAW_SELF_SHADOW_MAP);
		material.isDrawSelfShadow = this.isBitOn(material.renderFlag, PMXConstants.BIT_MASK_DRAW_SELF_SHADOW);
		material.isDrawEdge = this.isBitOn(material.renderFlag, PMXConstants.BIT_MASK_DRAW_EDGE);
		material.isVertexColor = this.isBitOn(material.renderFlag, PMXConstants.BIT_MASK_VERTEX_COLOR);
		material.isDrawPoint = this.isBitOn(material.renderFlag, PMXConstants.BIT_MASK_DRAW_POINT);
		material.isDrawLine = this.isBitOn(material.renderFlag, PMXConstants.BIT_MASK_DRAW_LINE);

		material.edgeColor = dataReader.readRGBA();
		material.edgeSize = dataReader.readFloat();

		// Both the texture and the sphere texture index go through the texture index reader passed
		// in by readMaterials.
		material.textureTableReferenceIndex = indexReader.read(dataReader);
		material.sphereTextureTableReferenceIndex = indexReader.read(dataReader);

		material.sphereMode = dataReader.readByte();

		material.shareToonFlag = dataReader.readByte();
		// The toon flag changes the width of the next field: when it is 0, a texture-sized index
		// follows; otherwise a single read() supplies the shared toon number.
		if (material.shareToonFlag == 0) {
			// Texture Indexだ
			material.textureIndex = indexReader.read(dataReader);
		} else {
			// 共有ToonTextureの番号
			material.textureIndex = dataReader.read();
		}

		// The face vertex count is read last and is checked and applied by readMaterials, not
		// here.
		material.memo = dataReader.readAscii(dataReader.readInt());
		material.faceVertexCount = dataReader.readInt();

		// The loaded colours, shininess and edge colour are kept again in the original fields, so
		// the live fields can change while these keep what the file held.
		material.originalDiffuse = material.diffuse;
		material.originalSpecular = material.specular;
		material.originalShininess = material.shininess;
		material.originalAmbient = material.ambient;
		material.originalEdgeColor = material.edgeColor;

		return material;
	}

	/**
	 * ボーンを読み込みます。
	 *
	 * @param dataReader
	 * @param indexReader
	 * @return
	 * @throws Exception
	 */
	private PMXBone[] readBones(final IMMDDataReader dataReader, final IIndexReader indexReader) throws Exception {

		// Bones are read in two passes: first all of them, so that the second pass can look up
		// parents, IK targets and link bones by index, even ones that appear later in the file.
		int countBone = checkCount(dataReader.readInt());
		List<PMXBone> boneList = new ArrayList<>();
		for (int i = 0; i < countBone; i++) {
			PMXBone bone = this.readBone(dataReader, indexReader);
			// The bone's index is its position in the file, so indices stored in other bones, IK
			// links and morphs refer to this number.
			bone.index = i;
			boneList.add(bone);
		}
		PMXBone[] bones = boneList.toArray(new PMXBone[boneList.size()]);
		for (PMXBone bone : bones) {
			// A parent is linked only when ArrayUtil accepts the stored index for this array;
			// otherwise parent stays unset and the bone is not added as a child anywhere.
			if (ArrayUtil.isAvailableRange(bones, bone.parentBoneIndex)) {
				bone.parent = bones[bone.parentBoneIndex];
				bone.parent.children.add(bone);
			}
			// These run after the bone's own parent link is set in this loop, but a later bone may
			// still add itself to this bone's children afterwards.
			bone.reset();
			bone.recalcOffset();
			// IK
			this.injectIK(bone, bones);
		}
		return bones;
	}

	/**
	 * ボーンを一つ読み込みます。
	 *
	 * @param dataReader
	 * @param indexReader
	 * @throws Exception
	 */
	private PMXBone readBone(final IMMDDataReader dataReader, final IIndexReader indexReader) throws Exception {

		PMXBone bone = new PMXBone();
		// Reads the fixed part first (names, position, parent index, deformation level, flags);
		// the flags then decide which optional fields follow and in what order.
		bone.boneName = dataReader.readAscii(dataReader.readInt());
		bone.boneNameEn = dataReader.readAscii(dataReader.readInt());

		// ボーン初期座標
		bone.bonePosition = dataReader.readVector3();

		// Read with the signed bone index reader, so for 1- and 2-byte widths an all-ones value
		// comes back as -1.
		bone.parentBoneIndex = indexReader.read(dataReader);
		// 変形階層
		bone.deformationLevel = dataReader.readInt();

		// ボーンフラグ
		bone.boneFlag = dataReader.readShort();

		bone.isFlagConnect = this.isBitOn(bone.boneFlag, PMXConstants.BIT_MASK_CONNECT);
		bone.isFlagCanRoate = this.isBitOn(bone.boneFlag, PMXConstants.BIT_MASK_ROTATE);
		bone.isFlagCanTranslate = this.isBitOn(bone.boneFlag, PMXConstants.BIT_MASK_TRANSLATE);
		bone.isFlagCanDisplay = this.isBitOn(bone.boneFlag, PMXConstants.BIT_MASK_DISPLAY);
		bone.isFlagCanControl = this.isBitOn(bone.boneFlag, PMXConstants.BIT_MASK_CONTROL);
		bone.isFlagIKOn = this.isBitOn(bone.boneFlag, PMXConstants.BIT_MASK_IK);
		bone.isFlagProvideRotate = this.isBitOn(bone.boneFlag, PMXConstants.BIT_MASK_ADD_ROTATE);
		bone.isFlagProvideTranslate = this.isBitOn(bone.boneFlag, PMXConstants.BIT_MASK_ADD_TRANSLATE);
		bone.isFlagFixedAxis = this.isBitOn(bone.boneFlag, PMXConstants.BIT_MASK_FIXED_AXIS);
		bone.isFlagLocalAxis = this.isBitOn(bone.boneFlag, PMXConstants.BIT_MASK_LOCAL_AXIS);
		bone.isFlagPhysMorph = this.isBitOn(bone.boneFlag, PMXConstants.BIT_MASK_PHYS_MORPH);
		bone.isFlagExtMorph = this.isBitOn(bone.boneFlag, PMXConstants.BIT_MASK_EXT_MORPH);

		// Connected Bone Idx
		if (bone.isFlagConnect) {
			// A connected bone stores a bone index for its tail; otherwise an offset vector is
			// stored in its place, and exactly one of the two is read.
			bone.connectedBoneIndex = indexReader.read(dataReader);
		} else {
			bone.positionOffset = dataReader.readVector3();
		}

		// 回転付与(Provides Rotation)もしくは移動付与(Provides Translation)を保持しているか
		if (bone.isFlagProvideRotate || bone.isFlagProvideTranslate) {
			// 回転付与の親Bone
			bone.providedParentBoneIndex = indexReader.read(dataReader);
			// 付与率
			bone.providedRatio = dataReader.readFloat();
		}

		// 軸制限(Fixed Axis)の保持
		if (bone.isFlagFixedAxis) {
			// 軸方向ベクトル
			bone.axisDirectionVector = dataReader.readVector3();
		}

		// ローカル軸(Local Axis)の保持
		if (bone.isFlagLocalAxis) {
			// X軸の方向ベクトル
			bone.dimentionXDirectionVector = dataReader.readVector3();
			// Z軸の方向ベクトル
			bone.dimentionZDirectionVector = dataReader.readVector3();
		}

		// 外部親変形の保持
		if (bone.isFlagExtMorph) {
			// Read only when the external parent flag is set; otherwise keyValue keeps its
			// default.
			bone.keyValue = dataReader.readInt();
		}

		// IKの保持
		if (bone.isFlagIKOn) {
			// IKターゲットのボーン
			bone.ikTargetBoneIndex = indexReader.read(dataReader);
			// IKループ回数
			bone.ikLoopCount = dataReader.readInt();
			// IKループ計算時の1回あたりの制限角度(ラジアン角)
			bone.ikLimitedRadian = dataReader.readFloat();
			// IKLinkの数
			bone.ikLinkCount = dataReader.readInt();
			// IKLinkの数分設定されている
			bone.ikLinkList = this.readIKLink(dataReader, bone.ikLinkCount, indexReader);
		}
		return bone;
	}

	private PMXIKLink[] readIKLink(final IMMDDataReader raw, final int ikLinkCount, final IIndexReader indexReader) {

		checkCount(ikLinkCount);
		List<PMXIKLink> ret = new ArrayList<>();
		for (int i = 0; i < ikLinkCount; i++) {
			PMXIKLink link = new PMXIKLink();
			// Boneの番号
			link.linkBoneIndex = indexReader.read(raw);
			// 角度制限フラグ 1なら角度制限を受ける
			link.isRotateLimitedByte = raw.readByte();
			// Only a stored byte of exactly 1 counts as limited; 0 or any other value reads no
			// limit vectors.
			link.isRotateLimited = link.isRotateLimitedByte == 1;
			if (link.isRotateLimited) {
				// 角度制限の最小・最大
				link.minimumRadian = raw.readVector3();
				link.maximumRadian = raw.readVector3();
			}

			ret.add(link);
		}

		return ret.toArray(new PMXIKLink[ret.size()]);
	}

	/**
	 * Builds the IK chain for one bone from indices already read; a bone with no links, or with a
	 * target index at or past the end of the array, is left without ik.
	 */
	private void injectIK(PMXBone bone, PMXBone[] boneArray) {
		if (bone.ikLinkCount <= 0 || boneArray.length <= bone.ikTargetBoneIndex) {
			return;
		}
		// A LinkedHashMap keeps the links in file order while pairing each one with its bone
		// object.
		Map<PMXIKLink, PMXBone> linkMap = new LinkedHashMap<>();
		for (int j = 0; j < bone.ikLinkCount; j++) {
			PMXIKLink link = bone.ikLinkList[j];
			// A link whose bone index is out of range is dropped from the chain without an error,
			// so the map can hold fewer entries than ikLinkCount.
			if (ArrayUtil.isNotAvailableRange(boneArray, link.linkBoneIndex)) {
				continue;
			}
			linkMap.put(link, boneArray[link.linkBoneIndex]);
		}
		bone.ik = new PMXIK(bone, boneArray[bone.ikTargetBoneIndex], linkMap);
	}

	private PmxMorph[] readMorphs(final IMMDDataReader reader, IndexReaders readers) throws Exception {

		// A negative morph count throws; zero gives an empty array.
		int morphCount = checkCount(reader.readInt());
		List<PmxMorph> result = new ArrayList<>();
		for (int i = 0; i < morphCount; i++) {
			result.add(this.readMorph(reader, readers));
		}
		return result.toArray(new PmxMorph[result.size()]);
	}

	private PmxMorph readMorph(final IMMDDataReader reader, IndexReaders readers) throws Exception {

		PmxMorph morph = new PmxMorph();
		// Names, panel, type and offset count are read for every morph; the type then decides how
		// each offset record is laid out.
		morph.morphName = reader.readAscii(reader.readInt());
		morph.morphNameEn = reader.readAscii(reader.readInt());
		morph.operationPanel = reader.readByte();
		morph.type = reader.readByte();
		morph.morphOffsetCount = reader.readInt();
		// A type matched by none of the cases reads no offsets and leaves morpher null.
		switch (morph.type) {
		case PMXConstants.MORPH_TYPE_GROUP:
			morph.morpher = createGroupMorpher(morph.morphOffsetCount, reader, readers);
			break;
		case PMXConstants.MORPH_TYPE_VERTEX:
			morph.morpher = createVertexMorpher(morph.morphOffsetCount, reader, readers);
			break;
		case PMXConstants.MORPH_TYPE_BONE:
			morph.morpher = createBoneMorpher(morph.morphOffsetCount, reader, readers);
			break;
		// The plain UV morph and the four added UV morph types share one record layout, a vertex
		// index and a Vector4, so they all use the same reader.
		case PMXConstants.MORPH_TYPE_UV:
		case PMXConstants.MORPH_TYPE_ADD_UV1:
		case PMXConstants.MORPH_TYPE_ADD_UV2:
		case PMXConstants.MORPH_TYPE_ADD_UV3:
		case PMXConstants.MORPH_TYPE_ADD_UV4:
			morph.morpher = createUVMorpher(morph.morphOffsetCount, reader, readers);
			break;
		case PMXConstants.MORPH_TYPE_MATERIAL:
			morph.morpher = createMaterialMorpher(morph.morphOffsetCount, reader, readers);
			break;
		case PMXConstants.MORPH_TYPE_FLIP:
			morph.morpher = createFlipMorpher(morph.morphOffsetCount, reader, readers);
			break;
		case PMXConstants.MORPH_TYPE_IMPALSE:
			morph.morpher = createImpulseMorpher(morph.morphOffsetCount, reader, readers);
			break;
		}
		return morph;
	}

	private IMorpher createGroupMorpher(int size, IMMDDataReader reader, IndexReaders readers) {

		// Each offset points at another morph by morph index and gives the ratio to apply it with.
		checkCount(size);
		List<GroupMorphOffset> offsets = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			GroupMorphOffset offset = new GroupMorphOffset();
			offset.morphIndex = readers.morphIndexReader.read(reader);
			offset.morphRatio = reader.readFloat();
			offsets.add(offset);
		}
		return new GroupMorpher(offsets.toArray(new GroupMorphOffset[offsets.size()]));
	}

	private IMorpher createVertexMorpher(int size, IMMDDataReader reader, IndexReaders readers) {

		checkCount(size);
		List<VertexMorphOffset> offsets = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			VertexMorphOffset pmxMorphItem = new VertexMorphOffset();
			// Uses the unsigned vertex index reader, so a 1- or 2-byte vertex index cannot come
			// back negative.
			pmxMorphItem.vertexIndex = readers.vertexIndexReader.read(reader);
			pmxMorphItem.positionOffset = reader.readVector3();
			offsets.add(pmxMorphItem);
		}
		return new VertexMorpher(offsets.toArray(new VertexMorphOffset[offsets.size()]));
	}

	private IMorpher createBoneMorpher(int size, IMMDDataReader reader, IndexReaders indexReaders) {

		checkCount(size);
		List<BoneMorphOffset> offsets = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			BoneMorphOffset pmxMorphItem = new BoneMorphOffset();
			// Each offset gives a move vector and a rotation quaternion for one bone.
			pmxMorphItem.boneIndex = indexReaders.boneIndexReader.read(reader);
			pmxMorphItem.quantityOfMoving = reader.readVector3();
			pmxMorphItem.quantityOfRotating = reader.readQuaternion();
			offsets.add(pmxMorphItem);
		}
		return new BoneMorpher(offsets.toArray(new BoneMorphOffset[offsets.size()]));
	}

	private IMorpher createUVMorpher(int size, IMMDDataReader reader, IndexReaders readers) {

		checkCount(size);
		List<UVMorphOffset> offsets = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			UVMorphOffset pmxMorphItem = new UVMorphOffset();
			pmxMorphItem.vertexIndex = readers.vertexIndexReader.read(reader);
			pmxMorphItem.uvOffset = reader.readVector4();
			offsets.add(pmxMorphItem);
		}
		return new UVMorpher(offsets.toArray(new UVMorphOffset[offsets.size()]));
	}

	private IMorpher createMaterialMorpher(int size, IMMDDataReader reader, IndexReaders readers) {

		checkCount(size);
		List<MaterialMorphOffset> offsets = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			MaterialMorphOffset pmxMorphItem = new MaterialMorphOffset();
			pmxMorphItem.materialIndex = readers.materialIndexReader.read(reader);
			// After the material index come a calculation type byte and a fixed run of colours and
			// coefficients, always read in this order.
			pmxMorphItem.offsetCalclationType = reader.readByte();

			pmxMorphItem.diffuse = reader.readRGBA();
			pmxMorphItem.specular = reader.readRGB();
			pmxMorphItem.specularCoefficient = reader.readFloat();
			pmxMorphItem.ambient = reader.readRGB();
			pmxMorphItem.edgeColor = reader.readRGBA();
			// Edge Size
			pmxMorphItem.edgeSize = reader.readFloat();
			// 通常テクスチャ係数
			pmxMorphItem.textureCoefficient = reader.readRGBA();
			// 個別テクスチャ係数(環境マップ用 Spa)
			pmxMorphItem.sphereTextureCoefficient = reader.readRGBA();
			// 個別テクスチャ係数(係数用 Toon)
			pmxMorphItem.toonTextureCoefficient = reader.readRGBA();
			offsets.add(pmxMorphItem);
		}
		return new MaterialMorpher(offsets.toArray(new MaterialMorphOffset[offsets.size()]));
	}

	private IMorpher createFlipMorpher(int size, IMMDDataReader reader, IndexReaders indexReaders) {

		checkCount(size);
		List<FlipMorphOffset> offsets = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			FlipMorphOffset flip = new FlipMorphOffset();
			// Each flip offset holds a morph index and a float value.
			flip.morphIndex = indexReaders.morphIndexReader.read(reader);
			flip.morphValue = reader.readFloat();
			offsets.add(flip);
		}
		return new FlipMorpher(offsets.toArray(new FlipMorphOffset[offsets.size()]));
	}

	private IMorpher createImpulseMorpher(int size, IMMDDataReader reader, IndexReaders indexReaders) {

		checkCount(size);
		List<ImpulseMorphOffset> offsets = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			ImpulseMorphOffset item = new ImpulseMorphOffset();
			// Impulse offsets are the only records here that use the rigid body index reader.
			item.rigidBodyIndex = indexReaders.rigidBodyIndexReader.read(reader);
			item.localFlag = reader.readByte();
			item.velocityOfMoving = reader.readVector3();
			item.torqueOfRotating = reader.readVector3();
			offsets.add(item);
		}
		return new ImpulseMorpher(offsets.toArray(new ImpulseMorphOffset[offsets.size()]));
	}

	/**
	 * Unlike the File overload, this sets no texture directory, since a stream has no directory to
	 * take it from.
	 */
	@Override
	public PMX parse(InputStream source) throws Exception {
		return this.parse(new MMDDataReader(source));
	}
}

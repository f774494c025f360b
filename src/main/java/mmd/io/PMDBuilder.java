/*
 * Reads a binary PMD model from a file, a stream or a reader into a PMD object. It goes section by
 * section in the file's fixed order: header, vertices, triangle indices, materials, bones, IK
 * chains, faces and display lists, then optional English names and extra toon texture names. Each
 * section reader consumes exactly its own bytes, so the calls in parse must stay in this sequence.
 * Negative counts and out-of-range bone or face indices end in IllegalArgumentException. Vertex
 * data is also copied into separate position, normal, UV and skin-weight arrays on the PMD.
 */
package mmd.io;

import java.io.File;
import java.io.InputStream;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mmd.struct.pmd.PMD;
import mmd.struct.pmd.PMDBone;
import mmd.struct.pmd.PMDFace;
import mmd.struct.pmd.PMDFaceVertex;
import mmd.struct.pmd.PMDHeader;
import mmd.struct.pmd.PMDIK;
import mmd.struct.pmd.PMDMaterial;
import mmd.struct.pmd.PMDSkinInfo;
import mmd.struct.pmd.PMDVertex;
import mmd.type.TextureUV;
import mmd.type.Vector3;

/**
 * PMDファイルのビルダ
 *
 */
public class PMDBuilder implements IModelBuilder<PMD> {

	/**
	 * Unlike the File overload, this leaves textureDirPath unset, because a stream carries no
	 * directory.
	 */
	@Override
	public PMD parse(InputStream stream) throws Exception {
		return parse(new MMDDataReader(stream));
	}

	/**
	 * PMDをロードする
	 * 
	 * @param file
	 * @return PMDファイル
	 * @throws Exception
	 */
	@Override
	public PMD parse(File file) throws Exception {
		PMD pmd = parse(new MMDDataReader(file));
		// Records the model file's directory. File.getParent gives null when the path has no
		// parent part.
		pmd.textureDirPath = file.getParent();
		return pmd;
	}

	@Override
	public PMD parse(IMMDDataReader reader) throws Exception {
		PMD pmd = new PMD();
		try {
			// pmdモデルのデータを抜き出してpmd構造体つくり。同時に行列計算できるように配列も作ってしまう。あとGL引数のbufferも作っちゃう
			// ヘッダー読み込み＞頂点情報読み込み＞法線分割、UV分割、ボーン影響度分割＞材質読み込み＞ボーン読み込み＞ＩＫ読み込み＞表情読み込み
			pmd.header = this.readHeader(reader);
			pmd.vertexArray = this.readVertexList(reader);
			// ４つにする ※PMDは頂点データが小分けされているので
			Vector3[] vectors = Vector3.createArray(pmd.vertexArray.length); // 頂点配列
			Vector3[] normals = Vector3.createArray(pmd.vertexArray.length); // 法線配列
			TextureUV[] uvs = TextureUV.createArray(pmd.vertexArray.length); // UV配列
			PMDSkinInfo[] infos = new PMDSkinInfo[pmd.vertexArray.length]; // 頂点情報
			for (int i = 0; i < pmd.vertexArray.length; ++i) {
				vectors[i].setValue(pmd.vertexArray[i].position); // 頂点座標（※バッファ転送用ではない）
				normals[i].setValue(pmd.vertexArray[i].normalVector); // 法線ベクトル
				uvs[i].setValue(pmd.vertexArray[i].textureUV); // テクスチャUV配列
				infos[i] = new PMDSkinInfo();
				// The weight is stored as a byte percentage, so a stored 75 becomes 0.75.
				infos[i].weight = pmd.vertexArray[i].boneWeight / 100f; // ボーン0に影響する度合い
				infos[i].boneNo[0] = pmd.vertexArray[i].boneNumber[0]; // ボーン0
				infos[i].boneNo[1] = pmd.vertexArray[i].boneNumber[1]; // ボーン1
			}
			pmd.positionVectorArray = vectors; // 頂点座標
			pmd.normalVectorArray = normals; // 法線
			pmd.textureUVArray = uvs; // テクスチャUV
			pmd.skinInfoArray = infos; // 頂点情報(ボーンids & 重み)
			// The index list comes before the materials in the stream, so it is read first and
			// handed over to be sliced per material.
			pmd.materialArray = this.readMaterialList(reader, this.readVertexIndices(reader));
			pmd.boneArray = this.readBoneList(reader);
			// The bones are already read, so each IK entry can link straight to bone objects.
			pmd.ikArray = this.readIKList(reader, pmd.boneArray);
			pmd.faceArray = this.readFaceList(reader);
			// This must run before the optional sections: it consumes the display lists and
			// records boneNameCount, which injectEnglishInfo uses later.
			this.skipPostion(pmd, reader);
			// The English section and the extra toon section are each read only if bytes remain,
			// and always in this order.
			if (reader.hasRemaining()) {
				this.injectEnglishInfo(reader, pmd);
			}
			if (reader.hasRemaining()) {
				pmd.exToonTextureList = this.readExToonTextureList(reader);
			}
		} finally {
			// The reader is closed whether parsing succeeds or throws. A failure while closing is
			// only printed, so it cannot replace the parse exception.
			try {
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pmd;
	}

	protected PMDHeader readHeader(IMMDDataReader reader) throws Exception {
		PMDHeader header = new PMDHeader();
		header.magic = reader.readAscii(3); // マジックデータ(3バイト)
		// The magic is checked before anything else is read, so non-PMD data fails at once.
		validateHeaderMagic(header);
		header.version = reader.readFloat();
		header.name = reader.readAscii(20); // 20バイト
		header.comment = reader.readAscii(256); // 256バイト
		return header;
	}

	/**
	 * ヘッダのマジック(1~3バイト目)がPMDフォーマットでなければ例外を投げる。
	 * 
	 * @param header
	 */
	protected void validateHeaderMagic(PMDHeader header) {
		// The comparison ignores case, so "pmd" also passes.
		if (!"PMD".equalsIgnoreCase(header.magic)) {
			throw new IllegalArgumentException();
		}
	}

	protected PMDVertex[] readVertexList(IMMDDataReader reader) {
		// A count of zero gives an empty array, and a negative count is rejected before
		// allocation.
		int vertexCount = reader.readInt();
		if (vertexCount < 0) {
			throw new IllegalArgumentException();
		}
		PMDVertex[] vertexs = new PMDVertex[vertexCount];
		for (int i = 0; i < vertexs.length; ++i) {
			vertexs[i] = this.readVertex(reader);
		}
		return vertexs;
	}

	protected PMDVertex readVertex(IMMDDataReader reader) {
		PMDVertex vertex = new PMDVertex();
		vertex.position = reader.readVector3();
		vertex.normalVector = reader.readVector3();
		vertex.textureUV = reader.readTextureUV();
		// Both bone numbers are read unsigned, so they range from 0 to 65535.
		vertex.boneNumber[0] = reader.readUnsignedShort();
		vertex.boneNumber[1] = reader.readUnsignedShort();
		vertex.boneWeight = reader.read();
		vertex.edgeFlag = reader.read();
		return vertex;
	}

	protected short[] readVertexIndices(IMMDDataReader reader) {
		int indexCount = reader.readInt();
		if (indexCount < 0) {
			throw new IllegalArgumentException();
		}
		short[] indices = new short[indexCount];
		for (int i = 0; i < indices.length; ++i) {
			indices[i] = reader.readShort();
		}
		return indices;
	}

	protected PMDMaterial[] readMaterialList(IMMDDataReader reader, short[] indices) throws Exception {
		int materialCount = reader.readInt();
		if (materialCount < 0) {
			throw new IllegalArgumentException();
		}
		PMDMaterial[] materials = new PMDMaterial[materialCount];
		int from = 0;
		for (int i = 0; i < materials.length; ++i) {
			// 材料読み込み
			PMDMaterial material = readMaterial(reader);
			// Each material takes the next vertexCount indices. For example, with 900 indices and
			// counts of 600 and 300, the slices are [0,600) and [600,900). A count larger than the
			// indices that remain is rejected.
			if (material.vertexCount < 0 || indices.length - from < material.vertexCount) {
				throw new IllegalArgumentException();
			}
			// それに対応するポリゴンの頂点インデックスを読み込み
			short[] materialindices = new short[material.vertexCount];
			System.arraycopy(indices, from, materialindices, 0, material.vertexCount);
			material.vertexIndexBuffer = ShortBuffer.wrap(materialindices);
			from += material.vertexCount;
			materials[i] = material;
		}
		return materials;
	}

	protected PMDMaterial readMaterial(IMMDDataReader reader) throws Exception {
		PMDMaterial material = new PMDMaterial();
		material.diffuse = reader.readRGBA();
		material.specularity = reader.readFloat(); // 4バイト
		material.specular = reader.readRGB(); // 12バイト
		material.ambient = reader.readRGB(); // 12バイト
		// toonインデックスは+1して保持する
		byte value = reader.readByte();
		material.toonIndex = value < 0 ? ((byte) (value & 0xff)) : value;
		// The index is shifted by one so that file toon index i maps to entry i+1 of
		// readExToonTextureList, whose entry 0 is the fixed toon0.bmp.
		material.toonIndex++;
		value = reader.readByte();
		material.edgeFlag = value < 0 ? ((byte) (value & 0xff)) : value;
		material.vertexCount = reader.readInt();
		material.textureFileName = reader.readAscii(20);
		return material;
	}

	protected PMDBone[] readBoneList(IMMDDataReader reader) throws Exception {
		// The bone count is a signed short, so it allows at most 32767 bones, and a negative value
		// is rejected.
		int boneCount = reader.readShort();
		if (boneCount < 0) {
			throw new IllegalArgumentException();
		}
		PMDBone[] bones = new PMDBone[boneCount];
		for (int i = 0; i < bones.length; ++i) {
			bones[i] = this.readBone(reader);
		}
		// Links are resolved only after every bone has been read, because a parent or child number
		// may point to a later bone. Any negative number means no link.
		for (PMDBone bone : bones) {
			if (-1 < bone.parentNo) {
				checkIndex(bone.parentNo, bones.length);
				bone.parent = bones[bone.parentNo];
			}
			if (-1 < bone.childNo) {
				checkIndex(bone.childNo, bones.length);
				bone.child = bones[bone.childNo];
			}
			// reset and recalcOffset run for each bone in array order, right after that bone's own
			// links are assigned.
			bone.reset();
			bone.recalcOffset();
		}
		return bones;
	}

	protected PMDBone readBone(IMMDDataReader reader) throws Exception {
		PMDBone bone = new PMDBone();
		bone.name = reader.readAscii(20);
		bone.parentNo = reader.readShort();
		bone.childNo = reader.readShort();
		bone.kind = reader.readByte();
		bone.ikTarget = reader.readShort();
		bone.bonePosition = reader.readVector3();
		return bone;
	}

	protected PMDIK[] readIKList(IMMDDataReader reader, PMDBone[] bones) {
		int ikCount = reader.readShort();
		if (ikCount < 0) {
			throw new IllegalArgumentException();
		}
		PMDIK[] pmdIks = new PMDIK[ikCount];
		for (int i = 0; i < pmdIks.length; ++i) {
			pmdIks[i] = readIK(reader, bones);
		}
		// The IK entries are sorted by PMDIK's own ordering, so the result need not follow file
		// order.
		Arrays.sort(pmdIks);
		return pmdIks;
	}

	protected PMDIK readIK(IMMDDataReader reader, PMDBone[] bones) {
		PMDIK ik = new PMDIK();
		ik.ikBoneIndex = reader.readShort(); // ID参照
		ik.ikTargetBoneIndex = reader.readShort(); // ID参照
		// The link count is a single byte, so a chain has 0 to 255 links.
		ik.ikLinkCount = reader.read();
		ik.ikLoopCount = reader.readUnsignedShort();
		ik.ikLimitedRadian = reader.readFloat();
		// 角度（1 = 180/3.141592653589793 rad ≒ 57.2958deg)
		ik.factor = ik.ikLimitedRadian * Math.PI;
		ik.childBoneIndex = new int[ik.ikLinkCount]; // 可動リスト(ID参照)
		ik.boneList = new PMDBone[ik.ikLinkCount]; // 可動リスト(構造体参照)
		for (int i = 0; i < ik.childBoneIndex.length; ++i) {
			int boneIndex = reader.readUnsignedShort();
			ik.childBoneIndex[i] = boneIndex; // ID >> index
			checkIndex(boneIndex, bones.length);
			PMDBone bone = bones[boneIndex];
			// Only link bones named 左ひざ or 右ひざ get ikLimitAngle set. Bones used only as the IK
			// bone or the target are not flagged.
			if ("左ひざ".equals(bone.name) || "右ひざ".equals(bone.name)) {
				bone.ikLimitAngle = true;
			}
			ik.boneList[i] = bone; // 構造体をIDで数珠つなぎ
		}
		// ボーン構造体直接参照
		checkIndex(ik.ikBoneIndex, bones.length);
		checkIndex(ik.ikTargetBoneIndex, bones.length);
		ik.ikBone = bones[ik.ikBoneIndex];
		ik.ikTargetBone = bones[ik.ikTargetBoneIndex];
		return ik;
	}

	protected PMDFace[] readFaceList(IMMDDataReader reader) throws Exception {
		int faceCount = reader.readShort();
		if (faceCount < 0) {
			throw new IllegalArgumentException();
		}
		PMDFace[] faces = new PMDFace[faceCount];
		for (int i = 0; i < faces.length; ++i) {
			// faces[0] is still null on the first pass, so the first face keeps absolute vertex
			// indices. Every later face uses that first face as its base.
			faces[i] = this.readFace(reader, faces[0]);
		}
		return faces;
	}

	protected PMDFace readFace(IMMDDataReader reader, PMDFace face) throws Exception {
		PMDFace result = new PMDFace();
		result.name = reader.readAscii(20);
		result.vertexCount = reader.readInt();
		result.type = reader.read();
		if (result.vertexCount < 0) {
			throw new IllegalArgumentException();
		}
		PMDFaceVertex[] vertexs = new PMDFaceVertex[result.vertexCount];
		for (int i = 0; i < vertexs.length; ++i) {
			vertexs[i] = readFaceVertex(reader, face);
		}
		result.vertices = vertexs;
		return result;
	}

	protected PMDFaceVertex readFaceVertex(IMMDDataReader reader, PMDFace face) {
		PMDFaceVertex vertex = new PMDFaceVertex();
		vertex.index = reader.readInt();
		vertex.positionVector = reader.readVector3();
		// For a later face, index is a position in the base face's vertex list, so 2 selects base
		// vertex 2. It is replaced by that vertex's model index, and the position is combined with
		// the base position through setValueWithAdd.
		if (face != null) {
			checkIndex(vertex.index, face.vertices.length);
			vertex.positionVector.setValueWithAdd(face.vertices[vertex.index].positionVector, vertex.positionVector);
			vertex.index = face.vertices[vertex.index].index;
		}
		return vertex;
	}

	protected List<String> readExToonTextureList(IMMDDataReader reader) throws Exception {
		List<String> list = new ArrayList<String>();
		// Entry 0 is fixed and is followed by ten 100-byte names from the file, giving 11 entries.
		list.add("toon0.bmp");
		for (int i = 0; i < 10; i++) {
			list.add(reader.readAscii(100));
		}
		return list;
	}

	private static void checkIndex(int index, int length) {
		// Valid indices run from 0 to length-1.
		if (index < 0 || length <= index) {
			throw new IllegalArgumentException();
		}
	}

	private void skipPostion(PMD pmd, IMMDDataReader reader) throws Exception {
		// The display lists are only counted and skipped: 2 bytes per face entry, 50 per bone name
		// and 3 per bone display entry. For example, 5 face entries skip 10 bytes.
		pmd.faceDisplayCount = reader.readUnsignedByte();
		reader.position(reader.position() + pmd.faceDisplayCount * 2);
		pmd.boneNameCount = reader.readUnsignedByte();
		reader.position(reader.position() + pmd.boneNameCount * 50);
		pmd.boneDisplayCount = reader.readInt();
		reader.position(reader.position() + pmd.boneDisplayCount * 3);

	}

	private void injectEnglishInfo(IMMDDataReader reader, PMD pmd) throws Exception {
		// Only a flag byte of exactly 1 means English data follows. Otherwise nothing more of the
		// section is read.
		pmd.hasEnglishInfo = reader.readByte() == 1;
		if (pmd.hasEnglishInfo) {
			pmd.englishName = reader.readAscii(20);
			pmd.englishComment = reader.readAscii(256);
			for (int i = 0; i < pmd.boneArray.length; ++i) {
				pmd.boneArray[i].englishName = reader.readAscii(20);
			}
			for (int i = 0; i < pmd.faceArray.length; ++i) {
				// The first face, which is the base face, gets no English name, so names are read
				// only for faces from index 1 onward.
				if (i != 0) {
					pmd.faceArray[i].englishName = reader.readAscii(20);
				}
			}
			// The list is sized by the boneNameCount that skipPostion read earlier.
			pmd.englishBoneDisplayList = new String[pmd.boneNameCount];
			for (int i = 0; i < pmd.boneNameCount; ++i) {
				pmd.englishBoneDisplayList[i] = reader.readAscii(50);
			}
		}
	}
}

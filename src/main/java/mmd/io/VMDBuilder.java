/*
 * Loads a binary VMD motion file: a header, then bone key frames and face key frames, each record
 * tagged with a 15-byte name. Records are grouped by name in the order the names first appear, and
 * each group's frames are sorted. The largest frame number across both kinds is stored as the
 * maximum frame. The read methods must run in parse's order because they consume one sequential
 * reader.
 */
package mmd.io;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mmd.struct.vmd.BoneKeyFrame;
import mmd.struct.vmd.FaceKeyFrame;
import mmd.struct.vmd.VMD;
import mmd.struct.vmd.VMDFace;
import mmd.struct.vmd.VMDHeader;
import mmd.struct.vmd.VMDMotion;

/**
 * VMDバイナリデータのロード クラス
 * 
 */
public class VMDBuilder {

	/**
	 * VMDモデルロード処理
	 * 
	 * @param file
	 */
	public VMD parse(File file) throws Exception {
		VMD vmd = new VMD();
		MMDDataReader reader = null;
		try {
			reader = new MMDDataReader(file);
			vmd.setHeader(this.readHeader(reader));
			vmd.setMotionArray(this.readMotionArray(reader));
			vmd.setFaceArray(this.readFaceArray(reader));
			// This runs last because it scans both arrays stored just before it.
			vmd.setMaxFrame(this.calcMaxFrame(vmd.getMotionArray(), vmd.getFaceArray()));
			reader.close();
		} finally {
			try {
				reader.close();
			} catch (Exception e) {}
		}
		return vmd;
	}

	protected VMDHeader readHeader(MMDDataReader reader) throws Exception {
		VMDHeader header = new VMDHeader();
		// The header is a 30-byte magic followed by a 20-byte model name.
		header.magic = reader.readAscii(30); // VMDマジック(30バイト)
		validateHeaderMagic(header);
		header.modelName = reader.readAscii(20); // モデル名(20バイト)
		return header;
	}

	/**
	 * ヘッダのマジック(1~30バイト目)がVMDフォーマットでなければ例外を投げる。
	 * 
	 * @param header
	 */
	protected void validateHeaderMagic(VMDHeader header) {
		// The comparison ignores case. Any other magic, including another version number, is
		// rejected.
		if(!"Vocaloid Motion Data 0002".equalsIgnoreCase(header.magic)){
			throw new IllegalArgumentException();
		}
	}

	protected VMDMotion[] readMotionArray(MMDDataReader reader) throws Exception {
		int count = reader.readInt();
		// The LinkedHashMap keeps bones in order of first appearance, and frames for a repeated
		// name collect into the same list wherever they occur.
		Map<String, List<BoneKeyFrame>> frameMap = new LinkedHashMap<String, List<BoneKeyFrame>>();
		for (int i = 0; i < count; ++i) {
			String boneName = reader.readAscii(15);
			if(!frameMap.containsKey(boneName)){
				frameMap.put(boneName, new ArrayList<BoneKeyFrame>(count));
			}
			frameMap.get(boneName).add(this.readBoneKeyFrame(reader));
		}
		List<VMDMotion> vmdMotionList = new ArrayList<VMDMotion>();
		for(Map.Entry<String, List<BoneKeyFrame>> entry : frameMap.entrySet()){
			VMDMotion vmdMotion = new VMDMotion(entry.getKey());
			vmdMotion.keyFrames = entry.getValue().toArray(new BoneKeyFrame[0]);
			// Each bone's frames end up in BoneKeyFrame's ordering, whatever order they were read
			// in.
			Arrays.sort(vmdMotion.keyFrames);
			vmdMotionList.add(vmdMotion);
		}
		return vmdMotionList.toArray(new VMDMotion[0]);
	}

	protected BoneKeyFrame readBoneKeyFrame(MMDDataReader reader) {
		BoneKeyFrame frame = new BoneKeyFrame();
		frame.number = reader.readInt();
		frame.position = reader.readVector3();
		frame.rotateQuaternion = reader.readQuaternion();
		// Each call reads as many bytes as the target array holds, so the array sizes set in
		// BoneKeyFrame fix the record length.
		this.injectByteDataToArray(frame.interpolation1, reader);
		this.injectByteDataToArray(frame.interpolation2, reader);
		this.injectByteDataToArray(frame.interpolation3, reader);
		this.injectByteDataToArray(frame.interpolation4, reader);
		return frame;
	}

	protected VMDFace[] readFaceArray(MMDDataReader reader) throws Exception {
		int count = reader.readInt();
		// Face records are grouped the same way as bone records, keyed by face name in first-seen
		// order.
		Map<String, List<FaceKeyFrame>> frameMap = new LinkedHashMap<String, List<FaceKeyFrame>>();
		for (int i = 0; i < count; ++i) {
			String faceName = reader.readAscii(15);
			if(!frameMap.containsKey(faceName)){
				frameMap.put(faceName, new ArrayList<FaceKeyFrame>(count));
			}
			frameMap.get(faceName).add(this.readFaceKeyFrame(reader));
		}
		List<VMDFace> vmdFaceList = new ArrayList<VMDFace>();
		for(Map.Entry<String, List<FaceKeyFrame>> entry : frameMap.entrySet()){
			VMDFace vmdFace = new VMDFace(entry.getKey());
			vmdFace.keyFrames = entry.getValue().toArray(new FaceKeyFrame[0]);
			Arrays.sort(vmdFace.keyFrames);
			vmdFaceList.add(vmdFace);
		}
		return vmdFaceList.toArray(new VMDFace[0]);
	}

	protected FaceKeyFrame readFaceKeyFrame(MMDDataReader reader) {
		FaceKeyFrame frame = new FaceKeyFrame();
		frame.number = reader.readInt();
		// Each face record holds only a frame number and a float rate.
		frame.rate = reader.readFloat();
		return frame;
	}

	protected void injectByteDataToArray(int[] interpolation, MMDDataReader reader) {
		for (int i = 0; i < interpolation.length; ++i) {
			interpolation[i] = reader.readByte();
		}
	}

	/**
	 * Returns 0 when there are no key frames. For example, bone frames up to 120 and a face frame
	 * at 300 give 300.
	 */
	protected float calcMaxFrame(VMDMotion[] motions, VMDFace[] faces) {
		// モーションと表情のキーフレームから最大フレーム番号を求める
		int motionCount = motions.length;
		float maxFrame = 0;
		for (int i = 0; i < motionCount; i++) {
			for(BoneKeyFrame keyFrame : motions[i].keyFrames){
				if (maxFrame < keyFrame.number) maxFrame = keyFrame.number;
			}
		}
		int faceCount = faces.length;
		for (int i = 0; i < faceCount; i++) {
			for(FaceKeyFrame keyFrame : faces[i].keyFrames){
				if (maxFrame < keyFrame.number)  maxFrame = keyFrame.number;
			}
		}
		return maxFrame;
	}
	
}

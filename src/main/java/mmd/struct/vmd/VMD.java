/*
 * Holds the result of reading a VMD file: a header, one motion entry per bone, one face entry per
 * face, and the last frame over all key frames. Each is exposed through plain getters and setters.
 */
package mmd.struct.vmd;

/**
 * VMDファイル(モーションデータ)を読み込んだ結果.
 */
public class VMD {

	private VMDHeader header;
	
	/**
	 * Setters store the given arrays as they are. Nothing in this class derives maxFrame from the
	 * arrays; it holds only what setMaxFrame was given.
	 */
	private VMDMotion[] motionArray;
	
	private VMDFace[] faceArray;

	/** 全キーフレーム中での最終フレーム. */
	private float maxFrame;


	public VMDHeader getHeader() {
		return header;
	}
	public void setHeader(VMDHeader header) {
		this.header = header;
	}

	public VMDMotion[] getMotionArray() {
		return motionArray;
	}
	public void setMotionArray(VMDMotion[] motionArray) {
		this.motionArray = motionArray;
	}

	public VMDFace[] getFaceArray() {
		return faceArray;
	}
	public void setFaceArray(VMDFace[] faceArray) {
		this.faceArray = faceArray;
	}

	public float getMaxFrame() {
		return maxFrame;
	}
	public void setMaxFrame(float maxFrame) {
		this.maxFrame = maxFrame;
	}
}

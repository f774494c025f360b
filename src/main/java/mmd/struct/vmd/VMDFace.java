/*
 * Pairs a face name with its face key frames. The constructor sets only the name, so keyFrames
 * stays null until it is assigned.
 */
package mmd.struct.vmd;

/**
 * 表情名に対応したキーフレーム集.
 */
public class VMDFace {

	public String name;

	/** 表情モーション用キーフレーム. */
	public FaceKeyFrame[] keyFrames;
	
	public VMDFace(String name) {
		this.name = name;
	}

}

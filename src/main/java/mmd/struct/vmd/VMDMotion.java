/*
 * Pairs a bone name with its bone key frames. The constructor sets only the name, so keyFrames
 * stays null until it is assigned.
 */
package mmd.struct.vmd;

/**
 * ボーン名に対応したキーフレーム群.
 */
public class VMDMotion {

	public String name;

	/** ボーンモーション用キーフレーム. */
	public BoneKeyFrame[] keyFrames;

	public VMDMotion(String name) {
		this.name = name;
	}

}

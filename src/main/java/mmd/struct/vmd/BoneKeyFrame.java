/*
 * Holds one bone key frame: a frame number, a position, a rotation quaternion and four 16-element
 * int arrays. Frames sort by frame number through compareTo.
 */
package mmd.struct.vmd;

import mmd.type.Quaternion;
import mmd.type.Vector3;

/**
 * ボーン用のキーフレーム.
 */
public class BoneKeyFrame implements Comparable<BoneKeyFrame> {

	public float number;

	public Vector3 position = new Vector3();

	public Quaternion rotateQuaternion = new Quaternion();

	public int[] interpolation1 = new int[16];
	public int[] interpolation2 = new int[16];
	public int[] interpolation3 = new int[16];
	public int[] interpolation4 = new int[16];

	@Override
	public int compareTo(BoneKeyFrame o) {
		// The float difference is cut toward zero. Frames 10.7 and 10.2 give (int) 0.5 = 0 and
		// compare as equal, so only a gap of at least one frame orders them.
		return (int) (this.number - o.number);
	}

	@Override
	public String toString() {
		return "BoneKeyFrame [num=" + number + ", pos=" + position + ", rotate=" + rotateQuaternion + "]";
	}

}

/*
 * Holds one face key frame, a frame number and a rate, sortable by frame number.
 */
package mmd.struct.vmd;

/**
 * 表情用キーフレーム.
 */
public class FaceKeyFrame implements Comparable<FaceKeyFrame> {

	public float number;

	public float rate;

	@Override
	public int compareTo(FaceKeyFrame o) {
		// Uses the same truncation as bone frames, so numbers less than one apart compare equal.
		return (int) (this.number - o.number);
	}

	@Override
	public String toString() {
		return "FaceKeyFrame [num=" + number + ", rate=" + rate + "]";
	}

}

/*
 * Plays a VMD motion on a PMX model. At construction, each motion track and face track is matched
 * to a bone or morph of the same name. Each update then writes the interpolated bone positions and
 * rotations, applies morph weights for the current frame, and advances the frame counter. Tracks
 * whose name has no match in the model map to null and are skipped. The single frame counter is
 * shared by all tracks, so every track is sampled at the same frame.
 */
package mmd;

import java.util.ArrayList;
import java.util.List;

import mmd.bo.BufferInfo;
import mmd.struct.pmd.PMDFaceVertex;
import mmd.struct.pmx.PMX;
import mmd.struct.pmx.PMXBone;
import mmd.struct.pmx.morph.PmxMorph;
import mmd.struct.vmd.VMD;
import mmd.struct.vmd.VMDFace;
import mmd.struct.vmd.VMDMotion;
import mmd.type.Quaternion;
import mmd.type.Vector3;

public class PMXMotionPlayer implements IMotionPlayer {

	private PMX pmx;
	private VMD vmd;
	/**
	 * Index i pairs with motionArray[i]; an entry is null where the model has no bone of that
	 * name.
	 */
	private PMXBone[] playerBoneArray;
	/**
	 * Index i pairs with faceArray[i]; an entry is null where the model has no morph of that name.
	 */
	private PmxMorph[] playerFaceArray;
	private VMDMotion[] motionArray;
	private VMDFace[] faceArray;
	/**
	 * Frame before the last advance; updateFrame compares it with the max frame to decide when
	 * looping playback wraps.
	 */
	private float oldFrame = 0;
	private float currentFrame = 0;
	private boolean isLoop;

	public PMXMotionPlayer(PMX pmx, VMD vmd) {
		this.pmx = pmx;
		this.vmd = vmd;
		initialize(pmx, vmd);
	}

	private void initialize(PMX pmx, VMD vmd) {
		this.motionArray = vmd.getMotionArray();
		playerBoneArray = new PMXBone[motionArray.length];

		for (int i = 0; i < motionArray.length; i++) {
			// A name missing from the model leaves null here, which updatePlayerBone checks for.
			playerBoneArray[i] = (PMXBone) pmx
					.getBoneByName(motionArray[i].name);
		}

		faceArray = vmd.getFaceArray();
		playerFaceArray = new PmxMorph[faceArray.length];

		for (int i = 0; i < faceArray.length; i++) {
			playerFaceArray[i] = pmx.getMorphByName(faceArray[i].name);
		}
	}

	public boolean isLoop() {
		return isLoop;
	}

	@Override
	public void setLoop(boolean isLoop) {
		this.isLoop = isLoop;
	}

	@Override
	public void updateMotion(float deltaFrame, BufferInfo bufferInfo) {
		// The pose is applied at the current frame before the frame advances, so the first call
		// shows frame 0 and each delta shows on the next call.
		updatePlayerBone();
		updatePlayerFace(bufferInfo);
		updateFrame(deltaFrame);
	}

	/**
	 * Writes each face vertex's position into vertexArray at that vertex's index and returns the
	 * touched indices in input order; an index given twice is listed twice and the later position
	 * wins.
	 */
	public static List<Integer> setFace(PMDFaceVertex[] vertices,
			Vector3[] vertexArray) {
		List<Integer> vidxs = new ArrayList<Integer>();
		for (PMDFaceVertex face_vtx : vertices) {
			vertexArray[face_vtx.index].setValue(face_vtx.positionVector);
			vidxs.add(face_vtx.index);
		}
		return vidxs;
	}

	private void updatePlayerBone() {
		for (int i = 0; i < motionArray.length; i++) {
			PMXBone p_bone = playerBoneArray[i];
			if (p_bone != null) {
				// Writes straight into the bone's own position and rotation objects, so the
				// model's bones hold the sampled pose after this loop.
				updateBonePostionAndRotate(p_bone.position,
						p_bone.rotateQuaternion, motionArray[i], currentFrame);
			}
		}
	}

	private void updateBonePostionAndRotate(Vector3 position,
			Quaternion rotate, VMDMotion vmd_motion, float current_frame) {

		// Each track needs at least one key frame, since keyCount 0 makes the index below -1; the
		// search that follows relies on keys sorted by frame number.
		int keyCount = vmd_motion.keyFrames.length;

		// clamp to the last key frame
		if (vmd_motion.keyFrames[keyCount - 1].number < current_frame) {
			current_frame = vmd_motion.keyFrames[keyCount - 1].number;
		}
		// Counts keys strictly before current_frame to find the first key at or after it; with
		// keys at 0, 10, 20 and frame 15 the count reaches 2.
		int currentMotionIndex = 0;
		for (int i = 0; i < keyCount; i++) {
			if (current_frame <= vmd_motion.keyFrames[i].number) {
				break;
			}
			currentMotionIndex++;
		}

		// Before the first key the count is 0, so prev and next are both 0 and the first key is
		// held.
		int prevMotionIndex = Math.max(currentMotionIndex - 1, 0);
		int nextMotionIndex;
		if (currentMotionIndex == keyCount) {
			nextMotionIndex = keyCount - 1;
		} else {
			nextMotionIndex = currentMotionIndex;
		}
		// Equal indices mean a single key or a frame at or before the first key, so the key is
		// copied without blending, which also avoids dividing by a zero frame gap.
		if (prevMotionIndex == nextMotionIndex) {
			position.setValue(vmd_motion.keyFrames[prevMotionIndex].position);
			rotate.set(vmd_motion.keyFrames[prevMotionIndex].rotateQuaternion);
		} else {
			// Frame 15 between keys at 10 and 20 gives t = (15 - 10) / 10 = 0.5; a frame exactly
			// on key 10 gives prev 0, next 1 and t = 1, that key's own value.
			float prev_motion_frame = vmd_motion.keyFrames[prevMotionIndex].number;
			float motion_frame_diff = vmd_motion.keyFrames[nextMotionIndex].number
					- prev_motion_frame;
			float motion_t = (current_frame - prev_motion_frame)
					/ motion_frame_diff;
			position.setValueWithLerp(
					vmd_motion.keyFrames[prevMotionIndex].position,
					vmd_motion.keyFrames[nextMotionIndex].position, motion_t);
			// Rotation uses normalized linear interpolation of the two key quaternions, not a
			// constant-speed spherical blend.
			rotate.nlerp(vmd_motion.keyFrames[prevMotionIndex].rotateQuaternion,
					vmd_motion.keyFrames[nextMotionIndex].rotateQuaternion,
					motion_t);
		}
	}

	private void updatePlayerFace(BufferInfo bufferInfo) {
		for (int i = 0; i < faceArray.length; i++) {
			PmxMorph morph = playerFaceArray[i];
			if (morph != null) {
				// Each matched morph receives its weight for the current frame together with the
				// model and the shared buffer data.
				morph.applyMorph(getFaceRate(faceArray[i], currentFrame), pmx,
						bufferInfo);
			}
		}
	}

	/**
	 * Uses the same key search as the bone update but blends a scalar rate linearly: rates 0 and 1
	 * with t = 0.25 give 0.25.
	 */
	private float getFaceRate(VMDFace vmd_face, float current_frame) {
		int keyCount = vmd_face.keyFrames.length;

		if (vmd_face.keyFrames[keyCount - 1].number < current_frame) {
			current_frame = vmd_face.keyFrames[keyCount - 1].number;
		}

		int currentMotionIndex = 0;
		for (int i = 0; i < keyCount; i++) {
			if (current_frame <= vmd_face.keyFrames[i].number) {
				break;
			}
			currentMotionIndex++;
		}

		int prevMotionIndex = Math.max(currentMotionIndex - 1, 0);
		int nextMotionIndex;
		if (currentMotionIndex == keyCount) {
			nextMotionIndex = keyCount - 1;
		} else {
			nextMotionIndex = currentMotionIndex;
		}
		if (prevMotionIndex == nextMotionIndex) {
			return vmd_face.keyFrames[prevMotionIndex].rate;
		} else {
			float prev_motion_frame = vmd_face.keyFrames[prevMotionIndex].number;
			float motion_frame_diff = vmd_face.keyFrames[nextMotionIndex].number
					- prev_motion_frame;
			float motion_t = (current_frame - prev_motion_frame)
					/ motion_frame_diff;
			return (vmd_face.keyFrames[prevMotionIndex].rate * (1 - motion_t))
					+ (vmd_face.keyFrames[nextMotionIndex].rate * (motion_t));
		}
	}

	/**
	 * Advances by deltaFrame, clamps to the motion's max frame and returns true once the end is
	 * reached. Looping wraps only on the call after the end: with max 100, a call reaching 100
	 * clamps there, then the next call with delta 1 sees oldFrame 100 and gives 101 - 100 = 1.
	 */
	private boolean updateFrame(float deltaFrame) {
		boolean isEnd = false;
		oldFrame = currentFrame;
		currentFrame += deltaFrame;

		float maxFrame = vmd.getMaxFrame();
		if (isLoop && maxFrame <= oldFrame) {
			oldFrame = 0f;
			currentFrame -= maxFrame;
		}

		if (maxFrame <= currentFrame) {
			isEnd = true;
			currentFrame = maxFrame;
		}
		return isEnd;
	}

}

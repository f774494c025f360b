/*
 * Applies VMD keyframes to a PMD model each update: bone tracks set bone position and rotation,
 * and face tracks blend face vertices into the BufferInfo transform buffer. The constructor pairs
 * every VMD track with the PMD bone or face of the same name once, so updates only index arrays.
 * updateMotion writes the model's first face, poses bones and faces at currentFrame, then advances
 * the frame, so the first update shows frame 0.
 */
package mmd;

import mmd.bo.BufferInfo;
import mmd.renderer.FaceChanger;
import mmd.struct.pmd.PMD;
import mmd.struct.pmd.PMDBone;
import mmd.struct.pmd.PMDFace;
import mmd.struct.pmd.PMDFaceVertex;
import mmd.struct.vmd.VMD;
import mmd.struct.vmd.VMDFace;
import mmd.struct.vmd.VMDMotion;
import mmd.type.Quaternion;
import mmd.type.Vector3;

public class MotionPlayer implements IMotionPlayer {

	private PMD pmd;
	private VMD vmd;
	private PMDBone[] playerBoneArray;
	private VMDMotion[] motionArray;
	
	private PMDFace[] playerFaceArray;
	private VMDFace[] faceArray;
	private float oldFrame = 0f;
	private float currentFrame = 0f;
	private boolean isLoop;
	
	public MotionPlayer(PMD pmd, VMD vmd) {
		this.pmd = pmd;
		this.vmd = vmd;
		
		initialize(pmd, vmd);
	}
	
	private void initialize(PMD pmd, VMD vmd) {
		this.motionArray = vmd.getMotionArray();
		// Index-aligned with motionArray; a track with no matching bone leaves null here and is
		// skipped during updates.
		this.playerBoneArray = new PMDBone[motionArray.length];
		for(int i=0; i<motionArray.length; i++) {
			this.playerBoneArray[i] = pmd.getBoneByName(motionArray[i].name);
		}

		this.faceArray = vmd.getFaceArray();
		this.playerFaceArray = new PMDFace[faceArray.length];
		for(int i=0; i<faceArray.length; i++) {
			this.playerFaceArray[i] = pmd.getFaceByName(faceArray[i].name);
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
	public void updateMotion(float delta, BufferInfo info) {
		
		// The first face's vertices are written through FaceChanger.setFace before any face track
		// is blended in.
		if(pmd.faceArray != null && 0 < pmd.faceArray.length) {
			PMDFaceVertex[] base = pmd.faceArray[0].vertices;
			FaceChanger.setFace(base, info.transformVertexArray);
		}		
		
		updatePlayerBone();
		updatePlayerFace(info);
			
		updateFrame(delta);
	}
	
	private void updatePlayerBone() {
		for(int i = 0; i < motionArray.length; i++) {
			PMDBone bone = playerBoneArray[i];
			
			if(bone != null) {
				Vector3 position = bone.position;
				Quaternion rotate = bone.rotateQuaternion;
				updateBonePostionAndRotate(position, rotate, motionArray[i], currentFrame);
			}
		}
	}
	
	private void updateBonePostionAndRotate(Vector3 position, Quaternion rotate, VMDMotion motion, float frame) {
		
		int keyframeNum = motion.keyFrames.length;
		// Needs at least one keyframe, sorted by number; a frame past the last keyframe holds the
		// last pose.
		if(motion.keyFrames[keyframeNum - 1].number < frame) {
			frame = motion.keyFrames[keyframeNum - 1].number;
		}

		int max;
		// max becomes the first keyframe at or after frame; before the first keyframe min and max
		// are both 0 and that pose is held.
		for(max = 0; max < keyframeNum; max++){
			if(frame <= motion.keyFrames[max].number) {
				break;
			}
		}
		// できるだけ存在するキーフレームを検索、大小逆・同値対策。
		int min = Math.max(max - 1, 0);
		if (max == keyframeNum) {
			max = min;
		}
		if(min == max) {
			position.setValue(motion.keyFrames[min].position);
			rotate.set(motion.keyFrames[min].rotateQuaternion);
		} else {
			// nlerpによる補間
			float blendRatio = (frame - motion.keyFrames[min].number) / (motion.keyFrames[max].number - motion.keyFrames[min].number);
			// E.g. keyframes at 0, 10 and 30 with frame 15: max is 2, min is 1, blendRatio is (15
			// - 10) / (30 - 10) = 0.25.
			position.setValueWithLerp(motion.keyFrames[min].position, motion.keyFrames[max].position, blendRatio);
			rotate.nlerp(motion.keyFrames[min].rotateQuaternion, motion.keyFrames[max].rotateQuaternion, blendRatio);
		}
	}
	
	private void updatePlayerFace(BufferInfo info) {
		for(int i = 0; i < faceArray.length; i++) {
			PMDFace playerFace = playerFaceArray[i];
			if(playerFace != null) {
					PMDFaceVertex[] targetVertexArray = playerFace.vertices;
				
				float rate = getFaceRate(faceArray[i], currentFrame);
				// A rate of exactly 1 copies the face outright; rates at or below 0.001 leave the
				// vertices unchanged.
				if(1f == rate) {
					FaceChanger.setFace(targetVertexArray, info.transformVertexArray);
				} else if(0.001f < rate) {
					FaceChanger.blendFace(targetVertexArray, info.transformVertexArray, rate);
				}
			}
		}		
	}
	
	private float getFaceRate(VMDFace face, float frame) {
		
		int keyframeNum = face.keyFrames.length;
		// Same keyframe search as for bones, but yielding a scalar rate.
		if(face.keyFrames[keyframeNum - 1].number < frame) {
			frame = face.keyFrames[keyframeNum - 1].number;
		}
		
		int max;
		for(max = 0; max < keyframeNum; max++){
			if(frame <= face.keyFrames[max].number) {
				break;
			}
		}
		// できるだけ存在するキーフレームを検索、大小逆・同値対策。
		int min = Math.max(max - 1, 0);
		if (max == keyframeNum) {
			max = min;
		}
		if(min == max) {
			return face.keyFrames[min].rate;
		} else {
			// 線形補間
			float blendRatio = (frame - face.keyFrames[min].number) / (face.keyFrames[max].number - face.keyFrames[min].number);
			// E.g. rate 0 at frame 10 and 1 at frame 20, with frame 12: blendRatio 0.2, so the
			// rate is 0.2.
			return face.keyFrames[min].rate * (1f - blendRatio) + face.keyFrames[max].rate * blendRatio;
		}
	}
	
	private boolean updateFrame(float delta) {
		boolean result = false;
		
		oldFrame = currentFrame;
		currentFrame += delta;
		
		final float lastFrame = vmd.getMaxFrame();
		// Wrapping waits until the previous frame already reached the end, so the last frame is
		// shown before restarting. E.g. lastFrame 100, currentFrame 100, delta 2: oldFrame is 100,
		// so currentFrame becomes 2.
		if(isLoop && lastFrame <= oldFrame) {
			oldFrame = 0.0f;
			currentFrame -= lastFrame;
		}	
		
		// Without loop the frame clamps at lastFrame and true is returned; with loop this clamp
		// can hold the end for one update, e.g. 98 plus 5 becomes 100 before wrapping.
		if(lastFrame <= currentFrame) {
			currentFrame = lastFrame;
			result = true;
		}		
				
		return result;
	}

}

/*
 * Contract for advancing motion by a frame delta into a BufferInfo, optionally looping.
 */
package mmd;

import mmd.bo.BufferInfo;

public interface IMotionPlayer {
	
	void setLoop(boolean isLoop);
	void updateMotion(float deltaFrameTime, BufferInfo bufferInfo);
}

/*
 * Loads the PMD and PMX forms of the same leg, plays the shared VMD in a loop, skins, and checks
 * that both forms move the same vertices to the same places.
 */
package mmd;

import static mmd.MMDFiles.assertVector;

import java.io.File;

import org.junit.Test;

import mmd.bo.BufferInfo;
import mmd.io.ModelBuilderCreator;
import mmd.io.VMDBuilder;
import mmd.renderer.SkinningRequestParameter;
import mmd.struct.IModel;

public class MotionPlayerTest {

	/** Plays past the end of a looped 10-frame motion, back to frame 5, and skins. */
	private static BufferInfo playLooped(File file) throws Exception {
		IModel model = ModelBuilderCreator.createModelBuilder(file).parse(file);
		BufferInfo info = new BufferInfo();
		info.initialize(model);
		IMotionPlayer player = model.createMotionPlayer(new VMDBuilder().parse(MMDFiles.vmd()));
		player.setLoop(true);
		// 5 + 5 + 5 frames on a 10-frame loop ends at frame 5. The last step of 0 advances
		// nothing.
		for (float delta : new float[] { 5, 5, 5, 0 }) {
			player.updateMotion(delta, info);
		}
		// Skinning writes into info through the GL-free buffer object, so the vertex array can be
		// read directly.
		model.createModelController().updateSkinning(new SkinningRequestParameter(true), MMDFiles.bufferObject(model, info));
		return info;
	}

	@Test
	public void playPMD() throws Exception {
		BufferInfo info = playLooped(MMDFiles.pmd("leg.pmd", 0));
		// ankle turned 45° about X, face "あ" at half
		assertVector(0, 1.4142f, -1.4142f, info.vertexArray[3]);
		assertVector(0.5f, 10, 0, info.vertexArray[0]);
	}

	@Test
	public void playPMX() throws Exception {
		BufferInfo info = playLooped(MMDFiles.pmx("leg.pmx", 3));
		// The PMX toe vertex is index 2, not 3, since this file has one vertex fewer.
		assertVector(0, 1.4142f, -1.4142f, info.vertexArray[2]);
		assertVector(0.5f, 10, 0, info.vertexArray[0]);
	}
}

/*
 * Drives model controllers on the small leg models that MMDFiles builds: a pose from the VPD text
 * with IK solving, a hand-moved IK bone whose turn and position another bone takes on, face and
 * morph blending, and timed motion playback through an AbstractRenderer with no GL. Each test
 * parses a model and initializes a BufferInfo for it. It then updates skinning through
 * MMDFiles.bufferObject and asserts on bone matrices or skinned vertices. assertKneeBendsBack
 * holds the checks that the PMD and PMX IK tests share.
 */
package mmd.renderer;

import static mmd.MMDFiles.assertVector;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import mmd.MMDFiles;
import mmd.bo.AbstractBufferObject;
import mmd.bo.BufferInfo;
import mmd.io.PMDBuilder;
import mmd.io.PMXBuilder;
import mmd.io.VMDBuilder;
import mmd.io.VPDBuilder;
import mmd.struct.IModel;
import mmd.struct.pmd.PMD;
import mmd.struct.pmx.PMX;
import mmd.struct.pmx.PMXBone;
import mmd.struct.vmd.VMD;
import mmd.texture.AbstractGLTextureManager;
import mmd.type.Matrix44;
import mmd.type.Vector3;

public class ControllerTest {

	/** Poses 左足ＩＫ at (0,3,-1), in front of the straight leg, and skins. */
	private static BufferInfo pose(IModel model) throws Exception {
		BufferInfo info = new BufferInfo();
		info.initialize(model);
		IModelController controller = model.createModelController();
		controller.resetBone();
		controller.setPoseData(new VPDBuilder().parse(new ByteArrayInputStream(MMDFiles.VPD.getBytes("Shift_JIS"))));
		controller.updateSkinning(new SkinningRequestParameter(true), MMDFiles.bufferObject(model, info));
		return info;
	}

	private static void assertKneeBendsBack(BufferInfo info, Matrix44 ankle, float kneeAngle) {
		// the ankle comes near the IK bone
		assertEquals(3, ankle.m[3][1], 0.2);
		assertEquals(-1, ankle.m[3][2], 0.2);
		// knee vertex goes forward (-z), so the knee bends back
		assertTrue(info.vertexArray[1].z < -1);
		assertTrue(kneeAngle < 0);
	}

	@Test
	public void poseAndIKOnPMD() throws Exception {
		PMD pmd = new PMDBuilder().parse(MMDFiles.pmd("leg.pmd", 0));
		BufferInfo info = pose(pmd);
		// Bone 2's matrix is taken as the ankle, and bone 1's X angle as the knee's.
		assertKneeBendsBack(info, pmd.boneArray[2].localMatrix, pmd.boneArray[1].rotateQuaternion.toAngles()[0]);
	}

	@Test
	public void poseAndIKLimitOnPMX() throws Exception {
		PMX pmx = new PMXBuilder().parse(MMDFiles.pmx("leg.pmx", 3));
		BufferInfo info = pose(pmx);
		float[] knee = pmx.boneArray[1].rotateQuaternion.toAngles();
		assertKneeBendsBack(info, pmx.boneArray[2].localMatrix, knee[0]);
		assertTrue(knee[0] <= -0.008f);
		// Zero Y and Z angles show that the knee turned only about X.
		assertEquals(0, knee[1], 1e-6);
		assertEquals(0, knee[2], 1e-6);
	}

	@Test
	public void givenMoveAndTurnWithoutIK() throws Exception {
		PMX pmx = new PMXBuilder().parse(MMDFiles.pmx("leg.pmx", 3));
		BufferInfo info = new BufferInfo();
		info.initialize(pmx);
		IModelController controller = pmx.createModelController();
		controller.resetBone();
		// The IK bone is moved and turned by hand, and updateSkinning runs with a null parameter
		// and no pose.
		pmx.boneArray[3].position.setValue(new Vector3(0, 3, -1));
		pmx.boneArray[3].rotateQuaternion.fromAngleAxis((float) Math.PI / 2, new Vector3(1, 0, 0));
		controller.updateSkinning(null, MMDFiles.bufferObject(pmx, info));
		PMXBone given = pmx.boneArray[4];
		// A 90° turn about X has x = sin 45° = 0.7071, so bone 4 took over bone 3's rotation; its
		// translation matches bone 3's new position (0,3,-1).
		assertEquals(0.7071f, given.rotateQuaternion.x, 1e-4);
		assertEquals(3, given.localMatrix.m[3][1], 1e-4);
		assertEquals(-1, given.localMatrix.m[3][2], 1e-4);
	}

	@Test
	public void facesAndMorphs() throws Exception {
		PMD pmd = new PMDBuilder().parse(MMDFiles.pmd("leg.pmd", 0));
		BufferInfo info = new BufferInfo();
		info.initialize(pmd);
		FaceChanger.blendFace(pmd.getFaceByName("あ").vertices, info.transformVertexArray, pmd.positionVectorArray, 0.25f);
		assertVector(0.25f, 10, 0, info.transformVertexArray[0]);

		PMX pmx = new PMXBuilder().parse(MMDFiles.pmx("leg.pmx", 3));
		info = new BufferInfo();
		info.initialize(pmx);
		pmx.getMorphByName("あ").applyMorph(0.25f, pmx, info);
		// bone morph: 90° about X at half turns the ankle by 45°
		pmx.getMorphByName("ひねり").applyMorph(0.5f, pmx, info);
		pmx.createModelController().updateSkinning(new SkinningRequestParameter(true), MMDFiles.bufferObject(pmx, info));
		assertVector(0.25f, 10, 0, info.vertexArray[0]);
		// (0, 1.4142, -1.4142) lies at distance 2 from the X axis, at 45° between +y and -z.
		assertVector(0, 1.4142f, -1.4142f, info.vertexArray[2]);
	}

	@Test
	public void rendererPlaysAMotion() throws Exception {
		// Model renderers and the texture manager are null and loadTexture does nothing, so only
		// buffer setup and motion timing run, with no GL.
		AbstractRenderer renderer = new AbstractRenderer() {
			protected IModelRenderer createPMDModelRenderer(PMD pmd) { return null; }
			protected IModelRenderer createPMXModelRenderer(PMX pmx) { return null; }
			protected AbstractBufferObject createBufferObject(IModel model) { return MMDFiles.bufferObject(model, bufferInfo); }
			protected AbstractGLTextureManager<?> createTextureManager(String dir) { return null; }
			protected void loadTexture() {}
		};
		// buffer object loaded at the first draw, with a motion playing
		renderer.setModel(new PMDBuilder().parse(MMDFiles.pmd("leg.pmd", 0)), true, true);
		VMD vmd = new VMDBuilder().parse(MMDFiles.vmd());
		renderer.setVMD(vmd);
		renderer.prepareDraw();
		// after 10 s the motion is set again; 150 ms later it is past frame 5 (shown at the next
		// draw): the toe turned 45° up
		renderer.animationStartTime -= 10000;
		renderer.prepareDraw();
		renderer.setVMD(vmd);
		renderer.animationStartTime -= 150;
		renderer.prepareDraw();
		renderer.prepareDraw();
		assertTrue(renderer.getBufferInfo().vertexArray[3].y > 1.4f);
	}
}

/*
 * Robolectric tests drive GLActivity through its options menu, with items chosen by position.
 * Items 0 and 1 open the model and pose choosers, 2, 3 and 5 open the draw, light and face
 * dialogs, and 6 to 9 ask to reset the model, pose, morphs and light. start mounts storage, runs
 * CameraCompositeActivity first, and pulls the activity's private renderer, surface and setting by
 * reflection. The tests assert against those three objects. Anything that reaches the renderer is
 * awaited with idle, and files are copied into ResourceManager's folders before a chooser opens so
 * that it lists them.
 */
package jp.dalnodor.mikumikuphoto.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.renderer.RenderingGate;
import jp.dalnodor.mikumikuphoto.resource.ResourceManager;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.ui.GraphicSurfaceView;
import mmd.MMDFiles;
import mmd.struct.pmd.PMD;

/** GLActivity started directly, over the camera preview of CameraCompositeActivity as the old app placed it. */
@RunWith(RobolectricTestRunner.class)
public class GLActivityTest {
	private GLActivity activity;
	private GraphicSurfaceView surface;
	private AbstractGLESRenderer renderer;
	private MikuPhotoSetting setting;

	@Before
	public void start() {
		// Mounted storage lets ResourceManager's SD card folders be used by the choosers.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The composite runs first, so InstanceHolder already holds the previewing camera that
		// GLActivity is placed over.
		Robolectric.setupActivity(CameraCompositeActivity.class);
		activity = Robolectric.setupActivity(GLActivity.class);
		renderer = ReflectionHelpers.getField(activity, "renderer");
		surface = ReflectionHelpers.getField(activity, "surfaceView");
		setting = ReflectionHelpers.getField(activity, "setting");
	}

	/**
	 * Drops a latch from the GL queue, which proves that earlier GL work has run, then runs the
	 * main looper; the limit is 5 seconds.
	 */
	private void idle() throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		surface.queueEvent(latch::countDown);
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A menu item, then a click on the named file in the file chooser it opens. */
	private void choose(int menuItem, File dir, File file) throws Exception {
		File target = new File(dir, file.getName());
		// Files.copy refuses an existing target, so each file can be copied into a folder only
		// once per test.
		Files.copy(file.toPath(), target.toPath());
		shadowOf(activity).clickMenuItem(menuItem);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listFile);
		// The row whose item equals the copied File is clicked; if none matches, nothing is
		// clicked.
		for (int i = 0; i < list.getCount(); i++) {
			if (target.equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, 0);
			}
		}
		idle();
	}

	private PMD openModel() throws Exception {
		// Menu item 0 opens the model chooser.
		choose(0, ResourceManager.getSDCardModelDir(), MMDFiles.pmd("leg.pmd", 0));
		return (PMD) InstanceHolder.getModel();
	}

	/**
	 * Clicks the positive button of the confirmation dialog that the menu item opens, then waits
	 * for the GL work.
	 */
	private void confirm(int menuItem) throws Exception {
		shadowOf(activity).clickMenuItem(menuItem);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void opensWithGLSurfaceOverTheCameraPreview() {
		// View id 1 is the shutter clicked in shutterStoresThePicture, and it shares a parent with
		// the GL surface.
		assertTrue(surface.getParent() == activity.findViewById(1).getParent());
		assertTrue(shadowOf(ReflectionHelpers.<Camera>getField(InstanceHolder.getCamera(), "camera")).isPreviewing());
		// Waits on the renderer through RenderingGate before reading the width the surface gave
		// the setting.
		RenderingGate.wait(renderer);
		assertTrue(setting.width > 0 && setting.width == surface.getWidth());
	}

	@Test
	public void menuOpensModelAndPoseFromFileChoosers() throws Exception {
		PMD pmd = openModel();
		assertEquals("leg", pmd.header.name);
		assertTrue(renderer.getModel() == pmd);
		// The VPD text is encoded as Shift_JIS bytes before the file is written.
		File vpd = MMDFiles.file("lean.vpd", MMDFiles.VPD.getBytes(Charset.forName("Shift_JIS")));
		choose(1, ResourceManager.getSDCardPoseDir(), vpd);
		// The pose name is the chosen file's absolute path.
		assertEquals(new File(ResourceManager.getSDCardPoseDir(), "lean.vpd").getAbsolutePath(), InstanceHolder.getPoseName());
	}

	@Test
	public void faceControlBlendsTheChosenFace() throws Exception {
		PMD pmd = openModel();
		// Menu item 5 opens the face dialog.
		shadowOf(activity).clickMenuItem(5);
		shadowOf(Looper.getMainLooper()).idle();
		SeekBar lip = ShadowDialog.getLatestDialog().findViewById(R.id.seekBarFaceLip);
		lip.setProgress(50);
		// The listener is called directly with fromUser set to true, as a drag would call it.
		shadowOf(lip).getOnSeekBarChangeListener().onProgressChanged(lip, 50, true);
		assertEquals(50, InstanceHolder.getMorphRate(pmd.faceArray[1]));
		// A rate of 50 on face 1 must appear as 0.5 on the first transformed vertex's x.
		assertEquals(0.5f, renderer.getBufferInfo().transformVertexArray[0].x, 1e-4);
	}

	@Test
	public void drawSettingWritesTheSetting() {
		shadowOf(activity).clickMenuItem(2);
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkBoxEdge)).performClick();
		assertTrue(setting.isDrawEdge);
		CheckBox shadow = ShadowDialog.getLatestDialog().findViewById(R.id.checkBoxShadow);
		// This is the renderer's own setting object, so the checks below show the dialog writing
		// through to what is drawn.
		MikuPhotoSetting drawn = ReflectionHelpers.getField(renderer, "setting");
		assertTrue(shadow.isChecked());
		// Unchecking turns shadows off, and checking again restores HARD as the shadow type.
		shadow.performClick();
		assertFalse(drawn.isDrawShadow());
		shadow.performClick();
		assertEquals(MikuPhotoSetting.ShadowType.HARD, drawn.shadowType);
	}

	@Test
	public void lightSettingColourPickerSetsDiffuse() {
		// Menu item 3 opens the light dialog, and its diffuse button opens the colour picker.
		shadowOf(activity).clickMenuItem(3);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonDiffuse).performClick();
		SeekBar green = ShadowDialog.getLatestDialog().findViewById(R.id.seekBarG);
		green.setProgress(0);
		shadowOf(green).getOnSeekBarChangeListener().onProgressChanged(green, 0, true);
		// Dragging green to 0 clears index 1, and the other entries stay 0.8, 0.8 and 0.
		assertArrayEquals(new float[] {0.8f, 0, 0.8f, 0}, setting.lightDiffuse, 0.01f);
	}

	@Test
	public void resetsClearWhatTheyNameAfterConfirming() throws Exception {
		PMD pmd = openModel();
		InstanceHolder.putMorphRate(pmd.faceArray[1], 50);
		InstanceHolder.setPoseName("pose");
		setting.lightPosition[0] = 5;
		// Each reset is confirmed in turn. Item 9 puts the light x position back to -50, 8 clears
		// the morph rates, 7 clears the pose, and 6 drops the model from both InstanceHolder and
		// the renderer.
		confirm(9);
		assertEquals(-50, setting.lightPosition[0], 0);
		confirm(8);
		assertTrue(InstanceHolder.getMorphRateMap().isEmpty());
		confirm(7);
		assertNull(InstanceHolder.getPoseName());
		confirm(6);
		assertNull(InstanceHolder.getModel());
		assertNull(renderer.getModel());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shutterStoresThePicture() throws Exception {
		RenderingGate.wait(renderer);
		activity.findViewById(1).performClick();
		idle();
		Bitmap stored = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.photoView)).getDrawable()).getBitmap();
		assertEquals(setting.width + "x" + setting.height, stored.getWidth() + "x" + stored.getHeight());
		// The shutter is enabled again after the picture dialog appears.
		assertTrue(activity.findViewById(1).isEnabled());
	}
}

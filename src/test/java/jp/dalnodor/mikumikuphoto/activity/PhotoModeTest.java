/*
 * Robolectric tests drive photo mode from the entry screen through PhotoCompositeActivity to
 * PhotoGLActivity. They check view stacking, model and pose loading, gestures, and saving and
 * restoring the scene. InstanceHolder and ResourceManager keep static state, so freshProcess
 * resets it before every test. userFile mounts storage and places files under the user folders,
 * chooser reads the names the file chooser shows, and choose clicks a row by position. Without
 * mounted storage, the select buttons show preset lists in an AlertDialog instead.
 */
package jp.dalnodor.mikumikuphoto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.renderer.MatrixHolder;
import jp.dalnodor.mikumikuphoto.resource.ResourceManager;

import mmd.MMDFiles;
import mmd.struct.IModel;
import mmd.struct.pmd.PMD;

@RunWith(RobolectricTestRunner.class)
public class PhotoModeTest {

	/**
	 * Static so the restore test can pause, stop and destroy the activity that openPhoto built.
	 */
	static ActivityController<PhotoGLActivity> controller;

	/** A new process: no model held, storage state read afresh. */
	@Before
	public void freshProcess() {
		// The held model is cleared, since InstanceHolder outlives a test's activities.
		InstanceHolder.setModel(null, null);
		// Clearing availableSDCard makes ResourceManager read the storage state again after a test
		// mounts it.
		ReflectionHelpers.setStaticField(ResourceManager.class, "availableSDCard", false);
	}

	/** Entry screen → Photo → PhotoCompositeActivity, which starts PhotoGLActivity over its image view. */
	static PhotoGLActivity openPhoto() throws Exception {
		Activity entry = Robolectric.setupActivity(MikuMikuPhotoActivity.class);
		entry.findViewById(R.id.buttonEntryPhoto).performClick();
		Activity composite = Robolectric.buildActivity(PhotoCompositeActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
		// The image view is the composite's first content child, beneath the GL activity.
		assertSame(InstanceHolder.getImageView(), ((ViewGroup) composite.findViewById(android.R.id.content)).getChildAt(0));
		controller = Robolectric.buildActivity(PhotoGLActivity.class, shadowOf(composite).getNextStartedActivity()).setup();
		gl(controller.get());
		return controller.get();
	}

	/** Waits until the GL thread has run what was queued before, then runs the main looper. */
	static void gl(AbstractGLActivity activity) throws Exception {
		ShadowLooper.idleMainLooper();
		CountDownLatch done = new CountDownLatch(1);
		activity.getSurfaceView().queueEvent(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		ShadowLooper.idleMainLooper();
	}

	/** Mounts the storage and puts the file into its MikuMikuPhoto/UserFile/dir. */
	private static File userFile(String dir, File source) throws Exception {
		// Storage must be mounted before openPhoto for the file chooser, not the preset list, to
		// appear.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(Environment.getExternalStorageDirectory(), "MikuMikuPhoto/UserFile/" + dir + "/" + source.getName());
		file.getParentFile().mkdirs();
		// Files.copy refuses an existing target, so each path is written once per test.
		return Files.copy(source.toPath(), file.toPath()).toFile();
	}

	/** The names the FileChooser on screen shows. */
	private static String chooser() {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listFile);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// The names come from each row's fileRowName view built from the adapter, so the test
			// sees the text shown on screen.
			names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.fileRowName)).getText()).append(' ');
		}
		// Names are joined by single spaces; for example, three files give "bad leg legx".
		return names.toString().trim();
	}

	private static void choose(int position) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listFile);
		list.performItemClick(null, position, 0);
	}

	@Test
	public void photoModeShowsTheSurfaceBehindTheButtons() throws Exception {
		PhotoGLActivity activity = openPhoto();
		ViewGroup layout = activity.findViewById(R.id.layoutRelative);
		assertSame(activity.getSurfaceView(), layout.getChildAt(0));
		// the renderer was given the surface's size
		assertEquals(layout.getWidth(), activity.getSetting().width);
		assertEquals(layout.getHeight(), activity.getSetting().height);
		assertTrue(activity.getSetting().height > 0);
	}

	@Test
	public void modelFromStorage() throws Exception {
		// Model/sub holds a PMD, a PMX and a three-byte file with a .pmd name that is not a model.
		File leg = userFile("Model/sub", MMDFiles.pmd("leg.pmd", 0));
		userFile("Model/sub", MMDFiles.pmx("legx.pmx", 3));
		userFile("Model/sub", MMDFiles.file("bad.pmd", new byte[] { 1, 2, 3 }));
		PhotoGLActivity activity = openPhoto();
		activity.findViewById(R.id.buttonSelectModel).performClick();
		// The top level lists the preset first and then the sub folder.
		assertEquals("キューブ sub", chooser());
		// Position 1 enters sub, which lists bad, leg and legx in that order.
		choose(1);
		assertEquals("bad leg legx", chooser());
		// Position 1 is leg.pmd.
		choose(1);
		gl(activity);
		IModel model = InstanceHolder.getModel();
		assertNotNull(model);
		assertSame(model, activity.renderer.getModel());
		assertEquals(leg.getPath(), InstanceHolder.getModelName());
		// The chosen model's folder is remembered in the setting, and the next chooser opens
		// there.
		assertEquals(leg.getParent(), activity.getSetting().lastSelectedPMDPath);

		// the chooser opens in the remembered folder; a file that isn't a model changes nothing
		activity.findViewById(R.id.buttonSelectModel).performClick();
		assertEquals("bad leg legx", chooser());
		// Position 0 is bad.pmd, which does not load, so the model already held stays in both
		// places.
		choose(0);
		gl(activity);
		assertSame(model, activity.renderer.getModel());
		assertSame(model, InstanceHolder.getModel());
		activity.findViewById(R.id.buttonSelectModel).performClick();
		// Up returns to the Model folder.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonUp).performClick();
		assertEquals("キューブ sub", chooser());
	}

	@Test
	public void pmxOnlyWithGLES20() throws Exception {
		userFile("Model", MMDFiles.pmx("legx.pmx", 3));
		ConfigurationInfo info = new ConfigurationInfo();
		// Reports an OpenGL ES version below 2.0, which leaves the PMX out of the chooser so only
		// the preset remains.
		info.reqGlEsVersion = 0x10000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
		openPhoto().findViewById(R.id.buttonSelectModel).performClick();
		assertEquals("キューブ", chooser());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void presetsWithoutStorage() throws Exception {
		PhotoGLActivity activity = openPhoto();
		activity.findViewById(R.id.buttonSelectModel).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Without mounted storage, the model list is a one-item AlertDialog with the preset.
		assertEquals(1, dialog.getListView().getCount());
		assertEquals("キューブ", dialog.getListView().getAdapter().getItem(0));
		shadowOf(dialog).clickOnItem(0);
		gl(activity);
		assertNotNull(activity.renderer.getModel());
		assertSame(InstanceHolder.getModel(), activity.renderer.getModel());
		// A preset's model name is its asset path.
		assertEquals("preset/userfile/model/cube.pmd", InstanceHolder.getModelName());
		// The loaded preset cube has a toon texture on its first material.
		assertNotNull(((PMD) activity.renderer.getModel()).materialArray[0].toonTexture);

		activity.findViewById(R.id.buttonChangePose).performClick();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("ななめ向き", dialog.getListView().getAdapter().getItem(0));
		shadowOf(dialog).clickOnItem(0);
		gl(activity);
		assertEquals("preset/userfile/pose/turn.vpd", InstanceHolder.getPoseName());
	}

	@Test
	public void poseFromStorage() throws Exception {
		userFile("Model", MMDFiles.pmd("leg.pmd", 0));
		File pose = userFile("Pose", MMDFiles.file("ik.vpd", MMDFiles.VPD.getBytes("Shift_JIS")));
		PhotoGLActivity activity = openPhoto();
		activity.findViewById(R.id.buttonSelectModel).performClick();
		// Position 0 is the preset and position 1 is leg.pmd.
		choose(1);
		gl(activity);
		activity.findViewById(R.id.buttonChangePose).performClick();
		// The stored pose is listed before the preset pose, so position 0 picks ik.vpd.
		assertEquals("ik ななめ向き", chooser());
		choose(0);
		gl(activity);
		assertEquals(pose.getPath(), InstanceHolder.getPoseName());
		assertEquals(pose.getParent(), activity.getSetting().lastSelectedVPDPath);
		// the knee vertex goes forward: the leg bends to reach the IK bone
		assertTrue(activity.renderer.getBufferInfo().vertexArray[1].z < -1);
	}

	@Test
	public void poseWithoutModelOnlySaysSo() throws Exception {
		openPhoto().findViewById(R.id.buttonChangePose).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_not_loaded_model), ShadowToast.getTextOfLatestToast());
		// No chooser dialog opens; only the toast appears.
		assertNull(ShadowDialog.getLatestDialog());
	}

	/**
	 * Kept from the last ACTION_DOWN, so later events of the same gesture carry the same down
	 * time.
	 */
	private static long down;

	/** One touch event on the screen, one pointer per x, y pair. */
	private static void touch(Activity activity, int action, float... xy) {
		// xy holds x, y pairs, and the integer division ignores an odd trailing value.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		down = action == MotionEvent.ACTION_DOWN ? now : down;
		// Pointer ids are the indices. The remaining arguments are meta state 0, button state 0,
		// precision 1 by 1, device 0, edge flags 0, source 0 and flags 0.
		activity.dispatchTouchEvent(MotionEvent.obtain(down, now, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static float transform(PhotoGLActivity activity, String name) {
		// Reads a private float field of the renderer by name.
		return ReflectionHelpers.getField(activity.renderer, name);
	}

	@Test
	public void gesturesRotateMoveAndScaleTheModel() throws Exception {
		PhotoGLActivity activity = openPhoto();
		activity.findViewById(R.id.buttonSelectModel).performClick();
		// Position 0 of the preset list, the cube.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		gl(activity);
		// a drag of a tenth of the width turns the model by 36°, one of a tenth of the height tilts it
		touch(activity, MotionEvent.ACTION_DOWN, 160, 235);
		touch(activity, MotionEvent.ACTION_MOVE, 192, 282);
		touch(activity, MotionEvent.ACTION_UP, 192, 282);
		// Only the angle about Y is checked after this drag.
		assertEquals(36, transform(activity, "angleY"), 0.01);
		// long press, then the drag moves it
		touch(activity, MotionEvent.ACTION_DOWN, 160, 235);
		// Advancing the main looper by one second lets the long press fire while the finger is
		// still down.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(activity, MotionEvent.ACTION_MOVE, 260, 235);
		touch(activity, MotionEvent.ACTION_UP, 260, 235);
		// The angle is unchanged, so the long press turned the drag into a move; 100 pixels to the
		// right gives distanceProjectionX 0.5.
		assertEquals(36, transform(activity, "angleY"), 0.01);
		assertEquals(0.5, transform(activity, "distanceProjectionX"), 0.001);
		// spreading two fingers brings it nearer
		touch(activity, MotionEvent.ACTION_DOWN, 160, 135);
		// The pointer index 1 shifted into the action marks the second finger. The fingers start
		// 200 pixels apart and spread to 280 and then 360.
		touch(activity, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 160, 135, 160, 335);
		touch(activity, MotionEvent.ACTION_MOVE, 160, 95, 160, 375);
		touch(activity, MotionEvent.ACTION_MOVE, 160, 55, 160, 415);
		assertTrue(transform(activity, "distanceProjectionZ") < 1);
		assertEquals(36, transform(activity, "angleY"), 0.01);
		// the turned model's normal matrix is the turn itself, the upper 3x3 of the model view
		gl(activity);
		float[][] m = new float[2][];
		// The matrices are copied on the GL thread, where the renderer writes them, and are read
		// only after the next gl call.
		activity.getSurfaceView().queueEvent(() -> {
			MatrixHolder holder = ReflectionHelpers.getField(activity.renderer, "matrixHolder");
			m[0] = holder.modelView.clone();
			m[1] = holder.normal.clone();
		});
		gl(activity);
		assertTrue(Math.abs(m[0][1] - m[0][4]) > 0.1); // turned: not symmetric
		for (int i = 0; i < 9; i++) {
			// i / 3 * 4 + i % 3 maps 3x3 index i to a 4-wide array; for example, i = 5 gives 1 * 4
			// + 2 = 6.
			assertEquals(m[0][i / 3 * 4 + i % 3], m[1][i], 1e-5);
		}
	}

	@Test
	public void leavingSavesTheSceneAndTheNextStartRestoresIt() throws Exception {
		File leg = userFile("Model", MMDFiles.pmd("leg.pmd", 0));
		File pose = userFile("Pose", MMDFiles.file("ik.vpd", MMDFiles.VPD.getBytes("Shift_JIS")));
		PhotoGLActivity activity = openPhoto();
		activity.findViewById(R.id.buttonSelectModel).performClick();
		choose(1);
		gl(activity);
		activity.findViewById(R.id.buttonChangePose).performClick();
		choose(0);
		gl(activity);
		// A morph rate is set, then the activity is paused, stopped and destroyed, which saves the
		// scene.
		InstanceHolder.putMorphRate(((PMD) InstanceHolder.getModel()).faceArray[1], 50);
		Map<Integer, Map<String, Integer>> morphs = InstanceHolder.getMorphRateMap();
		controller.pause().stop().destroy();

		// The statics are reset as in a new process, so everything checked below has to come from
		// what was saved.
		freshProcess();
		activity = openPhoto();
		// The loading progress dialog has already closed once the restore is done.
		assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
		assertSame(InstanceHolder.getModel(), activity.renderer.getModel());
		assertEquals(leg.getPath(), InstanceHolder.getModelName());
		assertEquals(pose.getPath(), InstanceHolder.getPoseName());
		assertEquals(leg.getParent(), activity.getSetting().lastSelectedPMDPath);
		assertEquals(morphs, InstanceHolder.getMorphRateMap());
		// The restored pose is applied again, so the knee vertex is forward as in poseFromStorage.
		assertTrue(activity.renderer.getBufferInfo().vertexArray[1].z < -1);
	}
}

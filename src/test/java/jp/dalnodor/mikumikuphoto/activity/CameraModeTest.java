/*
 * Robolectric tests drive camera mode from the entry screen. A tap starts CameraCompositeActivity,
 * and the intent it starts is replayed to build CameraGLActivity over the camera preview.
 * openCamera stores the composite in a field and waits in gl for both the GL thread and the main
 * looper, because the surface does its work on its own thread. The tests check the view stacking,
 * the stored shutter picture, what the camera settings dialog writes to the camera parameters and
 * renderer, and the report when no camera can be opened. Camera parameters are read by reflection
 * from the private camera behind InstanceHolder's camera view.
 */
package jp.dalnodor.mikumikuphoto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer.ColorEffect;

@RunWith(RobolectricTestRunner.class)
public class CameraModeTest {

	/**
	 * Set by openCamera so tests can inspect the composite's views after the GL activity has
	 * started on top of it.
	 */
	private Activity composite;

	/** Entry screen → Camera → CameraCompositeActivity, which starts CameraGLActivity over its preview. */
	private CameraGLActivity openCamera() throws Exception {
		Activity entry = Robolectric.setupActivity(MikuMikuPhotoActivity.class);
		entry.findViewById(R.id.buttonEntryCamera).performClick();
		// Each step builds the next activity from the intent the previous one started, which is
		// the same chain a tap on the entry screen produces.
		composite = Robolectric.buildActivity(CameraCompositeActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
		CameraGLActivity activity = Robolectric.buildActivity(CameraGLActivity.class, shadowOf(composite).getNextStartedActivity()).setup().get();
		gl(activity);
		return activity;
	}

	/** Waits until the GL thread has run what was queued before, then runs the main looper. */
	private static void gl(CameraGLActivity activity) throws Exception {
		// Idling first lets main-thread callbacks queue their GL work ahead of the latch.
		ShadowLooper.idleMainLooper();
		CountDownLatch done = new CountDownLatch(1);
		// queueEvent runs in order on the GL thread, so the latch drops only after everything
		// queued before it has run.
		activity.getSurfaceView().queueEvent(done::countDown);
		// A stopped GL thread fails the test after ten seconds instead of hanging it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The second idle runs whatever the GL work posted back to the main thread.
		ShadowLooper.idleMainLooper();
	}

	private static Camera.Parameters camera() {
		// Reads the private Camera held inside InstanceHolder's camera view, to see what the
		// settings dialog wrote.
		return ReflectionHelpers.<Camera>getField(InstanceHolder.getCamera(), "camera").getParameters();
	}

	private static Dialog cameraSettings(CameraGLActivity activity) {
		activity.findViewById(R.id.buttonSettingCamera).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void cameraModeShowsThePreviewUnderTheGLScreen() throws Exception {
		CameraGLActivity activity = openCamera();
		// The preview is the composite's first content child, beneath everything else.
		assertSame(InstanceHolder.getCamera(), ((ViewGroup) composite.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(shadowOf(ReflectionHelpers.<Camera>getField(InstanceHolder.getCamera(), "camera")).isPreviewing());
		assertSame(activity.getSurfaceView(), ((ViewGroup) activity.findViewById(R.id.layoutRelative)).getChildAt(0));

		// Opening the list dialog hides the camera settings button, and dismissing its fragment
		// brings the button back.
		activity.findViewById(R.id.buttonList).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, activity.findViewById(R.id.buttonSettingCamera).getVisibility());
		((DialogFragment) activity.getSupportFragmentManager().getFragments().get(0)).dismiss();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSettingCamera).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shutterStoresThePictureUnderTheModelAndShowsIt() throws Exception {
		CameraGLActivity activity = openCamera();
		activity.findViewById(R.id.buttonShutter).performClick();
		gl(activity);
		Bitmap stored = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.photoView)).getDrawable()).getBitmap();
		assertEquals(activity.getSetting().width + "x" + activity.getSetting().height, stored.getWidth() + "x" + stored.getHeight());
		// The green channel at the centre pixel must be 128, within a tolerance of 2.
		assertEquals(128, Color.green(stored.getPixel(stored.getWidth() / 2, stored.getHeight() / 2)), 2);
		// The shutter is enabled again once the picture has been stored.
		assertTrue(activity.findViewById(R.id.buttonShutter).isEnabled());
	}

	@Test
	public void cameraSettingsSetTheCameraAndTheRendererEffect() throws Exception {
		CameraGLActivity activity = openCamera();
		Dialog dialog = cameraSettings(activity);
		Spinner focus = dialog.findViewById(R.id.spinnerFocusMode);
		Spinner effect = dialog.findViewById(R.id.spinnerColorEffect);
		// The effect spinner lists three entries, and position 2 must reach the camera and the
		// renderer as sepia.
		assertEquals(3, effect.getCount());
		focus.setSelection(1);
		effect.setSelection(2);
		// Spinner selections reach their listeners through the main looper, so it is idled before
		// the camera is read.
		ShadowLooper.idleMainLooper();
		assertEquals(Camera.Parameters.FOCUS_MODE_INFINITY, camera().getFocusMode());
		assertEquals(Camera.Parameters.EFFECT_SEPIA, camera().getColorEffect());
		assertEquals(ColorEffect.SEPIA, activity.renderer.getColorEffect());
	}

	@Test
	public void settingsOfferOnlyWhatTheCameraSupportsAndNoEffectWithoutGLES20() throws Exception {
		// The device config and the camera's advertised modes are changed before openCamera, so
		// the dialog is built from them. This config reports an OpenGL ES version below 2.0.
		ConfigurationInfo gles1 = new ConfigurationInfo();
		gles1.reqGlEsVersion = 0x10000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles1);
		Camera device = Camera.open();
		// Three focus modes are advertised, and the scene mode list is removed so the scene mode
		// row is hidden.
		device.getParameters().set("focus-mode-values", "auto,macro,fixed");
		device.getParameters().remove("scene-mode-values");
		device.release();

		Dialog dialog = cameraSettings(openCamera());
		assertEquals(View.GONE, dialog.findViewById(R.id.spinnerColorEffect).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.textSceneMode).getVisibility());
		Spinner focus = dialog.findViewById(R.id.spinnerFocusMode);
		// The three advertised focus values yield two spinner entries, and position 1 must map to
		// macro.
		assertEquals(2, focus.getCount());
		focus.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, camera().getFocusMode());
	}

	@Test
	public void cameraThatCannotBeOpenedIsReported() throws Exception {
		// With no camera info registered, opening fails and the failure is shown as a toast on the
		// composite.
		ShadowCamera.clearCameraInfo();
		openCamera();
		assertEquals(composite.getString(R.string.message_fail_open_camera), ShadowToast.getTextOfLatestToast());
	}
}

/*
 * Drives the settings dialog fragment of the GL activities through Robolectric. The fields are
 * shared state: open() or model() must run first, since they set controller and activity.
 * openDialog() then sets dialog, which tabs(), pager() and page() read. open() walks the entry
 * screen, the composite activity and the GL activity, passing on each started intent. gl() waits
 * on the GL thread so that rendering and model loads have finished. The tests check which tabs
 * exist for a model and a GLES version, that each control writes the shared setting and asks for a
 * frame, and that settings, model and morphs return after a restart.
 */
package jp.dalnodor.mikumikuphoto.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.activity.AbstractGLActivity;
import jp.dalnodor.mikumikuphoto.activity.CameraCompositeActivity;
import jp.dalnodor.mikumikuphoto.activity.CameraGLActivity;
import jp.dalnodor.mikumikuphoto.activity.MikuMikuPhotoActivity;
import jp.dalnodor.mikumikuphoto.activity.PhotoCompositeActivity;
import jp.dalnodor.mikumikuphoto.activity.PhotoGLActivity;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer.RenderState;
import jp.dalnodor.mikumikuphoto.resource.ResourceManager;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting.BasicShader;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting.ShadowType;

import mmd.MMDFiles;

@RunWith(RobolectricTestRunner.class)
public class SettingDialogTest {

	/**
	 * The controller is kept so that tests can drive the lifecycle later (pause, stop, resume,
	 * destroy) on the same activity.
	 */
	private ActivityController<? extends AbstractGLActivity> controller;
	private AbstractGLActivity activity;
	/**
	 * Set only by openDialog(). The tab and pager helpers read it, so they need a dialog opened
	 * first.
	 */
	private SettingPageDialogFragment dialog;

	/** A new process: no model held, storage state read afresh. */
	@Before
	public void freshProcess() {
		// These statics outlive an activity. Without clearing them, a model or storage state from
		// an earlier test or run would show through.
		InstanceHolder.setModel(null, null);
		ReflectionHelpers.setStaticField(ResourceManager.class, "availableSDCard", false);
	}

	/** Entry screen → Photo (or Camera) → its composite activity, which starts the GL activity. */
	private void open(boolean photo) throws Exception {
		Activity entry = Robolectric.setupActivity(MikuMikuPhotoActivity.class);
		entry.findViewById(photo ? R.id.buttonEntryPhoto : R.id.buttonEntryCamera).performClick();
		Class<? extends Activity> compositeClass = photo ? PhotoCompositeActivity.class : CameraCompositeActivity.class;
		Class<? extends AbstractGLActivity> glClass = photo ? PhotoGLActivity.class : CameraGLActivity.class;
		// The composite is built from the intent the entry screen started. The GL activity is
		// built in turn from the intent the composite started, so extras pass along the real path.
		Activity composite = Robolectric.buildActivity(compositeClass, shadowOf(entry).getNextStartedActivity()).setup().get();
		controller = Robolectric.buildActivity(glClass, shadowOf(composite).getNextStartedActivity()).setup();
		activity = controller.get();
		gl();
	}

	/** Waits until the GL thread has run what was queued before and then a frame, then runs the main looper. */
	private void gl() throws Exception {
		for (int i = 0; i < 2; i++) {
			// Work that the GL thread posts back to the main thread runs here, before the next
			// round is queued.
			ShadowLooper.idleMainLooper();
			CountDownLatch done = new CountDownLatch(1);
			// queueEvent runs events in order, so when this runnable finishes, everything queued
			// earlier has run.
			activity.getSurfaceView().queueEvent(done::countDown);
			// The ten-second bound turns a stuck or dead GL thread into a failed assert instead of
			// a hang.
			assertTrue(done.await(10, TimeUnit.SECONDS));
		}
		ShadowLooper.idleMainLooper();
	}

	/** Puts the model on storage and opens it with the model button. */
	private void model(File data) throws Exception {
		// Mounted storage is needed for the model picker to look on external storage at all.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(Environment.getExternalStorageDirectory(), "MikuMikuPhoto/UserFile/Model/" + data.getName());
		file.getParentFile().mkdirs();
		// Files.copy with no options fails if the target already exists, so each call needs a file
		// name not yet copied there.
		Files.copy(data.toPath(), file.toPath());
		open(true);
		activity.findViewById(R.id.buttonSelectModel).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listFile)).performItemClick(null, 1, 0);
		// The chosen model is loaded through the GL thread, so the model is checked only after
		// gl().
		gl();
		assertNotNull(InstanceHolder.getModel());
	}

	/** The settings button opens the dialog. */
	private SettingPageDialogFragment openDialog() {
		activity.findViewById(R.id.buttonList).performClick();
		// Idling lets the fragment transaction commit, so the lookup by tag finds it.
		ShadowLooper.idleMainLooper();
		return dialog = (SettingPageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingPageDialogFragment");
	}

	private ViewGroup tabs() {
		// The first child of sliding_tabs holds one TextView per tab, in page order.
		return (ViewGroup) ((ViewGroup) dialog.getView().findViewById(R.id.sliding_tabs)).getChildAt(0);
	}

	private String titles() {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < tabs().getChildCount(); i++) {
			titles.append(((TextView) tabs().getChildAt(i)).getText()).append(' ');
		}
		return titles.toString().trim();
	}

	private SettingViewPager pager() {
		return dialog.getView().findViewById(R.id.pager);
	}

	/** Taps the tab title and gives the page it shows. */
	private View page(int position) {
		tabs().getChildAt(position).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(position, pager().getCurrentItem());
		// The assert first proves the tab click moved the pager. The adapter then gives the
		// fragment at that position, whose view holds the page's controls.
		return ((Fragment) pager().getAdapter().instantiateItem(pager(), position)).getView();
	}

	/** The user moves the bar by one step onto the progress. */
	private static void slide(View bar, int progress) {
		SeekBar seekBar = (SeekBar) bar;
		// The key step of 1 and the start one below the target make a single DPAD_RIGHT press land
		// on progress. For example, slide(bar, 60) sets 59 and then the key moves it to 60.
		// progress must be at least 1 and within the bar's max.
		seekBar.setKeyProgressIncrement(1);
		seekBar.setProgress(progress - 1);
		// The key press reaches the listener as a change made by the user, unlike the setProgress
		// call above.
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(progress, seekBar.getProgress());
	}

	/** Does the action and checks that it asked the renderer for a new frame. */
	private void notifies(Runnable action) {
		AbstractGLESRenderer renderer = activity.getSurfaceView().getRenderer();
		// Forcing STOP first means a START afterwards can only have come from the action.
		renderer.setRenderState(RenderState.STOP);
		action.run();
		assertEquals(RenderState.START, renderer.getRenderState());
	}

	@Test
	public void tabTitlesShowTheirPagesAndTheLastOneReopens() throws Exception {
		open(true);
		openDialog();
		// The shutter is hidden while the dialog is open and comes back once it closes.
		assertEquals(View.GONE, activity.findViewById(R.id.buttonShutter).getVisibility());
		assertEquals("光源 光源色 影 影の色 輪郭線 エフェクト シェーダー その他 プライバシーポリシー", titles());
		View privacy = page(8);
		// The privacy page holds its description as the second child of its first child.
		assertEquals(activity.getString(R.string.label_desc_privacy_policy), ((TextView) ((ViewGroup) ((ViewGroup) privacy).getChildAt(0)).getChildAt(1)).getText().toString());
		assertNotNull(page(2).findViewById(R.id.radioGroupShadowType));

		dialog.getDialog().onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonShutter).getVisibility());
		openDialog();
		// The tab last shown, page 2, is the one that opens again.
		assertEquals(2, pager().getCurrentItem());
	}

	@Test
	public void morphTabsOnlyWithAModelAndGLES20TabsOnlyWithGLES20() throws Exception {
		ConfigurationInfo info = new ConfigurationInfo();
		// The major version sits in the upper 16 bits, so 0x10000 reports GLES 1.0.
		info.reqGlEsVersion = 0x10000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
		model(MMDFiles.pmd("leg.pmd", 0));
		// The key saved as last open names the edge tab, which is missing in this setup.
		activity.getSetting().selectedSettingPageKey = SettingFragmentStatePagerAdapter.KEY_EDGE_SETTING;
		openDialog();
		assertEquals("光源 光源色 影 影の色 目 リップ 眉 その他の表情 その他 プライバシーポリシー", titles());
		// the edge tab last open is not here: the first tab opens
		assertEquals(0, pager().getCurrentItem());
		// no soft shadow without GLES 2.0
		assertEquals(View.GONE, page(2).findViewById(R.id.radioShadowTypeSoft).getVisibility());
	}

	@Test
	public void eachControlWritesTheSettingAndTellsTheRenderer() throws Exception {
		open(true);
		final MikuPhotoSetting setting = activity.getSetting();
		setting.shadowType = ShadowType.NONE;
		// The renderer holds this same setting object, so writes from the dialog reach the
		// renderer with no copying.
		assertSame(setting, ReflectionHelpers.getField(activity.getSurfaceView().getRenderer(), "setting"));
		openDialog();

		final View light = page(0);
		notifies(() -> slide(light.findViewById(R.id.seekBarX), 60));
		// Bar progress 60 gives a light x of -40.
		assertEquals(-40, setting.lightPosition[0], 0);

		final View color = page(1);
		notifies(() -> slide(color.findViewById(R.id.seekBarR), 255));
		// Full red, 255, gives 1 for both ambient and diffuse.
		assertEquals(1, setting.lightAmbient[0], 0);
		assertEquals(1, setting.lightDiffuse[0], 0);
		notifies(() -> color.findViewById(R.id.labelColorDefault).performClick());
		assertEquals(0.8f, setting.lightDiffuse[0], 0);
		// The default diffuse of 0.8 is shown on the bar as 204, which is 0.8 × 255.
		assertEquals(204, ((SeekBar) color.findViewById(R.id.seekBarR)).getProgress());

		final View shadow = page(2);
		assertEquals(View.GONE, shadow.findViewById(R.id.seekBarSoftShadowGap).getVisibility());
		notifies(() -> shadow.findViewById(R.id.radioShadowTypeSoft).performClick());
		assertEquals(ShadowType.SOFT, setting.shadowType);
		assertEquals(View.VISIBLE, shadow.findViewById(R.id.seekBarSoftShadowGap).getVisibility());
		notifies(() -> slide(shadow.findViewById(R.id.seekBarShadowTransparency), 25));
		notifies(() -> slide(shadow.findViewById(R.id.seekBarSoftShadowGap), 30));
		notifies(() -> slide(shadow.findViewById(R.id.seekBarSoftShadowBlurLevel), 4));
		// Transparency 25 gives alpha 0.75, gap 30 gives 0.003, and blur level 4 gives dispersion
		// 5.
		assertEquals(0.75f, setting.shadowColor[3], 1e-6);
		assertEquals(0.003f, setting.softShadowGap, 1e-6);
		assertEquals(5, setting.softShadowBlurDispersion);
		notifies(() -> shadow.findViewById(R.id.radioShadowTypeNone).performClick());
		assertEquals(ShadowType.NONE, setting.shadowType);
		assertEquals(View.GONE, shadow.findViewById(R.id.seekBarShadowTransparency).getVisibility());

		final View shadowColor = page(3);
		notifies(() -> slide(shadowColor.findViewById(R.id.seekBarB), 51));
		// Blue at 51 is stored as 0.2, that is 51 / 255.
		assertEquals(0.2f, setting.shadowColor[2], 1e-6);

		final View edge = page(4);
		notifies(() -> edge.findViewById(R.id.checkBoxEdge).performClick());
		notifies(() -> slide(edge.findViewById(R.id.seekBarEdge), 50));
		assertTrue(setting.isDrawEdge);
		assertEquals(0.005f, setting.edgeWidthCoefficient, 1e-6);

		final View effect = page(5);
		notifies(() -> effect.findViewById(R.id.checkBoxBlur).performClick());
		// The spinner delivers its selection through the main looper, so the looper is idled
		// inside the checked action.
		notifies(() -> {
			((Spinner) effect.findViewById(R.id.spinnerBlurLevel)).setSelection(4);
			ShadowLooper.idleMainLooper();
		});
		notifies(() -> slide(effect.findViewById(R.id.seekBarBlur), 150));
		assertTrue(setting.isUseGaussianFilter);
		// Spinner position 4 gives a sampling count of 8, and the blur bar at 150 gives a
		// dispersion of 1.5.
		assertEquals(8, setting.gaussianFilterSamplingCount);
		assertEquals(1.5f, setting.gaussianFilterDispersion, 1e-6);
		effect.findViewById(R.id.buttonBlurInfo).performClick();
		assertEquals(activity.getString(R.string.message_blur_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		final View shader = page(6);
		notifies(() -> shader.findViewById(R.id.radioShaderReal).performClick());
		assertEquals(BasicShader.BLINN_PHONG, setting.basicShader);

		// Not wrapped in notifies: only the stored format is checked here.
		page(7).findViewById(R.id.radioFileFormatPNG).performClick();
		assertEquals("PNG", setting.fileFormat);
	}

	@Test
	public void morphSliderMovesTheVerticesAndRecordsTheRate() throws Exception {
		model(MMDFiles.pmd("leg.pmd", 0));
		openDialog();
		// Page 4 is a morph tab with no rows for this model. Page 5 has the one morph.
		assertEquals(0, ((TableLayout) page(4).findViewById(R.id.morphTable)).getChildCount());
		final TableLayout lip = page(5).findViewById(R.id.morphTable);
		assertEquals(1, lip.getChildCount());
		assertEquals("あ", ((TextView) lip.findViewById(R.id.morphName)).getText().toString());

		notifies(() -> slide(lip.findViewById(R.id.seekBarMorph), 50));
		gl();
		// The morph moves vertex 0 by (1,0,0). At rate 50 the vertex moves by 0.5, seen only after
		// the GL thread has updated the buffers.
		assertEquals(0.5f, activity.getSurfaceView().getRenderer().getBufferInfo().vertexArray[0].x, 1e-6);
		// The rate is kept under key 3 by morph name, as the slider's progress.
		assertEquals(50, (int) InstanceHolder.getMorphRateMap().get(3).get("あ"));
		// back from another app: still one row per morph
		controller.pause().stop().start().resume();
		assertEquals(1, lip.getChildCount());
		// the hidden end of the row puts the slider at 0
		lip.findViewById(R.id.hiddenMin).performClick();
		gl();
		// After the hidden minimum is clicked, vertex 0 is back at x 0 and the stored rate is 0.
		assertEquals(0, activity.getSurfaceView().getRenderer().getBufferInfo().vertexArray[0].x, 1e-6);
		assertEquals(0, (int) InstanceHolder.getMorphRateMap().get(3).get("あ"));
	}

	@Test
	public void settingsModelAndMorphsAreKeptAcrossARestart() throws Exception {
		model(MMDFiles.pmx("legx.pmx", 3));
		openDialog();
		slide(page(0).findViewById(R.id.seekBarY), 30);
		slide(page(5).findViewById(R.id.seekBarMorph), 50);
		// The activity is destroyed, not just stopped, so everything must come back through a new
		// start.
		controller.pause().stop().destroy();

		// Clears the held model and the storage flag, so what follows must be restored on
		// reopening, not read from statics left in memory.
		freshProcess();
		open(true);
		// Bar progress 30 on the y slider comes back as -70.
		assertEquals(-70, activity.getSetting().lightPosition[1], 0);
		assertEquals(0.5f, activity.getSurfaceView().getRenderer().getBufferInfo().vertexArray[0].x, 1e-6);
		openDialog();
		// Both the last page and the morph slider are restored with the model.
		assertEquals(5, pager().getCurrentItem());
		assertEquals(50, ((SeekBar) page(5).findViewById(R.id.seekBarMorph)).getProgress());
	}

	@Test
	public void theDialogOpensInCameraModeToo() throws Exception {
		open(false);
		assertNotNull(openDialog());
		// In camera mode the shutter is hidden while the dialog is open, as in photo mode.
		assertEquals(View.GONE, activity.findViewById(R.id.buttonShutter).getVisibility());
	}
}

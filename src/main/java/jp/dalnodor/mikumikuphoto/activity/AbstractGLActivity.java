/*
 * Shows a full-screen OpenGL view of a PMD or PMX model, lets the user load models and VPD poses,
 * and persists the current scene for later launches. onCreate restores the saved render setting,
 * builds the surface view with an optional restore task, inflates the subclass layout, wires its
 * buttons, and then creates the touch and scale controllers from the renderer. Loads run as
 * ProgressRunnable tasks passed to surfaceView.queueEvent. setModel and setVPD update both the
 * renderer and InstanceHolder, and onPause reads InstanceHolder to save the model, pose and morph
 * rates.
 */
package jp.dalnodor.mikumikuphoto.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Map.Entry;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.constants.MikuPhotoConstants;
import jp.dalnodor.mikumikuphoto.controller.PhotoListDialog;
import jp.dalnodor.mikumikuphoto.controller.PhotoViewer;
import jp.dalnodor.mikumikuphoto.controller.ScaleController;
import jp.dalnodor.mikumikuphoto.controller.SettingResetter;
import jp.dalnodor.mikumikuphoto.controller.TouchController;
import jp.dalnodor.mikumikuphoto.page.SettingPageDialogFragment;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.renderer.RenderingGate;
import jp.dalnodor.mikumikuphoto.resource.ResourceManager;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.setting.SettingManager;
import jp.dalnodor.mikumikuphoto.ui.GraphicSurfaceView;
import jp.dalnodor.mikumikuphoto.util.ProgressRunnable;
import jp.dalnodor.mikumikuphoto.version.VersionDependenceController;
import jp.dalnodor.mikumikuphoto.widget.FileChooser;

import mmd.bo.BufferInfo;
import mmd.renderer.FaceChanger;
import mmd.struct.IModel;
import mmd.struct.IMorph;
import mmd.struct.pmd.PMD;
import mmd.struct.pmd.PMDFace;
import mmd.struct.pmx.PMX;
import mmd.struct.pmx.morph.PmxMorph;
import mmd.struct.vpd.VPD;
import mmd.util.StringUtil;

public abstract class AbstractGLActivity extends FragmentActivity {

	protected GraphicSurfaceView surfaceView;
	protected MikuPhotoSetting setting;
	protected Button shutterButton;
	protected ImageButton scaleUpButton;
	protected ImageButton scaleDownButton;
	protected Button photoListButton;
	protected ImageButton optionButton;
	protected Button changeModelButton;
	protected Button changePoseButton;
	protected SettingManager settingManager;
	protected AbstractGLESRenderer renderer;
	protected TouchController touchController;
	protected ScaleController scaleController;
	protected SettingResetter settingResetter;
	protected PhotoViewer photoViewer;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルバー非表示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires window features to be requested before content is added, so this must
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		settingManager = new SettingManager(this);
		setting = settingManager.restoreRenderSetting();

		// The order matters: initGraphicSurface sets surfaceView and renderer, initComponents
		// needs the inflated layout to add surfaceView to, and both controllers are built from
		// renderer.
		iniResourceManager();
		initGraphicSurface(createInitialRunnable());
		setContentView(getLayoutResourceID());
		initComponents();
		touchController = VersionDependenceController.createTouchController(this, renderer);
		scaleController = new ScaleController(renderer);
		settingResetter = new SettingResetter();
		photoViewer = new PhotoViewer();
	}

	/**
	 * Returns null when no model name was saved, and initGraphicSurface then skips the progress
	 * display; otherwise the saved model, pose and morph map are read now, on the UI thread, and
	 * replayed later by the task.
	 */
	protected ProgressRunnable createInitialRunnable() {
		final String modelName = settingManager.restoreModelName();
		if (StringUtil.isEmpty(modelName)) {
			return null;
		}

		final String poseName = settingManager.restorePoseName();
		final Map<Integer, Map<String, Integer>> faceSetting = settingManager.restoreFaceSetting();
		return new ProgressRunnable(this, "Restore Setting") {
			@Override
			protected void doRun() {
				// Any Throwable is swallowed, so a saved model that can no longer be read leaves
				// the view without a model instead of crashing startup.
				try {
					restoreSettings(modelName, poseName, faceSetting);
				} catch (Throwable t) {
					// nop
				}
			}
		};
	}

	/**
	 * Replays saved morph rates onto a freshly loaded model's buffers.
	 */
	private interface IMorphRestorer {

		public void restore(Map<Integer, Map<String, Integer>> faceSetting);

	}

	/**
	 * Keeps the model, its morph array and the renderer's BufferInfo so subclasses only need to
	 * apply one morph at a given weight.
	 */
	private abstract static class AbstractMorphResetorer<Model extends IModel, Morph extends IMorph>
			implements IMorphRestorer {

		protected Model model;
		protected Morph[] morphs;
		protected BufferInfo bufferInfo;

		public AbstractMorphResetorer(Model model, Morph[] morphs,
				BufferInfo bufferInfo) {
			this.model = model;
			this.morphs = morphs;
			this.bufferInfo = bufferInfo;
		}

		@Override
		public void restore(Map<Integer, Map<String, Integer>> faceSetting) {
			// The Integer key of the outer map is never read; each inner map is matched against
			// every morph by name.
			for (Entry<Integer, Map<String, Integer>> morphEntry : faceSetting
					.entrySet()) {
				Map<String, Integer> morphMap = morphEntry.getValue();
				for (Morph morph : morphs) {
					if (morphMap.containsKey(morph.getName())) {
						Integer rate = morphMap.get(morph.getName());
						// Rates are stored as percentages and only positive ones are applied, e.g.
						// a saved 50 is blended at 0.5 and 0 or negative values are skipped.
						if (0f < rate) {
							doResetore(morph, rate / 100f);
						}
					}
				}
			}
		}

		protected abstract void doResetore(Morph morph, float rate);
	}

	/**
	 * For PMD models, blends a face's vertex offsets into the transform vertex array using the
	 * model's base positions.
	 */
	private static class PMDFaceRestorer extends
			AbstractMorphResetorer<PMD, PMDFace> {

		public PMDFaceRestorer(PMD model, BufferInfo bufferInfo) {
			super(model, model.faceArray, bufferInfo);
		}

		@Override
		protected void doResetore(PMDFace morph, float rate) {
			FaceChanger.blendFace(morph.vertices,
					bufferInfo.transformVertexArray,
					model.positionVectorArray, rate);
		}
	}

	/**
	 * For PMX models, each morph applies itself through applyMorph with the model and buffer info.
	 */
	private static class PMXMorphRestorer extends
			AbstractMorphResetorer<PMX, PmxMorph> {

		public PMXMorphRestorer(PMX model, BufferInfo bufferInfo) {
			super(model, model.morphArray, bufferInfo);
		}

		@Override
		protected void doResetore(PmxMorph morph, float rate) {
			morph.applyMorph(rate, model, bufferInfo);
		}

	}

	/**
	 * The returned layout must contain layoutRelative and every button id that initComponents
	 * looks up.
	 */
	protected abstract int getLayoutResourceID();

	protected void iniResourceManager() {
		ResourceManager.initialize(this, getResources());
	}

	/**
	 * The progress display is shown before the view exists, and the task is handed to the view
	 * factory instead of being run here.
	 */
	protected void initGraphicSurface(final ProgressRunnable modelInitializer) {
		if (modelInitializer != null) {
			modelInitializer.show();
		}
		surfaceView = VersionDependenceController.createGraphicView(this, setting, modelInitializer);
		renderer = surfaceView.getRenderer();
	}

	protected void initComponents() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layoutRelative);

		// Stretches the surface to all four edges of the parent; adding it at index 0 puts it
		// before the buttons, so they are laid over it.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		layout.addView(surfaceView, 0, layoutParams);
		shutterButton = (Button) findViewById(R.id.buttonShutter);
		scaleUpButton = (ImageButton) findViewById(R.id.buttonExpand);
		scaleUpButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onScaleUpButtonTouch(event);
			}
		});
		scaleDownButton = (ImageButton) findViewById(R.id.buttonCollapse);
		scaleDownButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onScaleDownButtonTouch(event);
			}
		});
		// With pinch zoom available the scale buttons are hidden for good, which is why the
		// setting-dialog handlers below only toggle them when pinch is not supported.
		if (VersionDependenceController.isSupportedPinchInOut()) {
			scaleUpButton.setVisibility(Button.GONE);
			scaleDownButton.setVisibility(Button.GONE);
		}

		photoListButton = (Button) findViewById(R.id.buttonOpenGallery);
		photoListButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onPhotoListButtonClick();
			}
		});

		optionButton = (ImageButton) findViewById(R.id.buttonList);
		optionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onOpenMenuButtonClick();
			}
		});

		changeModelButton = (Button) findViewById(R.id.buttonSelectModel);
		changeModelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openModel();
			}
		});

		changePoseButton = (Button) findViewById(R.id.buttonChangePose);
		changePoseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openPose();
			}
		});
	}

	/**
	 * The controller's return value becomes the touch listener's consumed flag.
	 */
	protected boolean onScaleUpButtonTouch(MotionEvent event) {
		return scaleController.scaleUp();
	}

	protected boolean onScaleDownButtonTouch(MotionEvent event) {
		return scaleController.scaleDown();
	}

	protected void onPhotoListButtonClick() {
		PhotoListDialog photoListDialog = new PhotoListDialog(this) {
			@Override
			public void onDismiss(DialogInterface dialog) {
				super.onDismiss(dialog);
				AbstractGLActivity.this.onDismissPhotoListDialog(dialog);
			}
		};

		// The dialog opens only when it found images; otherwise a short toast explains why nothing
		// opened.
		if (photoListDialog.hasImage()) {
			photoListDialog.show();
		} else {
			Toast.makeText(this, R.string.message_picture_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Hook for subclasses, called after the photo list dialog has run its own dismiss handling.
	 */
	protected void onDismissPhotoListDialog(DialogInterface dialog) {}

	protected void onOpenMenuButtonClick() {
		RenderingGate.wait(renderer);
		SettingPageDialogFragment settingDialog = new SettingPageDialogFragment();
		settingDialog.setStyle(DialogFragment.STYLE_NORMAL,
				R.style.Theme_TransparentDialog);
		settingDialog.show(getSupportFragmentManager(), SettingPageDialogFragment.class.getSimpleName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		surfaceView.onResume();
	}

	/**
	 * Buffer objects and textures are flagged to be rebuilt when the surface comes back. The
	 * setting and InstanceHolder's model, pose and morph map are then saved, and the next onCreate
	 * reads them back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		surfaceView.onPause();
		renderer.requestReInitializeBufferObject();
		renderer.requestReloadTexture();

		settingManager.saveSetting(setting);
		settingManager.saveModelName(InstanceHolder.getModelName());
		settingManager.savePoseName(InstanceHolder.getPoseName());
		settingManager.saveFaceSetting(InstanceHolder.getMorphRateMap());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		surfaceView.onDestroy();
		// RESULT_CANCELED is the result code on which CameraCompositeActivity.onActivityResult
		// calls finish.
		setResult(Activity.RESULT_CANCELED, new Intent());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return touchController.onTouchEvent(event);
	}

	/**
	 * With an SD card available the user browses files; otherwise only the bundled asset models
	 * are offered.
	 */
	public void openModel() {
		if (ResourceManager.isAvailableSDCard()) {
			openModelBySDCard();
		} else {
			openModelByPreset();
		}
	}

	protected void openModelBySDCard() {
		FileChooser fileChooser = new FileChooser();
		File defaultSelectedDir = null;
		// The chooser opens in the directory of the last model that loaded successfully, if one
		// was recorded.
		if (StringUtil.isNotEmpty(setting.lastSelectedPMDPath)) {
			defaultSelectedDir = new File(setting.lastSelectedPMDPath);
		}

		fileChooser.show(this, R.string.dialog_title_open_model,
				ResourceManager.getSDCardModelDir(),
				defaultSelectedDir,
				new ModelChooserListener(),
				ResourceManager.createConvertNameMap(R.array.preset_model),
				getModelExtensions());
	}

	protected void openModelByPreset() {
		final Map<String, String> presetModelMap = ResourceManager.getAssetsModelNamePathMap(getModelExtensions());
		// Labels come from keySet and paths from values of the same unmodified map, so the clicked
		// index "which" picks the path that matches its label.
		final String[] pathArray = presetModelMap.values().toArray(new String[]{});

		new AlertDialog.Builder(this).setTitle(R.string.dialog_title_open_model)
				.setItems(presetModelMap.keySet().toArray(new String[]{}),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, final int which) {
								final ProgressRunnable modelRunner = new ProgressRunnable(AbstractGLActivity.this, "OpenPMD") {
									@Override
									protected void doRun() throws Exception {
										setModel(pathArray[which]);
									}
								};
								// Progress is shown on the UI thread first, and the load itself
								// runs when the surface view processes the queued event.
								modelRunner.show();
								surfaceView.queueEvent(modelRunner);
							}
						}).show();
	}

	/**
	 * A pose needs a loaded model to apply to, so without one the user gets a toast and nothing
	 * opens.
	 */
	protected void openPose() {
		if (InstanceHolder.getModel() == null) {
			Toast.makeText(this, R.string.message_not_loaded_model, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (ResourceManager.isAvailableSDCard()) {
			openPoseBySDCard();
		} else {
			openPoseByPreset();
		}
	}

	protected void openPoseBySDCard() {
		FileChooser fileChooser = new FileChooser();
		File defaultSelectedDir = null;
		if (StringUtil.isNotEmpty(setting.lastSelectedVPDPath)) {
			defaultSelectedDir = new File(setting.lastSelectedVPDPath);
		}

		fileChooser.show(this, R.string.dialog_title_open_pose,
				ResourceManager.getSDCardPoseDir(),
				defaultSelectedDir,
				new PoseChooserListener(),
				ResourceManager.createConvertNameMap(R.array.preset_pose),
				"vpd");
	}

	protected void openPoseByPreset() {
		final Map<String, String> presetPoseMap = ResourceManager.getAssetsPoseNamePathMap();
		final String[] pathArray = presetPoseMap.values().toArray(new String[]{});

		new AlertDialog.Builder(this).setTitle(R.string.dialog_title_open_pose)
				.setItems(presetPoseMap.keySet().toArray(new String[]{}),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, final int which) {
								final ProgressRunnable poseRunner = new ProgressRunnable(AbstractGLActivity.this, "OpenPose") {
									@Override
									protected void doRun() throws Exception {
										setVPD(pathArray[which]);
									}
								};
								poseRunner.show();
								surfaceView.queueEvent(poseRunner);
							}
						}).show();
	}

	/**
	 * Model first, then morphs, then pose: setModel clears the pose name and morph map in
	 * InstanceHolder, so doing it later would erase the restored values.
	 */
	protected void restoreSettings(String modelPath, String posePath,
			Map<Integer, Map<String, Integer>> faceSetting) throws Exception {
		IModel model = setModel(modelPath);
		restoreFace(faceSetting, model);
		restorePose(posePath);
	}

	/**
	 * The pose name and morph map are reset because they described the previous model.
	 */
	protected IModel setModel(String path) throws Exception {
		IModel model = ResourceManager.readModel(path);
		renderer.setModel(model);
		InstanceHolder.setModel(model, path);
		InstanceHolder.setPoseName(null);
		InstanceHolder.setMorphRateMap(null);
		return model;
	}

	protected void setVPD(String path) throws Exception {
		VPD vpd = ResourceManager.readVPD(path);
		renderer.setPose(vpd);
		InstanceHolder.setPoseName(path);
	}

	/**
	 * A null or empty map leaves the model untouched. Any model that is not a PMD is cast to PMX.
	 */
	protected void restoreFace(
			Map<Integer, Map<String, Integer>> faceSetting, IModel model) {
		if (faceSetting == null || faceSetting.isEmpty()) {
			return;
		}

		BufferInfo bufferInfo = renderer.getBufferInfo();
		IMorphRestorer restorer;
		if (model instanceof PMD) {
			restorer = new PMDFaceRestorer((PMD) model, bufferInfo);
		} else {
			restorer = new PMXMorphRestorer((PMX) model, bufferInfo);
		}

		restorer.restore(faceSetting);

		// The applied map is recorded so the next onPause saves it again.
		InstanceHolder.setMorphRateMap(faceSetting);
	}

	/**
	 * Without a saved pose, skinning is still refreshed once so the blended morphs are processed.
	 */
	protected void restorePose(String posePath) throws Exception {
		if (StringUtil.isNotEmpty(posePath)) {
			setVPD(posePath);
		} else {
			renderer.updateSkinning();
		}
	}

	protected void openFileFormatSetting() {

		final String[] fileFormats = MikuPhotoConstants.FileFormat.toStrings();
		// A format not found gives a negative binarySearch result, and max clamps it to 0, so the
		// first format is preselected.
		int defautSelectedIndex = Math.max(
				Arrays.binarySearch(fileFormats, setting.fileFormat), 0);

		new AlertDialog.Builder(this).setSingleChoiceItems(fileFormats, defautSelectedIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Negative indices are ignored, leaving the current format and the dialog
						// as they are.
						if (which < 0) {
							return;
						}
						setting.fileFormat = fileFormats[which];
						dialog.dismiss();
					}
				}).show();

	}

	public GraphicSurfaceView getSurfaceView() {
		return surfaceView;
	}

	public MikuPhotoSetting getSetting() {
		return setting;
	}

	public MikuPhotoSetting getDefaultSetting() {
		return settingManager.getDefaultSetting();
	}

	/**
	 * Hides the overlay controls while the settings dialog is open so they do not cover it;
	 * onDismissSettingDialog restores the same set.
	 */
	public void onShowSettingDialog() {
		shutterButton.setVisibility(Button.GONE);
		optionButton.setVisibility(ImageButton.GONE);
		photoListButton.setVisibility(Button.GONE);
		if (VersionDependenceController.isNotSupportedPinchInOut()) {
			scaleUpButton.setVisibility(Button.GONE);
			scaleDownButton.setVisibility(Button.GONE);
		}
	}

	public void onDismissSettingDialog() {
		shutterButton.setVisibility(Button.VISIBLE);
		optionButton.setVisibility(ImageButton.VISIBLE);
		photoListButton.setVisibility(Button.VISIBLE);
		if (VersionDependenceController.isNotSupportedPinchInOut()) {
			scaleUpButton.setVisibility(Button.VISIBLE);
			scaleDownButton.setVisibility(Button.VISIBLE);
		}
	}

	/**
	 * PMX is offered only when GLES 2.0 is usable; otherwise only PMD files are listed.
	 */
	private String[] getModelExtensions() {
		if (surfaceView.canUseGLES20()) {
			return new String[] { "pmd", "pmx" };
		}
		return new String[] { "pmd" };
	}

	/**
	 * Loads the chosen file through the surface view's event queue. The file's parent directory is
	 * remembered only after setModel returns, so a failed load does not move the next chooser's
	 * start directory.
	 */
	protected class ModelChooserListener implements FileChooser.OnFileSelectedListener {
		@Override
		public void onFileSelected(final File file) {
			final ProgressRunnable modelRunner = new ProgressRunnable(AbstractGLActivity.this, "OpenPMD") {
				@Override
				protected void doRun() throws Exception {
					setModel(file.getAbsolutePath());
					setting.lastSelectedPMDPath = file.getParentFile().getAbsolutePath();
				}
			};
			modelRunner.show();
			surfaceView.queueEvent(modelRunner);
		}
	}

	/**
	 * Same flow as ModelChooserListener, but it applies a VPD pose and remembers
	 * lastSelectedVPDPath.
	 */
	protected class PoseChooserListener implements FileChooser.OnFileSelectedListener {
		@Override
		public void onFileSelected(final File file) {
			final ProgressRunnable poseRunner = new ProgressRunnable(AbstractGLActivity.this, "OpenPose") {
				@Override
				protected void doRun() throws Exception {
					setVPD(file.getAbsolutePath());
					setting.lastSelectedVPDPath = file.getParentFile().getAbsolutePath();
				}
			};
			poseRunner.show();
			surfaceView.queueEvent(poseRunner);
		}
	}
}

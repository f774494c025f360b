/*
 * Runs the main screen, which renders a PMD model with OpenGL ES, lets the user load models and
 * poses, adjust faces, lighting and drawing from the options menu, and saves the rendered model
 * merged with a camera picture. onCreate restores saved settings, builds the surface view and its
 * renderer, lays out the buttons and registers the camera callbacks. If a model name was saved, a
 * ProgressRunnable replays the model, face rates and pose. Model and pose loads are wrapped in
 * ProgressRunnable and passed to surfaceView.queueEvent. setPMD, setVPD and restoreFace record the
 * current model, pose and morph rates in InstanceHolder, and onPause writes them back through
 * SettingManager. A shutter press goes to the camera view, the surface view gets the camera
 * bitmap, and StorePictureCallback composes and stores the result on the UI thread.
 */
package jp.dalnodor.mikumikuphoto.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import java.io.File;
import java.util.Map;
import java.util.Map.Entry;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.constants.MikuPhotoConstants;
import jp.dalnodor.mikumikuphoto.controller.CameraSettingChanger;
import jp.dalnodor.mikumikuphoto.controller.DrawSettingChanger;
import jp.dalnodor.mikumikuphoto.controller.FaceController;
import jp.dalnodor.mikumikuphoto.controller.FaceResetter;
import jp.dalnodor.mikumikuphoto.controller.LightSettingChanger;
import jp.dalnodor.mikumikuphoto.controller.ModelResetter;
import jp.dalnodor.mikumikuphoto.controller.PhotoListDialog;
import jp.dalnodor.mikumikuphoto.controller.PhotoViewer;
import jp.dalnodor.mikumikuphoto.controller.PoseResetter;
import jp.dalnodor.mikumikuphoto.controller.ScaleController;
import jp.dalnodor.mikumikuphoto.controller.SettingResetter;
import jp.dalnodor.mikumikuphoto.controller.TouchController;
import jp.dalnodor.mikumikuphoto.event.CameraEventListener;
import jp.dalnodor.mikumikuphoto.event.IStorePictureCallback;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.renderer.RenderingGate;
import jp.dalnodor.mikumikuphoto.resource.ResourceManager;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.setting.SettingManager;
import jp.dalnodor.mikumikuphoto.ui.GraphicSurfaceView;
import jp.dalnodor.mikumikuphoto.ui.camera.CameraView;
import jp.dalnodor.mikumikuphoto.util.AndroidImageUtil;
import jp.dalnodor.mikumikuphoto.util.ProgressRunnable;
import jp.dalnodor.mikumikuphoto.version.VersionDependenceController;
import jp.dalnodor.mikumikuphoto.widget.FileChooser;
import jp.dalnodor.mikumikuphoto.widget.FileChooser.OnFileSelectedListener;

import mmd.bo.BufferInfo;
import mmd.renderer.FaceChanger;
import mmd.struct.IModel;
import mmd.struct.pmd.PMD;
import mmd.struct.pmd.PMDFace;
import mmd.struct.vpd.VPD;
import mmd.util.StringUtil;

/**
 * Holds the views and controllers that onCreate builds once; the click, touch, menu and lifecycle
 * handlers below all use these same instances.
 */
public class GLActivity extends Activity {

    /**
     * Menu item ids added in onCreateOptionsMenu and compared in onOptionsItemSelected; the values
     * only need to be distinct from each other.
     */
    private static final int MENU_OPEN_MODEL = 0;

    private static final int MENU_OPEN_POSE = 1;

    private static final int MENU_DRAW_SETTING = 2;

    private static final int MENU_LIGHT_SETTING = 3;

    private static final int MENU_FACE_CONTROL = 5;

    private static final int MENU_RESET_MODEL = 6;

    private static final int MENU_RESET_POSE = 7;

    private static final int MENU_RESET_FACE = 8;

    private static final int MENU_INITIALIZE = 9;

    /**
     * Taken from surfaceView in initGraphicSurface, so it is null until then; the controllers
     * built later in onCreate and several dialogs receive this same instance.
     */
    private AbstractGLESRenderer renderer;

    private GraphicSurfaceView surfaceView;

    private TouchController touchController;

    /**
     * Restored in onCreate and saved in onPause; its width, height and fileFormat decide the size
     * and format of the stored composite picture.
     */
    private MikuPhotoSetting setting;

    private SettingManager settingManager;

    /**
     * Disabled together with photoListButton while a picture is being stored, and enabled again in
     * doOnStoredPicture.
     */
    private ImageButton shutterButton;

    private ImageButton scaleUpButton;

    private ImageButton scaleDownButton;

    private ImageButton photoListButton;

    private ImageButton cameraSettingButton;

    private PhotoViewer photoViewer;

    private CameraSettingChanger cameraSettingChanger;

    private ScaleController scaleController;

    private LightSettingChanger lightSettingChanger;

    private DrawSettingChanger drawSettingChanger;

    private ModelResetter modelResetter;

    private PoseResetter poseResetter;

    private FaceResetter faceResetter;

    private SettingResetter settingResetter;

    private FaceController faceController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title request must happen before any content is set, so it comes here, ahead of
        // setContentView in buildView.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        VersionDependenceController.settingOrientation(this);
        settingManager = new SettingManager(this);
        // The setting must exist before initGraphicSurface, which passes it to the view factory.
        setting = settingManager.restoreRenderSetting();
        iniResourceManager();

        // Null when no model name was saved; in that case nothing is restored.
        ProgressRunnable progressRunnable = createInitialRunnable();
        // The surface and renderer are created before initButtons and buildView, because buildView
        // adds surfaceView to the layout.
        initGraphicSurface(progressRunnable);
        initButtons();
        buildView();

        // These controllers are created after initGraphicSurface, because the touch and scale
        // controllers need the renderer that it sets.
        touchController = VersionDependenceController.createTouchController(this, renderer);
        scaleController = new ScaleController(renderer);
        lightSettingChanger = new LightSettingChanger();
        drawSettingChanger = new DrawSettingChanger();
        modelResetter = new ModelResetter();
        poseResetter = new PoseResetter();
        faceResetter = new FaceResetter();
        settingResetter = new SettingResetter();
        faceController = new FaceController();
        photoViewer = new PhotoViewer();
        cameraSettingChanger = new CameraSettingChanger();
        // Runs last, so that surfaceView already exists when the camera listener later calls
        // storeCompositePicture.
        installCameraEvent();
    }

    /**
     * 初期表示用処理作成メソッド.<br>
     *
     * アプリ復帰時などを想定.<br>
     *
     * @return 初期表示用処理
     */
    private ProgressRunnable createInitialRunnable() {
        final String modelName = settingManager.restoreModelName();
        // No saved model means a saved pose or face setting has nothing to apply to, so none of
        // them are read.
        if (StringUtil.isEmpty(modelName)) {
            return null;
        }
        final String poseName = settingManager.restorePoseName();
        // The pose name and face map are read now and captured by the runnable, so doRun replays
        // the values from the time the activity was created.
        final Map<Integer, Map<String, Integer>> faceSetting = settingManager.restoreFaceSetting();
        return new ProgressRunnable(this, "Restore Setting") {

            @Override
            protected void doRun() throws Exception {
                // Any exception thrown here propagates out of doRun to ProgressRunnable.
                restoreSettings(modelName, poseName, faceSetting);
            }
        };
    }

    /**
     * アセットへのアクセス機能を初期化.
     */
    private void iniResourceManager() {
        ResourceManager.initialize(this, getResources());
    }

    /**
     * 描画用サーフェイス機能を初期化.
     *
     * @param progressRunnable 初期表示用処理
     */
    private void initGraphicSurface(ProgressRunnable progressRunnable) {
        // Shows the progress first, so the user sees it while the model is being restored.
        if (progressRunnable != null) {
            progressRunnable.show();
        }
        // The runnable, which may be null, is handed to the factory along with the setting; the
        // renderer of the returned view becomes the renderer field.
        surfaceView = VersionDependenceController.createGraphicView(this, setting, progressRunnable);
        renderer = surfaceView.getRenderer();
    }

    /**
     * ボタン生成用メソッド.
     */
    private void initButtons() {
        shutterButton = new ImageButton(getApplicationContext());
        // Ids 1, 2 and 3 are given only to the buttons that buildView uses as RIGHT_OF or LEFT_OF
        // anchors; the other two buttons are never referenced and need no id.
        shutterButton.setId(1);
        shutterButton.setImageResource(R.drawable.camera);
        shutterButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onShutterButtonClick();
            };
        });

        scaleUpButton = new ImageButton(getApplicationContext());
        scaleUpButton.setBackgroundResource(R.drawable.toggle_expand);
        // Reacts through a touch listener rather than a click listener, so the handler is called
        // for every MotionEvent of the gesture, not once per tap.
        scaleUpButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onScaleUpButtonTouch(event);
            }
        });

        scaleDownButton = new ImageButton(getApplicationContext());
        scaleDownButton.setBackgroundResource(R.drawable.toggle_collapse);
        scaleDownButton.setId(2);
        scaleDownButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onScaleDownButtonTouch(event);
            }
        });

        photoListButton = new ImageButton(getApplicationContext());
        photoListButton.setImageResource(R.drawable.image);
        photoListButton.setId(3);
        photoListButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                onPhotoListButtonClick();
            }
        });

        cameraSettingButton = new ImageButton(getApplicationContext());
        cameraSettingButton.setImageResource(R.drawable.gear);
        cameraSettingButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                onCameraSettingButtonClick();
            }
        });
    }

    /**
     * 表示用のViewを作成します.
     */
    private void buildView() {
        RelativeLayout mainLayout = new RelativeLayout(this);

        // サーフェイスをレイアウトに追加
        int surfaceViewIndex = 0;
        RelativeLayout.LayoutParams surfaceLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        surfaceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        surfaceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        surfaceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        surfaceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        mainLayout.addView(surfaceView, surfaceViewIndex, surfaceLayoutParams);

        // シャッターボタンをレイアウトに追加
        RelativeLayout.LayoutParams btnShutterLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnShutterLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        btnShutterLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        mainLayout.addView(shutterButton, btnShutterLayoutParams);

        // フォトリストボタンをレイアウトに追加
        RelativeLayout.LayoutParams btnListPhotoParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnListPhotoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // Places the photo list button right of the shutter with a 20-pixel gap; this rule relies
        // on the shutter's id being 1.
        btnListPhotoParams.addRule(RelativeLayout.RIGHT_OF, shutterButton.getId());
        btnListPhotoParams.leftMargin = 20;
        mainLayout.addView(photoListButton, btnListPhotoParams);

        // カメラ設定ボタンをレイアウトに追加
        RelativeLayout.LayoutParams btnCameraSettingParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnCameraSettingParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // Chains the camera setting button after the photo list button, so the bottom-left row
        // reads shutter, photo list, camera setting.
        btnCameraSettingParams.addRule(RelativeLayout.RIGHT_OF, photoListButton.getId());
        btnCameraSettingParams.leftMargin = 20;
        mainLayout.addView(cameraSettingButton, btnCameraSettingParams);

        // 拡大・縮小ボタンをレイアウトに追加
        RelativeLayout.LayoutParams btnDownParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnDownParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        btnDownParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // The scale-down button is anchored to the bottom right corner, and scale-up is placed to
        // its left through id 2.
        mainLayout.addView(scaleDownButton, btnDownParams);
        RelativeLayout.LayoutParams btnUpParms = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnUpParms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        btnUpParms.addRule(RelativeLayout.LEFT_OF, scaleDownButton.getId());
        mainLayout.addView(scaleUpButton, btnUpParms);

        RelativeLayout.LayoutParams mainLayoutParams = new LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        setContentView(mainLayout, mainLayoutParams);
    }

    /**
     * カメラのイベントリスナーに合成画像の保存処理を登録します.
     */
    private void installCameraEvent() {
        // When InstanceHolder has no camera view, no listener or store callback is registered, and
        // the shutter and camera setting buttons do nothing.
        CameraView cameraView = InstanceHolder.getCamera();
        if (cameraView != null) {
            cameraView.setCameraEventListeners(new CameraEventListener() {

                @Override
                public void onPictureTaken(Bitmap bitmap, IStorePictureCallback callback) {
                    // コンポジット画像を取得して、イベント登録
                    surfaceView.storeCompositePicture(bitmap, callback);
                }
            });
            // Registering StorePictureCallback lets button state and saving follow each capture.
            cameraView.setStorePictureCallback(new StorePictureCallback());
        }
    }

    /**
     * シャッターボタンクリック時の処理を行います.
     */
    private void onShutterButtonClick() {
        CameraView cameraView = InstanceHolder.getCamera();
        if (cameraView != null) {
            // A disabled camera turns the press into a no-op, with no message to the user.
            if (!cameraView.isDisableCamera()) {
                cameraView.takePicture();
            }
        }
    }

    /**
     * 拡大ボタンのタッチ処理をおこないます.
     *
     * @param event イベント
     * @return 処理結果
     */
    private boolean onScaleUpButtonTouch(MotionEvent event) {
        // The event is not inspected, so every touch event on the button calls scaleUp once; its
        // return value decides whether the listener consumes the event.
        return scaleController.scaleUp();
    }

    /**
     * 縮小ボタンのタッチ処理をおこないます.
     *
     * @param event イベント
     * @return 処理結果
     */
    private boolean onScaleDownButtonTouch(MotionEvent event) {
        // Works like scale-up: each delivered touch event calls scaleDown, and its result is
        // returned as the touch listener's consumed flag.
        return scaleController.scaleDown();
    }

    /**
     * フォトリストボタンのClick処理.
     */
    private void onPhotoListButtonClick() {
        PhotoListDialog dialog = new PhotoListDialog(this);
        // The dialog is built first so hasImage can be asked; with no pictures, only a short toast
        // is shown.
        if (dialog.hasImage()) {
            dialog.show();
        } else {
            // 写真が無い場合は通知して終了
            Toast.makeText(this, R.string.message_picture_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * カメラ設定ボタン押下時の処理.
     */
    private void onCameraSettingButtonClick() {
        CameraView cameraView = InstanceHolder.getCamera();
        if (cameraView != null) {
            if (!cameraView.isDisableCamera()) {
                // Passes whether the surface can use GLES 2.0, so the camera settings dialog can
                // take the renderer's capabilities into account.
                cameraSettingChanger.showDialog(this, cameraView, surfaceView.canUseGLES20(), renderer);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The surface view is resumed after the Activity's own onResume.
        surfaceView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The surface view is paused first; then the renderer is asked to rebuild its buffer
        // objects and reload its textures later.
        surfaceView.onPause();
        // 非同期でメモリ開放させるフラグを設定
        renderer.requestReInitializeBufferObject();
        renderer.requestReloadTexture();
        // セッティング値保存
        settingManager.saveSetting(setting);
        // The pose name and morph map may be null, because setPMD clears them and nothing sets
        // them again until a pose or face setting is applied.
        settingManager.saveModelName(InstanceHolder.getModelName());
        settingManager.savePoseName(InstanceHolder.getPoseName());
        settingManager.saveFaceSetting(InstanceHolder.getMorphRateMap());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        surfaceView.onDestroy();
        // Always reports RESULT_CANCELED with an empty Intent to whatever started this activity.
        setResult(RESULT_CANCELED, new Intent());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no button consumed reach the activity and go to the version-specific touch
        // controller created in onCreate.
        return touchController.onTouchEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Items appear in the order they are added, not in id order, so face control is listed
        // third even though its id is 5.
        menu.add(Menu.NONE, MENU_OPEN_MODEL, Menu.NONE, R.string.menu_open_model);
        menu.add(Menu.NONE, MENU_OPEN_POSE, Menu.NONE, R.string.menu_open_pose);
        menu.add(Menu.NONE, MENU_FACE_CONTROL, Menu.NONE, R.string.menu_face_control);
        menu.add(Menu.NONE, MENU_DRAW_SETTING, Menu.NONE, R.string.menu_draw_setting);
        menu.add(Menu.NONE, MENU_LIGHT_SETTING, Menu.NONE, R.string.menu_light_setting);
        menu.add(Menu.NONE, MENU_RESET_MODEL, Menu.NONE, R.string.menu_model_reset);
        menu.add(Menu.NONE, MENU_RESET_POSE, Menu.NONE, R.string.menu_pose_reset);
        menu.add(Menu.NONE, MENU_RESET_FACE, Menu.NONE, R.string.menu_face_reset);
        menu.add(Menu.NONE, MENU_INITIALIZE, Menu.NONE, R.string.menu_reset_setting);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each branch calls RenderingGate.wait with the renderer before opening its dialog or
        // reset; an unknown id does nothing here.
        if (item.getItemId() == MENU_OPEN_MODEL) {
            RenderingGate.wait(renderer);
            openModel();
        } else if (MENU_OPEN_POSE == item.getItemId()) {
            RenderingGate.wait(renderer);
            openPose();
        } else if (MENU_DRAW_SETTING == item.getItemId()) {
            RenderingGate.wait(renderer);
            drawSettingChanger.showDialog(this, setting, surfaceView);
        } else if (MENU_LIGHT_SETTING == item.getItemId()) {
            RenderingGate.wait(renderer);
            lightSettingChanger.showDialog(this, setting, settingManager.getDefaultSetting(), renderer);
        } else if (MENU_FACE_CONTROL == item.getItemId()) {
            RenderingGate.wait(renderer);
            showFaceControlActivity();
        } else if (MENU_RESET_MODEL == item.getItemId()) {
            RenderingGate.wait(renderer);
            modelResetter.reset(this, renderer);
        } else if (MENU_RESET_POSE == item.getItemId()) {
            RenderingGate.wait(renderer);
            poseResetter.reset(this, surfaceView);
        } else if (MENU_RESET_FACE == item.getItemId()) {
            RenderingGate.wait(renderer);
            faceResetter.reset(this, renderer);
        } else if (MENU_INITIALIZE == item.getItemId()) {
            RenderingGate.wait(renderer);
            settingResetter.reset(this, settingManager, setting, renderer);
        }
        // The superclass result is returned in every case, whichever item was handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * 表情操作ダイアログを表示します.
     */
    private void showFaceControlActivity() {
        // The held model is cast to PMD and passed as is to the face controller along with the
        // renderer.
        PMD pmd = (PMD) InstanceHolder.getModel();
        faceController.showDialog(this, pmd, renderer);
    }

    /**
     * ファイルを選択して3Dモデルを開きます.
     */
    private void openModel() {
        // With an SD card, the user chooses from files; otherwise the choice is limited to the
        // models in the app's assets.
        if (ResourceManager.isAvailableSDCard()) {
            openModelBySDCard();
        } else {
            openModelByPreset();
        }
    }

    /**
     * SDカード上から3Dモデルを開きます.
     */
    private void openModelBySDCard() {
        FileChooser fileChooser = new FileChooser();
        // Opens the chooser at the SD card model directory, filters for the "pmd" extension, and
        // passes a name map built from the preset_model array.
        fileChooser.show(this, R.string.dialog_title_open_model, ResourceManager.getSDCardModelDir(), null,
                new OnModelFileSelectedListener(), ResourceManager.createConvertNameMap(R.array.preset_model), "pmd");
    }

    /**
     * プリセット上から3Dモデルを開きます.
     */
    private void openModelByPreset() {
        final Map<String, String> fileMap = ResourceManager.getAssetsModelNamePathMap("pmd");
        // The names and paths are taken from the same map, and the dialog's which index picks
        // paths[which] for the name shown at that position.
        String[] items = fileMap.keySet().toArray(new String[]{});
        final String[] paths = fileMap.values().toArray(new String[]{});

        new AlertDialog.Builder(this).setTitle(R.string.dialog_title_open_model)
                                     .setItems(items, new DialogInterface.OnClickListener() {

                                         @Override
                                         public void onClick(DialogInterface dialog, final int which) {
                                             ProgressRunnable progressRunnable = new ProgressRunnable(
                                                     GLActivity.this, "OpenPMD") {

                                                 @Override
                                                 protected void doRun() throws Exception {
                                                     // setPMD runs inside doRun, so a failed read reaches
                                                     // ProgressRunnable instead of the dialog listener.
                                                     setPMD(paths[which]);
                                                 }
                                             };
                                             // The progress is shown before queueing, so it is
                                             // visible while the model loads through
                                             // surfaceView.queueEvent.
                                             progressRunnable.show();
                                             surfaceView.queueEvent(progressRunnable);
                                         }
                                     })
                                     .show();
    }

    /**
     * ファイルを選択してVPD情報を取得します.
     */
    private void openPose() {
        IModel pmd = InstanceHolder.getModel();
        // A pose needs a loaded model, so with no model only a toast is shown and no chooser
        // opens.
        if (pmd == null) {
            // モデル未ロードの場合は通知して終了
            Toast.makeText(this, R.string.message_not_loaded_model, Toast.LENGTH_SHORT).show();
        } else {
            if (ResourceManager.isAvailableSDCard()) {
                openPoseBySDCard();
            } else {
                openPoseByPreset();
            }
        }
    }

    /**
     * SDカード上からポーズファイルを開きます.
     */
    private void openPoseBySDCard() {
        FileChooser fileChooser = new FileChooser();
        // Mirrors openModelBySDCard, using the pose directory, the preset_pose name map and the
        // "vpd" extension.
        fileChooser.show(this, R.string.dialog_title_open_pose, ResourceManager.getSDCardPoseDir(), null,
                new OnPoseFileSelectedListener(), ResourceManager.createConvertNameMap(R.array.preset_pose), "vpd");
    }

    /**
     * プリセット上からポーズファイルを開きます.
     */
    private void openPoseByPreset() {
        final Map<String, String> poseFileMap = ResourceManager.getAssetsPoseNamePathMap();
        String[] items = poseFileMap.keySet().toArray(new String[]{});
        // As with models, items[which] and paths[which] are paired by position in the same map.
        final String[] paths = poseFileMap.values().toArray(new String[]{});

        new AlertDialog.Builder(this).setTitle(R.string.dialog_title_open_pose)
                                     .setItems(items, new DialogInterface.OnClickListener() {

                                         @Override
                                         public void onClick(DialogInterface dialog, final int which) {
                                             ProgressRunnable progressRunnable = new ProgressRunnable(
                                                     GLActivity.this, "OpenPose") {

                                                 @Override
                                                 protected void doRun() throws Exception {
                                                     setVPD(paths[which]);
                                                 }
                                             };
                                             progressRunnable.show();
                                             surfaceView.queueEvent(progressRunnable);
                                         }
                                     })
                                     .show();
    }

    /**
     * 前回設定を復帰させます.
     *
     * @param modelName Pmdモデル名
     * @param poseName ポーズファイル名
     * @param faceSetting フェイスの設定値
     * @throws Exception 例外発生時
     */
    private void restoreSettings(String modelName, String poseName, Map<Integer, Map<String, Integer>> faceSetting)
            throws Exception {
        // The order matters: setPMD clears the pose name and morph map, so the face and pose must
        // be restored after it, or they would be wiped again.
        PMD pmd = setPMD(modelName);
        restoreFace(faceSetting, pmd);
        restorePose(poseName);
    }

    /**
     * PMDをセットします.
     *
     * @param filePath ファイルパス
     * @throws Exception PMDセット時に例外が発生した場合
     */
    private PMD setPMD(String filePath) throws Exception {
        // The model is read before anything changes, so if the read fails, the renderer and
        // InstanceHolder are left as they were.
        PMD pmd = (PMD) ResourceManager.readModel(filePath);
        renderer.setModel(pmd);
        // The pose name and face rates of the previous model are reset to null here, so onPause
        // never saves a pose or face setting that belonged to another model. If readModel throws,
        // the renderer and InstanceHolder keep the old model.
        InstanceHolder.setModel(pmd, filePath);
        // PMD変更時に値を引き継がないようにクリアする。
        InstanceHolder.setPoseName(null);
        InstanceHolder.setMorphRateMap(null);
        return pmd;
    }

    /**
     * VPDをセットします.
     *
     * @param filePath ファイルパス
     * @throws Exception VPDセット時に例外が発生した場合
     */
    private void setVPD(String filePath) throws Exception {
        // The pose name is recorded only after both the read and setPose succeed, so a failed load
        // keeps the previous name.
        VPD vpd = ResourceManager.readVPD(filePath);
        renderer.setPose(vpd);
        InstanceHolder.setPoseName(filePath);
    }

    /**
     * 顔設定を復帰させます.
     *
     * @param faceSetting フェイスの設定値
     * @param pmd PMD
     */
    private void restoreFace(Map<Integer, Map<String, Integer>> faceSetting, PMD pmd) {
        // A null or empty map returns before setMorphRateMap, so after setPMD the held map stays
        // null.
        if (faceSetting == null || faceSetting.isEmpty()) {
            return;
        }

        // The face morphs are written into the renderer's transformed vertex array, using the
        // model's original vertex positions as the base.
        BufferInfo bufferInfo = renderer.getBufferInfo();
        // The Integer keys of the outer map are not used here; every inner name-to-rate map is
        // applied in turn to the faces of the model.
        for (Entry<Integer, Map<String, Integer>> faceEntry : faceSetting.entrySet()) {
            Map<String, Integer> nameRateMap = faceEntry.getValue();
            for (PMDFace pmdFace : pmd.faceArray) {
                // A saved face name that the model lacks is ignored, and faces with no saved rate
                // are left untouched.
                if (nameRateMap.containsKey(pmdFace.name)) {
                    Integer rate = nameRateMap.get(pmdFace.name);
                    // Rates are stored as percentages; a saved 50 becomes a blend weight of 0.5F,
                    // and 100 becomes 1.0F.
                    FaceChanger.blendFace(pmdFace.vertices, bufferInfo.transformVertexArray, pmd.positionVectorArray,
                            rate / 100F);
                }
            }
        }
        // The original map is recorded, so onPause saves the face setting again unchanged.
        InstanceHolder.setMorphRateMap(faceSetting);
    }

    /**
     * ポーズを復帰させます.
     *
     * @param poseName ポーズ名
     * @throws Exception 例外発生時
     */
    private void restorePose(String poseName) throws Exception {
        // With a saved pose, setVPD applies it and records its name; otherwise the renderer only
        // updates skinning for the newly set model.
        if (StringUtil.isNotEmpty(poseName)) {
            setVPD(poseName);
        } else {
            renderer.updateSkinning();
        }
    }

    /**
     * 選択モデルファイルセットリスナ.
     */
    private class OnModelFileSelectedListener implements OnFileSelectedListener {
        @Override
        public void onFileSelected(final File file) {
            // Uses the same path as the preset dialog: the absolute path of the chosen file goes
            // to setPMD inside a queued ProgressRunnable.
            ProgressRunnable progressRunnable = new ProgressRunnable(GLActivity.this, "OpenPMD") {

                @Override
                protected void doRun() throws Exception {
                    setPMD(file.getAbsolutePath());
                }
            };
            progressRunnable.show();
            surfaceView.queueEvent(progressRunnable);
        }
    }

    /**
     * 選択ポーズファイルセットリスナ.
     */
    private class OnPoseFileSelectedListener implements OnFileSelectedListener {

        @Override
        public void onFileSelected(final File file) {
            // The chosen VPD file is loaded through setVPD in a queued ProgressRunnable, with a
            // progress shown first.
            ProgressRunnable progressRunnable = new ProgressRunnable(GLActivity.this, "OpenPose") {

                @Override
                protected void doRun() throws Exception {
                    setVPD(file.getAbsolutePath());
                }
            };
            progressRunnable.show();
            surfaceView.queueEvent(progressRunnable);
        }
    }

    /**
     * 画像保存時のコールバック.
     */
    private class StorePictureCallback implements IStorePictureCallback {

        @Override
        public void onPrepareStorePicture() {
            // Disabling both buttons blocks a second capture or opening the photo list until
            // doOnStoredPicture enables them again.
            shutterButton.setEnabled(false);
            photoListButton.setEnabled(false);
        }

        @Override
        public void onStoredPicture(final Bitmap cameraBitmap, final Bitmap rendererBitmap) {
            // Composition, saving and the button updates all run on the UI thread, whichever
            // thread delivers this callback.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    doOnStoredPicture(storePicture(cameraBitmap, rendererBitmap));
                }
            });
        }

        /**
         * カメラ画像の上にモデルを重ねて保存します.
         *
         * @return 保存先。失敗時はnull
         */
        private Uri storePicture(Bitmap cameraBitmap, Bitmap rendererBitmap) {
            try {
                // The output takes the size of setting, not of either input bitmap.
                Bitmap result = Bitmap.createBitmap(setting.width, setting.height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                // The camera bitmap is stretched to fill the whole output; for example, a 1280x960
                // picture with a 800x480 setting is squeezed to 800x480.
                canvas.drawBitmap(cameraBitmap, null, new Rect(0, 0, setting.width, setting.height), null);
                // The renderer bitmap is drawn unscaled at the top-left corner, after the camera
                // image, so the model covers it.
                canvas.drawBitmap(rendererBitmap, 0, 0, null);
                // The setting's fileFormat is converted by safeValuOf and passed to insertImage,
                // and the Uri it returns becomes the result.
                return AndroidImageUtil.insertImage(getContentResolver(), result,
                        MikuPhotoConstants.FileFormat.safeValuOf(setting.fileFormat), GLActivity.this);
            } catch (Throwable t) {
                Log.e("GLActivity", "Store picture", t);
                return null;
            }
        }

        private void doOnStoredPicture(Uri path) {
            // The buttons are enabled again whether saving worked or not; a null Uri shows the
            // failure toast, and a Uri opens the photo viewer.
            shutterButton.setEnabled(true);
            photoListButton.setEnabled(true);
            if (path == null) {
                Toast.makeText(GLActivity.this, R.string.message_fail_store_picture, Toast.LENGTH_SHORT).show();
            } else {
                photoViewer.showDialog(GLActivity.this, path);
            }
        }
    }
}

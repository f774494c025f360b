/*
 * Chooses between two implementations for camera views, GL buffer objects, touch controllers and
 * graphic views, and answers feature questions, all by the platform SDK level that initialize
 * stores once. Every method reads the shared static version, so initialize must run before any of
 * them; until then version stays 0 and every check takes its oldest-platform branch. The two
 * overlay methods split the same launch of CameraGLActivity by level, and their conditions can
 * neither both hold nor both fail for any version.
 */
package jp.dalnodor.mikumikuphoto.version;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.opengl.GLES20;
import android.os.Build;

import jp.dalnodor.mikumikuphoto.activity.CameraCompositeActivity;
import jp.dalnodor.mikumikuphoto.activity.CameraGLActivity;
import jp.dalnodor.mikumikuphoto.bo.GLES20BufferObject;
import jp.dalnodor.mikumikuphoto.bo.GLES20NewBufferObject;
import jp.dalnodor.mikumikuphoto.controller.ScalableTouchController;
import jp.dalnodor.mikumikuphoto.controller.TouchController;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.ui.GraphicSurfaceView;
import jp.dalnodor.mikumikuphoto.ui.NewGraphicSurfaceView;
import jp.dalnodor.mikumikuphoto.ui.camera.CameraView;
import jp.dalnodor.mikumikuphoto.ui.camera.RotatableCameraView;
import jp.dalnodor.mikumikuphoto.util.ProgressRunnable;

import mmd.bo.BufferInfo;
import mmd.struct.IModel;
import mmd.struct.pmd.PMD;

/**
 * バージョンの違いにより処理内容を変える場合に集約しておくクラス。
 *
 */
public class VersionDependenceController {

	/**
	 * SDK level taken from Build.VERSION.SDK_INT, static and read by every check below.
	 */
	private static int version;
	
	/**
	 * Private constructor, since only static members are used.
	 */
	private VersionDependenceController() {}
	
	public static void initialize() {
		version = Build.VERSION.SDK_INT;
	}
	
	public static void settingOrientation(Activity activity) {
		// Below Gingerbread the activity is locked to landscape; from Gingerbread on the requested
		// orientation is left untouched.
		if(version < android.os.Build.VERSION_CODES.GINGERBREAD) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	public static CameraView createCameraView(Activity activity) {
		if(version < android.os.Build.VERSION_CODES.GINGERBREAD) {
			return new CameraView(activity);
		} else {
			return new RotatableCameraView(activity);
		}
	}

	public static GLES20BufferObject createGLES20BufferObject(IModel model, BufferInfo info) {
		// PMD index data is read as unsigned shorts; any other IModel gets unsigned ints.
		int indexType = GLES20.GL_UNSIGNED_INT;
		if(model instanceof PMD) {
			indexType = GLES20.GL_UNSIGNED_SHORT;
		}
		
		// The buffer class is chosen by level alone, whatever the index type.
		if(version < android.os.Build.VERSION_CODES.GINGERBREAD) {
			return new GLES20BufferObject(model, info, indexType);
		} else {
			return new GLES20NewBufferObject(model, info, indexType);			
		}
	}

	public static TouchController createTouchController(Context context, AbstractGLESRenderer renderer) {
		// Levels from Froyo on get the scaling controller, others the plain one.
		if(isNotSupportedPinchInOut()) {
			return new TouchController(context, renderer);
		} else {
			return new ScalableTouchController(context, renderer);
		}
	}
	
	public static boolean isSupportedPinchInOut() {
		return android.os.Build.VERSION_CODES.FROYO <= version;
	}
	
	public static boolean isNotSupportedPinchInOut() {
		return !isSupportedPinchInOut();
	}
	
	public static GraphicSurfaceView createGraphicView(
			Context context, MikuPhotoSetting setting, ProgressRunnable updateProgressBar) {
		if(version < android.os.Build.VERSION_CODES.FROYO) {
			return new GraphicSurfaceView(context, setting, updateProgressBar);

		} else {
			return new NewGraphicSurfaceView(context, setting, updateProgressBar);
		}		
	}
	
	public static void overlayCameraActivityOnInitializeByCompositeActivity(CameraCompositeActivity activity) {
		// Strictly after Froyo the camera activity is overlaid during initialization; at Froyo or
		// earlier the attached-to-window hook below does it instead.
		if(android.os.Build.VERSION_CODES.FROYO < version) {
			doOverlayCameraActivity(activity);
		}		
	}
	
	public static void overlayCameraActivityOnAttachedToWindowByCompositeActivity(CameraCompositeActivity activity) {
		if(version <= android.os.Build.VERSION_CODES.FROYO) {
			doOverlayCameraActivity(activity);
		}
	}
	
	private static void doOverlayCameraActivity(CameraCompositeActivity context) {
		Intent intent = new Intent(context, CameraGLActivity.class);
		// Request code 0 tags the result returned to the composite activity.
		context.startActivityForResult(intent, 0);		
	}
	
	public static boolean isAllowMultiSumpling() {
		// Multisampling needs ICE_CREAM_SANDWICH_MR1 or later, while soft shadows below need only
		// Gingerbread.
		return android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 <= version;
	}

	public static boolean isAllowSoftShadow() {
		return android.os.Build.VERSION_CODES.GINGERBREAD <= version;
	}
}

/*
 * Saves a MikuPhotoSetting field by field into a private SharedPreferences file and rebuilds one
 * from it. Float arrays are stored as comma-joined text, and enums by name. The model and pose
 * names share that file under their own keys. The face map is written with Java serialization into
 * a separate private file. A MikuPhotoSetting built at construction supplies the fallback for
 * every absent key and the values used by resetRenderSetting. Screen size, ratio and the cached
 * matrices are never stored, so a restored setting needs setSize before its blur offsets exist.
 */
package jp.dalnodor.mikumikuphoto.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import jp.dalnodor.mikumikuphoto.constants.MikuPhotoConstants;

import mmd.util.IOUtil;

public class SettingManager {

    private static final String KEY_MODEL_NAME = "KEY_MODEL_NAME";
    private static final String KEY_POSE_NAME = "KEY_POSE_NAME";
    private static final String KEY_LIGHT_POSITION = "KEY_LIGHT_POSITION";
    private static final String KEY_LIGHT_DIFFUSE = "KEY_LIGHT_DIFFUSE";
    private static final String KEY_LIGHT_AMBIENT = "KEY_LIGHT_AMBIENT";
    private static final String KEY_LIGHT_SPECULAR = "KEY_LIGHT_SPECULAR";
    private static final String KEY_SHADOW = "KEY_SHADOW";
    private static final String KEY_SHADER = "KEY_SHADER";
    private static final String KEY_IS_DRAW_EDGE = "KEY_IS_DRAW_EDGE";
    private static final String KEY_EDGE_WIDTH = "KEY_EDGE_WIDTH";
    private static final String KEY_IS_DRAW_SHADOW = "KEY_IS_DRAW_SHADOW";
    /**
     * Preferences are looked up by the string value, not by the constant's name; changing the
     * value strands previously saved data under the old key.
     */
    private static final String KEY_IS_USE_GAUSSIAN_FILTER = "KEY_IS_USE_BLUR";
    private static final String KEY_GAUSSIAN_SAMPLING_COUNT = "KEY_GAUSSIAN_SAMPLING_COUNT";
    private static final String KEY_GAUSSIAN_DISPERSION = "KEY_GAUSSIAN_DISPERSION";
    private static final String KEY_FILE_FORMAT = "KEY_FILE_FORMAT";
    /**
     * The stored key keeps its own string value, so renaming only the constant is harmless.
     */
    private static final String KEY_SELECTED_SETTING_PAGE_KEY = "KEY_SELECTED_SETTING_PAGE_POSITION";
    private static final String KEY_LASTSELECTED_PMD_PATH = "KEY_LASTSELECTED_PMD_PATH";
    private static final String KEY_LASTSELECTED_VPD_PATH = "KEY_LASTSELECTED_VPD_PATH";
    private static final String KEY_SHADOW_TYPE = "KEY_SHADOW_TYPE";
    private static final String KEY_SOFT_SHADOW_BLUR_DESPERSION = "SOFT_SHADOW_BLUR_DESPERSION";
    private static final String KEY_SOFT_SHADOW_GAP = "SOFT_SHADOW_GAP";



    /**
     * Name of the SharedPreferences file shared by the render settings, the model name and the
     * pose name; changing it starts from empty preferences.
     */
    private static final String RENDER_SETTING_FILE_NAME = "rebder_setting";
    private static final String FACE_SETTING_FILE_NAME = "face_setting";

    private Activity activity;
    /**
     * Its field initializers are the defaults. getDefaultSetting hands out this same instance, so
     * a caller that mutates it changes later fallbacks and resets.
     */
    private MikuPhotoSetting defaultSetting;


    public SettingManager(Activity activity) {
        this.activity = activity;
        this.defaultSetting = new MikuPhotoSetting();
    }

    /**
     * All values are first read into locals and only then copied onto result. A read failure
     * therefore leaves result entirely at defaults, while a failure during copy leaves it partly
     * filled. Failures include an unknown enum name, a key stored with a different type, or an
     * array string with an unparsable or excess element. The exception is logged, and the result
     * is still returned.
     */
    public MikuPhotoSetting restoreRenderSetting() {
        SharedPreferences prefs = activity.getSharedPreferences(
                RENDER_SETTING_FILE_NAME, Activity.MODE_PRIVATE);

        MikuPhotoSetting result = new MikuPhotoSetting();

        // Guards against a null preferences object by returning the all-default setting.
        if(prefs == null){
            return result;
        }

        try{
            // valueOf throws IllegalArgumentException for a name no longer in the enum, which
            // lands in the catch below.
            MikuPhotoSetting.BasicShader shader = MikuPhotoSetting.BasicShader.valueOf(prefs.getString(KEY_SHADER, defaultSetting.basicShader.toString()));
            String lightPosition = prefs.getString(KEY_LIGHT_POSITION, array2String(defaultSetting.lightPosition));
            String lightDiffuse = prefs.getString(KEY_LIGHT_DIFFUSE, array2String(defaultSetting.lightDiffuse));
            String lightAmbient = prefs.getString(KEY_LIGHT_AMBIENT, array2String(defaultSetting.lightAmbient));
            String lightSpecular = prefs.getString(KEY_LIGHT_SPECULAR, array2String(defaultSetting.lightSpecular));
            String shadow = prefs.getString(KEY_SHADOW, array2String(defaultSetting.shadowColor));
            boolean isDrawEdge = prefs.getBoolean(KEY_IS_DRAW_EDGE, defaultSetting.isDrawEdge);
            float edgeWidth = prefs.getFloat(KEY_EDGE_WIDTH, defaultSetting.edgeWidthCoefficient);
            boolean isUseBlur = prefs.getBoolean(KEY_IS_USE_GAUSSIAN_FILTER, defaultSetting.isUseGaussianFilter);
            int gaussianFilterSamplingCount = prefs.getInt(KEY_GAUSSIAN_SAMPLING_COUNT, defaultSetting.gaussianFilterSamplingCount);
            float gaussianFilterDispersion = prefs.getFloat(KEY_GAUSSIAN_DISPERSION, defaultSetting.gaussianFilterDispersion);
            // Unlike the other keys, this default comes from the JPEG constant rather than
            // defaultSetting, whose fileFormat is null.
            String fileFormat = prefs.getString(KEY_FILE_FORMAT, MikuPhotoConstants.FileFormat.JPEG.toString());
            String lastSelectedPMDPath = prefs.getString(KEY_LASTSELECTED_PMD_PATH, null);
            String lastSelectedVPDPath = prefs.getString(KEY_LASTSELECTED_VPD_PATH, null);
            MikuPhotoSetting.ShadowType shadowType = MikuPhotoSetting.ShadowType.valueOf(prefs.getString(KEY_SHADOW_TYPE, defaultSetting.shadowType.toString()));
            float softShadowGap = prefs.getFloat(KEY_SOFT_SHADOW_GAP, defaultSetting.softShadowGap);
            int softShadowBlurDispersion = prefs.getInt(KEY_SOFT_SHADOW_BLUR_DESPERSION, defaultSetting.softShadowBlurDispersion);
            String selectedSettingPageKey = prefs.getString(KEY_SELECTED_SETTING_PAGE_KEY, defaultSetting.selectedSettingPageKey);

            result.basicShader = shader;
            copy(lightPosition, result.lightPosition);
            copy(lightDiffuse, result.lightDiffuse);
            copy(lightAmbient, result.lightAmbient);
            copy(lightSpecular, result.lightSpecular);
            copy(shadow, result.shadowColor);
            result.isDrawEdge = isDrawEdge;
            result.edgeWidthCoefficient = edgeWidth;
            result.isUseGaussianFilter = isUseBlur;
            // Each setter recomputes the weights, so after the second call they reflect both
            // restored values. Assigning the fields directly would keep the weights built by the
            // constructor path.
            result.setGaussianFilterDispersion(gaussianFilterDispersion);
            result.setGaussianFilterSamplingCount(gaussianFilterSamplingCount);
            result.fileFormat = fileFormat;
            result.lastSelectedPMDPath = lastSelectedPMDPath;
            result.lastSelectedVPDPath = lastSelectedVPDPath;
            result.shadowType = shadowType;
            result.softShadowGap = softShadowGap;
            result.softShadowBlurDispersion = softShadowBlurDispersion;
            result.selectedSettingPageKey =  selectedSettingPageKey;

        }catch (Exception e){
            Log.e("SettingManager","Restore render setting",e);
        }

        return result;

    }

    /**
     * commit writes synchronously, and its success flag is ignored. In SharedPreferences,
     * putString with a null value removes the key, so a null fileFormat or path makes restore fall
     * back to JPEG or null. A null basicShader or shadowType throws NullPointerException before
     * anything is written.
     */
    public void saveSetting(MikuPhotoSetting setting){
        SharedPreferences prefs = activity.getSharedPreferences(
                RENDER_SETTING_FILE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SHADER, setting.basicShader.toString());
        editor.putString(KEY_LIGHT_POSITION, array2String(setting.lightPosition));
        editor.putString(KEY_LIGHT_DIFFUSE, array2String(setting.lightDiffuse));
        editor.putString(KEY_LIGHT_AMBIENT, array2String(setting.lightAmbient));
        editor.putString(KEY_LIGHT_SPECULAR, array2String(setting.lightSpecular));
        editor.putString(KEY_SHADOW, array2String(setting.shadowColor));
        editor.putBoolean(KEY_IS_DRAW_EDGE, setting.isDrawEdge);
        editor.putFloat(KEY_EDGE_WIDTH, setting.edgeWidthCoefficient);
        editor.putBoolean(KEY_IS_USE_GAUSSIAN_FILTER, setting.isUseGaussianFilter);
        editor.putInt(KEY_GAUSSIAN_SAMPLING_COUNT, setting.gaussianFilterSamplingCount);
        editor.putFloat(KEY_GAUSSIAN_DISPERSION, setting.gaussianFilterDispersion);
        editor.putString(KEY_FILE_FORMAT, setting.fileFormat);
        editor.putString(KEY_LASTSELECTED_PMD_PATH, setting.lastSelectedPMDPath);
        editor.putString(KEY_LASTSELECTED_VPD_PATH, setting.lastSelectedVPDPath);
        editor.putString(KEY_SHADOW_TYPE,setting.shadowType.toString());
        editor.putFloat(KEY_SOFT_SHADOW_GAP,setting.softShadowGap);
        editor.putInt(KEY_SOFT_SHADOW_BLUR_DESPERSION,setting.softShadowBlurDispersion);
        editor.putString(KEY_SELECTED_SETTING_PAGE_KEY,setting.selectedSettingPageKey);
        editor.commit();
    }

    /**
     * Written alone with commit so it can change without rewriting the render settings.
     */
    public void saveModelName(String modelName){

        SharedPreferences prefs = activity.getSharedPreferences(
                RENDER_SETTING_FILE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_MODEL_NAME, modelName);
        editor.commit();

    }

    /**
     * Returns null if no model name was ever saved.
     */
    public String restoreModelName(){
        SharedPreferences prefs = activity.getSharedPreferences(
                RENDER_SETTING_FILE_NAME, Activity.MODE_PRIVATE);
        return prefs.getString(KEY_MODEL_NAME, null);

    }

    public void savePoseName(String poseName){

        SharedPreferences prefs = activity.getSharedPreferences(
                RENDER_SETTING_FILE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_POSE_NAME, poseName);
        editor.commit();

    }

    /**
     * Returns null if no pose name was ever saved.
     */
    public String restorePoseName(){
        SharedPreferences prefs = activity.getSharedPreferences(
                RENDER_SETTING_FILE_NAME, Activity.MODE_PRIVATE);
        return prefs.getString(KEY_POSE_NAME, null);

    }

    /**
     * Serializes the whole nested map, replacing any earlier file content because MODE_PRIVATE
     * does not append. The explicit close flushes the object data on success, and the finally
     * block closes both streams on every path. Write errors are only logged, so a failed save
     * leaves the caller unaware.
     */
    public void saveFaceSetting(Map<Integer,Map<String,Integer>> faceSetting){
        ObjectOutputStream out = null;
        FileOutputStream fos = null;
        try{

            fos = activity.openFileOutput(FACE_SETTING_FILE_NAME, Activity.MODE_PRIVATE);
            out = new ObjectOutputStream(fos);
            out.writeObject(faceSetting);
            out.close();

        }catch (Exception e){
            Log.e("SettingManager","Save face setting",e);
        }finally {
            IOUtil.closeQuietly(out);
            IOUtil.closeQuietly(fos);
        }
    }

    /**
     * The cast is unchecked, so a file holding other inner types deserializes without error and
     * fails later with ClassCastException where entries are used.
     */
    @SuppressWarnings("unchecked")
    public Map<Integer,Map<String,Integer>> restoreFaceSetting(){
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try{

            fis = activity.openFileInput(FACE_SETTING_FILE_NAME);
            in = new ObjectInputStream(fis);
            return (Map<Integer,Map<String,Integer>>) in.readObject();

        }catch (Exception e){
            Log.e("SettingManager","Restore face setting",e);
        }finally {
            IOUtil.closeQuietly(in);
            IOUtil.closeQuietly(fis);
        }
        return null;
    }

    /**
     * Arrays are overwritten in place, so anyone holding the same array references sees the
     * defaults. Only lights, shadow colour, shader, edge and blur settings are reset. Shadow type,
     * soft-shadow values, file format, paths, page key and size keep their current values. The
     * cached shadow matrix is not rebuilt here, so recalcPlanarProjectedShadowMatrix is needed
     * after resetting the light position.
     */
    public void resetRenderSetting(MikuPhotoSetting setting){
        System.arraycopy(this.defaultSetting.lightPosition,0,setting.lightPosition,0,this.defaultSetting.lightPosition.length);
        System.arraycopy(this.defaultSetting.lightDiffuse,0,setting.lightDiffuse,0,this.defaultSetting.lightDiffuse.length);
        System.arraycopy(this.defaultSetting.lightAmbient,0,setting.lightAmbient,0,this.defaultSetting.lightAmbient.length);
        System.arraycopy(this.defaultSetting.lightSpecular,0,setting.lightSpecular,0,this.defaultSetting.lightSpecular.length);
        System.arraycopy(this.defaultSetting.shadowColor,0,setting.shadowColor,0,this.defaultSetting.shadowColor.length);
        setting.basicShader = this.defaultSetting.basicShader;
        setting.isDrawEdge = this.defaultSetting.isDrawEdge;
        setting.edgeWidthCoefficient = this.defaultSetting.edgeWidthCoefficient;
        setting.isUseGaussianFilter = this.defaultSetting.isUseGaussianFilter;
        setting.setGaussianFilterDispersion(this.defaultSetting.gaussianFilterDispersion);
        setting.setGaussianFilterSamplingCount(this.defaultSetting.gaussianFilterSamplingCount);
    }

    /**
     * Produces text that copy can read back, e.g. {-50, -100, 50, 1} becomes
     * "-50.0,-100.0,50.0,1.0".
     */
    private String array2String(float[] array){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            sb.append(String.valueOf(array[i]));
            if(i < array.length - 1){
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Parses into the existing target array. A string with more elements than the target throws
     * ArrayIndexOutOfBoundsException, and one with fewer leaves the remaining target entries
     * unchanged.
     */
    private void copy(String source, float[] target){
        String[] array = source.split(",");
        for (int i = 0; i < array.length; i++) {
            target[i] = Float.valueOf(array[i]);
        }
    }

    public MikuPhotoSetting getDefaultSetting() {
        return defaultSetting;
    }

}

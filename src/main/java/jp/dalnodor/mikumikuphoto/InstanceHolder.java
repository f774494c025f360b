/*
 * Static holder for state shared across the app: the camera view, the image view, the current
 * model with its name, the pose name, and morph rates for that model. Morph rates sit in a
 * two-level map, grouped first by the morph's control type and then by morph name. Changing the
 * model discards the stored rates, and the map is created lazily, so readers never see a null map.
 */
package jp.dalnodor.mikumikuphoto;

import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import jp.dalnodor.mikumikuphoto.ui.camera.CameraView;

import mmd.struct.IModel;
import mmd.struct.IMorph;

/**
 * インスタンスの保持と生成を行う。
 */
public class InstanceHolder {
    /** カメラ */
    private static CameraView camera;
    /** ImageView */
    private static ImageView imageView;

    /** モデル */
    private static IModel model;
    /** ポーズ名 */
    private static String poseName;
    /** モデル名 */
    private static String modelName;
    /**
     * 表情名と強さの情報を保持。
     * 第一階層にControlTypeによる分割をしている。
     */
    private static Map<Integer, Map<String, Integer>> morphRateMap;

    /** カメラを返却 */
    public static CameraView getCamera() {
        return camera;
    }

    /** カメラをセット */
    public static void setCamera(CameraView camera) {
        InstanceHolder.camera = camera;
    }

    /** ImageViewを返却 */
    public static ImageView getImageView() {
        return imageView;
    }

    /** ImageViewをセット */
    public static void setImageView(ImageView imageView) {
        InstanceHolder.imageView = imageView;
    }

    /** モデルを返却 */
    public static IModel getModel() {
        return model;
    }

    /** モデルをセット */
    public static void setModel(IModel model, String modelName) {

        InstanceHolder.model = model;
        InstanceHolder.modelName = modelName;

        // Rates saved for the previous model's morphs must not apply to the new model, so the map
        // is dropped here and rebuilt empty on the next access.
        morphRateMap = null;
    }

    public static void setPoseName(String poseName) {
        InstanceHolder.poseName = poseName;
    }

    /** 表情マップを返却 */
    public static Map<Integer, Map<String, Integer>> getMorphRateMap() {
        // The map is created lazily and this same instance is returned, so changes made through
        // the returned map are kept.
        if (morphRateMap == null) {
            morphRateMap = new HashMap<>();
        }
        return morphRateMap;
    }

    /** 表情マップを保存 */
    public static void setMorphRateMap(Map<Integer, Map<String, Integer>> morphRateMap) {
        // Passing null is allowed, because the next get or put creates a fresh empty map.
        InstanceHolder.morphRateMap = morphRateMap;
    }

    public static void putMorphRate(IMorph morph, int rate) {
        if (morphRateMap == null) {
            morphRateMap = new HashMap<>();
        }
        // Each control-type group is created on the first rate stored for it. For example, a morph
        // with control type 1, name "a" and rate 50 gives {1: {"a": 50}}, and a later put for "a"
        // overwrites the 50.
        if (!morphRateMap.containsKey(morph.getControlType())) {
            morphRateMap.put(morph.getControlType(), new HashMap<String, Integer>());
        }
        morphRateMap.get(morph.getControlType()).put(morph.getName(), rate);
    }

    public static int getMorphRate(IMorph morph) {
        // A missing group, an empty group or an unknown name all read as rate 0.
        Map<String, Integer> morphMap = getMorphRateMap().get(morph.getControlType());

        if (morphMap == null || morphMap.isEmpty()) {
            return 0;
        }

        if (!morphMap.containsKey(morph.getName())) {
            return 0;
        }
        return morphMap.get(morph.getName());

    }

    /**
     * モデル名を返却
     */
    public static String getModelName() {
        return modelName;
    }

    /** ポーズ名を返却 */
    public static String getPoseName() {
        return poseName;
    }
}

/*
 * Holds every render parameter (light, clipping, camera look-at, edge, blur, shadow) as public
 * mutable fields, and derives cached arrays from them: a ground-plane shadow projection matrix,
 * Gaussian blur weights, and per-screen-size blur sample offsets. The matrix and weights are built
 * lazily on first get and kept until a recalc or setter replaces them. Writing lightPosition,
 * lookAtEye, gaussianFilterDispersion or gaussianFilterSamplingCount directly does not refresh
 * those caches, so callers use recalcPlanarProjectedShadowMatrix or the two setters. The offset
 * and distance arrays exist only after setSize has run.
 */
package jp.dalnodor.mikumikuphoto.setting;

import java.io.Serializable;

public class MikuPhotoSetting implements Serializable {

    /**  光源の座標 */
    public float[] lightPosition = {-50, -100, 50, 1};
    /**  光源の拡散光 */
    public float[] lightDiffuse = {0.8f, 0.8f, 0.8f, 0};
    /**  光源の環境光 */
    public float[] lightAmbient = {0.8f, 0.8f, 0.8f, 0};
    /**  光源の反射光 */
    public float[] lightSpecular = {0.9f, 0.9f, 0.9f, 0};
    /**  影色*/
    public float[] shadowColor = {0.1f, 0.1f, 0.1f, 1.0f};

    /** クリッピング距離(近) */
    public float nearClip = 1.0f;

    /** クリッピング距離(遠) */
    public float farClip = 1000f;


    /** 画面幅 */
    public int width;

    /** 画面高さ */
    public int height;

    /** 画面高さ、幅の比率 */
    public float ratio;

    /** エッジ線の太さ係数 */
    public float edgeWidthCoefficient = 0.01f;

    public boolean isDrawEdge = false;
    /**
     * Not read by isDrawShadow(), which derives its answer from shadowType alone.
     */
    @Deprecated
    public boolean isDrawShadow = false;

    public boolean isUseGaussianFilter = false;

    /**
     * Length of the weight array; assigning it directly leaves the cached weights at the old
     * length.
     */
    public int gaussianFilterSamplingCount = 1;
    public float gaussianFilterDispersion = 0;

    public float[] lookAtEye = {0,  10, 30};
    public float[] lookAtCenter = {0,  10, 0};
    public float[] lookAtUp = {0,  1, 0};

    public BasicShader basicShader = BasicShader.TOON;

    /**
     * Null means not yet computed; getPlanarProjectedShadowMatrix fills it on first use.
     */
    private float[] planarProjectedShadowMatrix = null;


    public String fileFormat;
    public String lastSelectedPMDPath;
    public String lastSelectedVPDPath;

    /** ガウスフィルタ用の水平オフセット情報 */
    private float[] gaussianFilterHorizontalOffset = new float[2];

    /** ガウスフィルタ用の垂直オフセット情報 */
    private float[] gaussianFilterVerticalOffset = new float[2];

    /** ガウスフィルタ用の水平オフセット情報 */
    private float[] gaussianFilterHorizontalDistances = null;

    /** ガウスフィルタ用の垂直オフセット情報 */
    private float[] gaussianFilterVerticalDistances = null;

    /** 重み配列 */
    private float[] gaussianFilterWeights = null;

    public ShadowType shadowType = ShadowType.HARD;

    public float softShadowGap = 0;

    public int softShadowBlurDispersion = 1;

    public String selectedSettingPageKey = "KEY_LIGHT_SETTING";

    public static enum BasicShader {
        BLINN_PHONG,
        TOON
    };

    public static enum ShadowType {
        NONE,
        HARD,SOFT
    };

    /**
     * ratio is height over width, e.g. 1080x1920 gives 1.777…; a width of 0 makes it Infinity, or
     * NaN when height is also 0. Blur offsets are rebuilt here because they are expressed in
     * texture units of this size.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.ratio = height / (float)width;

        this.setGaussianFilterParameter(width, height);
    }


    public float[] getPlanarProjectedShadowMatrix() {
        if(planarProjectedShadowMatrix == null){
            planarProjectedShadowMatrix = this.calcPlanarProjectedShadowMatrix();
        }
        return planarProjectedShadowMatrix;
    }

    public void recalcPlanarProjectedShadowMatrix() {
        planarProjectedShadowMatrix = this.calcPlanarProjectedShadowMatrix();
    }

    /**
     * Uses the unit direction from the light to the eye, not to the scene centre. With the
     * defaults, eye minus light is (50, 110, -20), length √15000 ≈ 122.47, giving about (0.408,
     * 0.898, -0.163). With the fixed normal (0,1,0), matrix[0], matrix[10] and matrix[15] equal y,
     * and matrix[5] is 0. If the light sits exactly at the eye, d is 0 and every entry becomes
     * NaN.
     */
    private float[] calcPlanarProjectedShadowMatrix() {

        float[] matrix = new float[16];

        // 影を落とす平面(地面)の法線
        float a1 = 0;
        float a2 = 1;
        float a3 = 0;

        float x = -(this.lightPosition[0] - this.lookAtEye[0]);
        float y = -(this.lightPosition[1] - this.lookAtEye[1]);
        float z = -(this.lightPosition[2] - this.lookAtEye[2]);

        float d = (float) Math.sqrt(x*x+y*y+z*z);
        x /= d;
        y /= d;
        z /= d;

        matrix[0] = a2 * y + a3 * z;
        matrix[1] = -a1 * y;
        matrix[2] =  -a1 * z;
        matrix[3] = 0;


        matrix[4] = -a2 * x;
        matrix[5] = a1 * x + a3 * z;
        matrix[6] =  -a2 * z;
        matrix[7] = 0;


        matrix[8] = -a3 * x;
        matrix[9] = -a3 * y;
        matrix[10] = a1 * x + a2 * y;
        matrix[11] = 0;

        // The last four entries hold the direction scaled by 0.001 rather than a plane distance.
        matrix[12] = x*0.001f;
        matrix[13] = y*0.001f;
        matrix[14] = z*0.001f;
        matrix[15] = a1 * x + a2 * y + a3 * z ;
        return matrix;
    }

    /**
     * Sample steps go in one direction only, at odd pixel distances 1 to 15, as eight (x, y)
     * pairs. The offset is 16 pixels, e.g. 16/1024 = 0.015625 for width 1024. A zero width or
     * height gives infinite entries.
     */
    private void setGaussianFilterParameter(int width, int height) {

        this.gaussianFilterHorizontalOffset[0] = 16f/ width;
        this.gaussianFilterHorizontalOffset[1] = 0;

        this.gaussianFilterHorizontalDistances = new float[] {
                -1/(float)width,  0f,
                -3/(float)width,  0f,
                -5/(float)width,  0f,
                -7/(float)width,  0f,
                -9/(float)width,  0f,
                -11/(float)width, 0f,
                -13/(float)width, 0f,
                -15/(float)width, 0f
        };

        this.gaussianFilterVerticalOffset[0] = 0;
        this.gaussianFilterVerticalOffset[1] = 16f/height;

        this.gaussianFilterVerticalDistances = new float[] {
                0,  -1/(float)height,
                0,  -3/(float)height,
                0,  -5/(float)height,
                0,  -7/(float)height,
                0,  -9/(float)height,
                0,  -11/(float)height,
                0,  -13/(float)height,
                0,  -15/(float)height

        };
    }


    public float[] getGaussianFilterHorizontalOffset() {
        return gaussianFilterHorizontalOffset;
    }

    public float[] getGaussianFilterVerticalOffset() {
        return gaussianFilterVerticalOffset;
    }

    public float[] getGaussianFilterHorizontalDistances() {
        return this.gaussianFilterHorizontalDistances;
    }

    public float[] getGaussianFilterVerticalDistances() {
        return this.gaussianFilterVerticalDistances;
    }


    /**
     * Built on first call; afterwards only the two setters replace it.
     */
    public float[] getGaussianFilterWeights() {
        if(gaussianFilterWeights == null){
            gaussianFilterWeights = calcGaussianFilterWeights();
        }
        return gaussianFilterWeights;
    }

    /**
     * σ² = (dispersion + 1)², and each weight is exp(-x²/2σ²) at the odd positions x = 1, 3, 5…
     * Every weight is counted twice in the total because it is applied on both sides, so both
     * sides together sum to 1. Example: dispersion 0 and count 1 give exp(-0.5) ≈ 0.6065, total ≈
     * 1.213, weight 0.5. A count of 0 yields an empty array, and a negative count throws
     * NegativeArraySizeException.
     */
    private float[] calcGaussianFilterWeights() {
        float dispersion = this.gaussianFilterDispersion + 1;
        dispersion = dispersion*dispersion;

        float[] weights = new float[gaussianFilterSamplingCount];
        float total = 0;
        for (int i = 0; i < this.gaussianFilterSamplingCount; i++) {
            float x =  (2*i+1);
            weights[i] = (float) Math.exp(-0.5 *(x*x) / dispersion);
            total += 2.0 * weights[i];
        }
        //正規化
        for (int i = 0; i < this.gaussianFilterSamplingCount; i++) {
            weights[i] = weights[i] / total;
        }

        return weights;
    }

    public void setGaussianFilterDispersion(float gaussianFilterDispersion) {
        this.gaussianFilterDispersion = gaussianFilterDispersion;
        this.gaussianFilterWeights = calcGaussianFilterWeights();
    }

    public int getGaussianFilterSamplingCount() {
        return gaussianFilterSamplingCount;
    }

    /**
     * Rebuilds the weights immediately, so the next getGaussianFilterWeights matches the new
     * count.
     */
    public void setGaussianFilterSamplingCount(int gaussianFilterSamplingCount) {
        this.gaussianFilterSamplingCount = gaussianFilterSamplingCount;
        this.gaussianFilterWeights = calcGaussianFilterWeights();
    }

    public boolean isDrawSoftShadow() {
        return this.shadowType == ShadowType.SOFT;
    }

    public boolean isDrawHardShadow() {
        return this.shadowType == ShadowType.HARD;
    }

    /**
     * True for SOFT or HARD, false for NONE.
     */
    public boolean isDrawShadow() {
        return isDrawSoftShadow() || isDrawHardShadow();
    }

}

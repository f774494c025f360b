/*
 * Holds the parameters used to render a scene: light position and colors, background and shadow
 * colors, viewport size, clip planes, camera vectors, edge and Gaussian filter options, and the
 * basic shader choice. Two values are derived and cached: the planar shadow projection matrix,
 * built from lightPosition and lookAtEye, and the normalized Gaussian weights, built from the
 * sampling count and dispersion. Only recalcPlanarProjectedShadowMatrix and the two Gaussian
 * setters refresh these caches, so writing the public fields directly leaves the cached arrays
 * stale. The Gaussian distance arrays stay null until setSize is called.
 */
package jp.dalnodor.mikumikuphoto.setting;

import java.io.Serializable;

public class PhotoRenderSetting implements Serializable {

    public enum BasicShader {
        BLINN_PHONG,
        TOON
    }

    // 光源位置
    public float[] lightPosition = { -50f, -100f, 50f, 1f };

    // 背景色
    public float[] pmdBackground = { 0.4f, 0.4f, 0.4f, 1.0f };

    // Light Diffuse
    public float[] lightDiffuse= { 0.8f, 0.8f, 0.8f, 0f };

    // Light Ambient
    public float[] lightAmbient = { 0.8f, 0.8f, 0.8f, 0f };

    // Light Specular
    public float[] lightSpecular = { 0.9f, 0.9f, 0.9f, 0f };

    // Shadow Color
    public float[] shadowColor = { 0.5f, 0.5f, 0.5f, 1.0f };

    public int width;

    public int height;

    /**
     * Height over width, set only by setSize.
     */
    public float ratio;

    public float nearClip = 1f;

    public float farClip = 1000f;


    // エッジ描画時の線の太さ
    public float edgeWidth = 0.02f;

    // エッジの描画有無
    public boolean isDrawEdge = false;

    // 影の描画有無
    public boolean isDrawShadow = false;

    // ガウシアンフィルタ利用有無
    public boolean isUseGaussianFilter = false;

    // ガウシアンフィルタのサンプリング回数
    public int gaussianFilterSamplingCount = 1;

    // ガウシアンフィルタ分散値
    public float gaussianFilterDispersion = 0f;


    // 視点設定

    // 視点位置
    public float[] lookAtEye = { 0, 10f, 30f };

    // 目標位置
    public float[] lookAtCenter = { 0, 10f, 0 };

    // 上方向
    public float[] lookAtUp = { 0, 1f, 0 };

    // Basic Shader。Toonか、Blinn-Phong反射モデルか。
    public BasicShader basicShader = BasicShader.TOON;

    // 平面シャドウ投影行列
    private float[] planarProjectedShadowMatrix;


    // ガウシアンフィルタ用
    // ガウシアンフィルタオフセット2種
    private float[] gaussianFilterHorizontalOffset = new float[2];
    private float[] gaussianFilterVerticalOffset = new float[2];

    // ガウシアンフィルタ距離2種
    private float[] gaussianFilterHorizontalDistances = null;
    private float[] gaussianFilterVerticalDistances = null;

    // ガウシアンフィルタ重み
    private float[] gaussianFilterWeights = null;


    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // For example, 1920 / 1080 gives about 1.778; because the division is in float, a width of
        // 0 gives Infinity (or NaN if height is also 0) instead of an exception.
        this.ratio = (float)height / width;
        // The filter offsets and distances are fractions of the width and height, so they are
        // recomputed for each new size.
        setGaussianFilterParameter(width, height);
    }

    /*
     **************************************
     * 平面シャドウ投影行列計算
     **************************************
     */
    public float[] getPlanarProjectedShadowMatrix() {
        // Built on first use; later calls return the same array until
        // recalcPlanarProjectedShadowMatrix replaces it.
        if (planarProjectedShadowMatrix == null) {
            planarProjectedShadowMatrix = calcPlanarProjectedShadowMatrix();
        }
        return planarProjectedShadowMatrix;
    }

    public void recalcPlanarProjectedShadowMatrix() {
        planarProjectedShadowMatrix = calcPlanarProjectedShadowMatrix();
    }

    private float[] calcPlanarProjectedShadowMatrix() {
        float[] mat = new float[16];

        // Negated light-minus-eye direction; with the defaults, light (-50,-100,50) and eye
        // (0,10,30) give (50,110,-20), length about 122.5, normalized to about
        // (0.408,0.898,-0.163).
        float lx = -(lightPosition[0] - lookAtEye[0]);
        float ly = -(lightPosition[1] - lookAtEye[1]);
        float lz = -(lightPosition[2] - lookAtEye[2]);

        // If the light sits exactly at the eye, the length is 0 and every component becomes NaN.
        float length = (float)Math.sqrt(lx*lx + ly*ly + lz*lz);
        lx /= length;
        ly /= length;
        lz /= length;

        // 地面の平面方程式 (ax + by + cz + d = 0) の係数
        float a = 0f;
        float b = 1.0f;
        float c = 0f;
        float d = -0.001f;

        // With a = c = 0 most terms vanish: the nonzero entries are mat[0] = mat[10] = mat[15] =
        // ly, mat[4] = -lx, mat[6] = -lz, and mat[12..14] = 0.001 times lx, ly and lz.
        mat[0]  =  b * ly + c * lz;  mat[1]  = -a * ly;           mat[2]  = -a * lz;           mat[3]  = 0f;
        mat[4]  = -b * lx;           mat[5]  =  a * lx + c * lz;  mat[6]  = -b * lz;           mat[7]  = 0f;
        mat[8]  = -c * lx;           mat[9]  = -c * ly;           mat[10] =  a * lx + b * ly;  mat[11] = 0f;
        mat[12] = -d * lx;           mat[13] = -d * ly;           mat[14] = -d * lz;           mat[15] = a * lx + b * ly + c * lz;

        return mat;
    }




    /*
     **************************************
     * ガウシアンフィルタ関連計算
     **************************************
     */

    private void setGaussianFilterParameter(int width, int height) {
        // The offset spans 16 pixels along x, and the distances are 8 (x, y) pairs at -1, -3 … -15
        // pixels as fractions of the width; for example, width 800 gives offset 0.02 and a first
        // distance of -0.00125.
        gaussianFilterHorizontalOffset[0] = 16f/width; gaussianFilterHorizontalOffset[1] = 0f;
        gaussianFilterHorizontalDistances = new float[] {
                -1/(float)width, 0f, -3/(float)width, 0f, -5/(float)width, 0f, -7/(float)width,  0f,
                -9/(float)width, 0f, -11/(float)width, 0f, -13/(float)width, 0f, -15/(float)width,  0f
        };

        // Same pattern along y, with the pixel steps in the second slot of each pair.
        gaussianFilterVerticalOffset[0] = 0f; gaussianFilterVerticalOffset[1] = 16f/height;
        gaussianFilterVerticalDistances = new float[] {
                0f, -1/(float)height, 0f, -3/(float)height, 0f, -5/(float)height, 0f,  -7/(float)height,
                0f, -9/(float)height, 0f, -11/(float)height, 0f, -13/(float)height, 0f,  -15/(float)height
        };
    }

    /**
     * Returns the internal array itself, so a caller's writes change this setting.
     */
    public float[] getGaussianFilterHorizontalOffset() {
        return gaussianFilterHorizontalOffset;
    }

    public float[] getGaussianFilterVerticalOffset() {
        return gaussianFilterVerticalOffset;
    }

    public float[] getGaussianFilterHorizontalDistances() {
        return gaussianFilterHorizontalDistances;
    }

    public float[] getGaussianFilterVerticalDistances() {
        return gaussianFilterVerticalDistances;
    }

    public float[] getGaussianFilterWeights() {
        // Built lazily on first request; the setters below replace it eagerly.
        if (gaussianFilterWeights == null) {
            gaussianFilterWeights = calcGaussianFilterWeights();
        }
        return gaussianFilterWeights;
    }

    private float[] calcGaussianFilterWeights() {
        // The variance term is (1 + dispersion) squared; a dispersion of 0 gives 1.
        float dispersion = 1.0f + gaussianFilterDispersion;
        dispersion *= dispersion;

        // A count of 0 gives an empty array; a negative count throws NegativeArraySizeException
        // here.
        float[] weights = new float[gaussianFilterSamplingCount];
        float total = 0f;
        for (int i = 0; i < gaussianFilterSamplingCount; i++) {
            // Sample i sits at odd offset 2i+1, and each weight is added twice to the total, so
            // the normalized weights sum to 0.5. For example, count 2 and dispersion 0 give
            // exp(-0.5) ≈ 0.607 and exp(-4.5) ≈ 0.011, total ≈ 1.235, and weights ≈ 0.491 and
            // 0.009.
            float offset = 1.0f + 2 * i;
            weights[i] = (float)Math.exp(-0.5 * (offset * offset) / dispersion);
            total += 2.0 * weights[i];
        }

        // 合計が1.0になるようにノーマライズ
        for (int i = 0; i < gaussianFilterSamplingCount; i++) {
            weights[i] /= total;
        }

        return weights;

    }

    public void setGaussianFilterDispersion(float gaussianFilterDispersion) {
        this.gaussianFilterDispersion = gaussianFilterDispersion;
        // Recomputed at once, so the next getGaussianFilterWeights reflects the new dispersion.
        this.gaussianFilterWeights = calcGaussianFilterWeights();
    }


    public int getGaussianFilterSamplingCount() {
        return gaussianFilterSamplingCount;
    }

    public void setGaussianFilterSamplingCount(int gaussianFilterSamplingCount) {
        this.gaussianFilterSamplingCount = gaussianFilterSamplingCount;
        // Recomputed at once, so the weights array length always matches the new count.
        this.gaussianFilterWeights = calcGaussianFilterWeights();
    }

}

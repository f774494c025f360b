/*
 * Holds mutable rendering parameters that the renderer reads directly on each call: light,
 * background, clipping planes, camera, edge width and toon texture folder. setSize derives the
 * aspect ratio. The shadow matrix is computed lazily and cached, so changes to lightPosition or
 * lookAtEye take effect only after recalcPlanarProjectedShadowMatrix.
 */
package mmd.renderer;

import java.io.Serializable;

public class RenderSetting implements Serializable {
    public float[] lightPosition = {-50.0f, -100.0f, 50.0f, 1.0f};
    public float[] pmdBackground = {1.0f, 1.0f, 1.0f, 1.0f};
    public float[] lightDiffuse = {0.8f, 0.8f, 0.8f, 0.0f};
    public float[] lightAmbient = {0.8f, 0.8f, 0.8f, 0.0f};
    public float[] lightSpecular = {0.9f, 0.9f, 0.9f, 0.0f};
    public float[] shadowColor = {0.5f, 0.5f, 0.5f, 1.0f};
    public float nearClip = 1.0f;
    public float farClip = 1000.0f;
    public float edgeWidth = 0.02f;
    public boolean isDrawEdge = false;
    public boolean isDrawShadow = false;
    public float[] lookAtEye = {0, 10, 30};
    public float[] lookAtCenter = {0, 10, 0};
    public float[] lookAtUp = {0, 1, 0};
    public BasicShader basicShader = BasicShader.BLINN_PHONG;
    /** 共通トゥーンテクスチャ(toon0.bmp, toon01.bmp..)のフォルダ。作業ディレクトリからの相対パス */
    public String toonTextureDir = "src/main/assets/preset/data";

    private float[] planarProjectedShadowMatrix;
    public float ratio;
    public int width;
    public int height;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // This is height over width, so 800x600 gives 0.75. A width of 0 gives Infinity, or NaN
        // when the height is also 0.
        ratio = (float) height / width;
    }

    public float[] getPlanarProjectedShadowMatrix() {
        if (planarProjectedShadowMatrix == null) {
            planarProjectedShadowMatrix = calcPlanarProjectedShadowMatrix();
        }
        return planarProjectedShadowMatrix;
    }

    public void recalcPlanarProjectedShadowMatrix() {
        planarProjectedShadowMatrix = calcPlanarProjectedShadowMatrix();
    }

    private float[] calcPlanarProjectedShadowMatrix() {
        float[] mat = new float[4 * 4];
        // Normalised direction from the light to the eye. With the defaults it is (50, 110, -20)
        // divided by about 122.47, giving roughly (0.408, 0.898, -0.163).
        float x = -(lightPosition[0] - lookAtEye[0]);
        float y = -(lightPosition[1] - lookAtEye[1]);
        float z = -(lightPosition[2] - lookAtEye[2]);
        float s = (float)Math.sqrt((x * x) + (y * y) + (z * z));
        float ex = x / s;
        float ey = y / s;
        float ez = z / s;
        // The plane (a, b, c, d) = (0, 1, 0, -0.001) is y = 0.001.
        float a = 0.0f;
        float b = 1.0f;
        float c = 0.0f;
        float d = -0.001f;
        // The matrix is column-major for glMultMatrixf, and mat[15] equals the plane normal dotted
        // with e. For this plane that is ey, about 0.898 with the defaults.
        mat[0] = b * ey + c * ez;
        mat[1] = -a * ey;
        mat[2] = -a * ez;
        mat[3] = 0.0f;
        mat[4] = -b * ex;
        mat[5] = a * ex + c * ez;
        mat[6] = -b * ez;
        mat[7] = 0.0f;
        mat[8] = -c * ex;
        mat[9] = -c * ey;
        mat[10] = a * ex + b * ey;
        mat[11] = 0.0f;
        mat[12] = -d * ex;
        mat[13] = -d * ey;
        mat[14] = -d * ez;
        mat[15] = a * ex + b * ey + c * ez;
        return mat;
    }

    public enum BasicShader {
        BLINN_PHONG, TOON
    }
}

/*
 * Holds the 4x4 matrices (16 floats each) and a 3x3 normal matrix used for one render, with the
 * texture matrix built once in the constructor.
 */
package jp.dalnodor.mikumikuphoto.renderer;

import android.opengl.Matrix;

/**
 * 3Dを構成する行列を保持するクラスです。
 */
public class MatrixHolder {
    /**
     * 投影行列
     */
    public float[] projection = new float[16];
    /**
     * カメラ行列
     */
    public float[] view = new float[16];
    /**
     * モデル行列
     */
    public float[] model = new float[16];
    /**
     * カメラ行列×モデル行列
     */
    public float[] modelView = new float[16];
    /**
     * カメラ行列×モデル行列×投影行列
     */
    public float[] modelViewProjection = new float[16];
    /**
     * 法線ベクトル
     */
    public float[] normal = new float[9];
    /**
     * テクスチャマッピング用の変換行列
     * OpenGLはテクスチャが中心を原点として張り付くため、それを左下が原点になるように変更します
     */
    public float[] textureMatrix = new float[16];

    public MatrixHolder() {

        Matrix.setIdentityM(textureMatrix, 0);
        // translateM and then scaleM post-multiply, so a coordinate is first halved and then
        // shifted by 0.5: -1 maps to 0 and 1 maps to 1, and z becomes 0.
        Matrix.translateM(textureMatrix, 0, 0.5f, 0.5f, 0.0f);
        Matrix.scaleM(textureMatrix, 0, 0.5f, 0.5f, 0.0f);
    }
}

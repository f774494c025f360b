/*
 * Steps a zoom factor on repeated calls and sends it to renderer.onScale every time. The factor
 * moves by controllValue per call and goes back to 1 when the direction flips. Example: three
 * scaleUp calls send 1.001, 1.002 and 1.003, and a following scaleDown sends 0.999.
 */
package jp.dalnodor.mikumikuphoto.controller;

import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;

/**
 * スケールコントローラ
 * 
 */
public class ScaleController
{
    /**
     * 進行方向
     */
    private boolean beforeScaleUp = false;
    /**
     * 係数
     */
    private float factor = 1f;
    /**
     * 制御値
     */
    private float controllValue = 0.001f;

    /**
     * レンダラ
     */
    private AbstractGLESRenderer renderer;

    public ScaleController(AbstractGLESRenderer renderer) {
        this.renderer = renderer;
    }

    public boolean scaleUp() {
        // The first call has beforeScaleUp false and factor already 1, so a first scaleUp resets
        // nothing and sends 1.001.
        if (!beforeScaleUp) {
            // 進行方向が変わったら係数をやり直し
            factor = 1;
        }
        beforeScaleUp = true;
        factor += controllValue;
        renderer.onScale(factor);
        return true;
    }

    public boolean scaleDown() {
        // A first scaleDown finds beforeScaleUp still false, so it continues from 1 and sends
        // 0.999.
        if (beforeScaleUp) {
            // 進行方向が変わったら係数をやり直し
            factor = 1;
        }
        beforeScaleUp = false;
        factor -= controllValue;
        renderer.onScale(factor);
        return true;
    }

}

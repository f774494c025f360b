/*
 * Blocks the calling thread, polling every 50 ms, until the renderer reports STOP; interrupts are
 * ignored, so it returns only once STOP is seen.
 */
package jp.dalnodor.mikumikuphoto.renderer;

/**
 * 切り替え時に画面を一時停止する
 */
public class RenderingGate {

    /**
     * 画面更新が終わるまでスレッドを止めます
     * @param renderer ロックするレンダラ
     */
    public static void wait(AbstractGLESRenderer renderer) {

        while (AbstractGLESRenderer.RenderState.STOP != renderer.getRenderState()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }
}

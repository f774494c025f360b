/*
 * Runs as a background thread that switches the renderer to STOP once a grace period passes with
 * no start request, and back to START when one arrives. requestRenderingStart sets START, moves
 * endTime to now plus waitTimeMillis and interrupts the thread. run checks every sleepTimeMillis
 * and, once endTime has passed, requests STOP and waits for the next interrupt. halt sets the flag
 * and interrupts so the loop can exit.
 */
package jp.dalnodor.mikumikuphoto.renderer;

/**
 * 画面更新を司るコントローラクラスです。
 * 画面更新を一定時間止めたり、再開したりする役割をもちます。
 */
public class GLESRenderStateController extends Thread {

    protected long sleepTimeMillis;

    /**
     * Starts at 0, so the first pass of run stops rendering until the first start request.
     */
    protected volatile long endTime;

    protected long waitTimeMillis;

    protected volatile boolean halt;

    protected boolean isRunning;

    private AbstractGLESRenderer renderer;

    /**
     * デフォルトコンストラクタ
     * コントローラのチェック間隔は10mills
     * 画面更新停止時に表示停止の猶予となる待ち時間は1000mills
     * @param renderer コントロールするレンダラー
     */
    public GLESRenderStateController(AbstractGLESRenderer renderer) {
        this(renderer, 10, 1000);
    }

    /**
     * コンストラクタ
     * @param renderer コントロールするレンダラー
     * @param sleepTimeMillis コントローラのチェック間隔
     * @param waitTimeMillis 画面更新停止時に表示停止の猶予となる待ち時間
     */
    public GLESRenderStateController(AbstractGLESRenderer renderer,
                                    long sleepTimeMillis,
                                    long waitTimeMillis) {
        this.renderer = renderer;
        this.halt = false;
        this.sleepTimeMillis = sleepTimeMillis;
        this.waitTimeMillis = waitTimeMillis;
    }

    @Override
    public synchronized void run() {
        isRunning = true;

        while (!halt) {
            try {
                long nowTime = System.currentTimeMillis();
                if (endTime < nowTime) {
                    requestRenderingStop();
                    // wait() releases the monitor so requestRenderingStart can enter; its
                    // interrupt ends the wait by throwing, the catch swallows it, and the loop
                    // re-checks halt and endTime.
                    wait();
                }
                wait(sleepTimeMillis);
            } catch (Exception e) {
                // wait Error
            }
        }

        isRunning = false;
    }

    /**
     * 終了フラグを立て、スレッドを終了します。
     */
    public void halt() {
        halt = true;
        interrupt();
    }

    /**
     * 画面更新の開始を依頼します。
     * run と同じロックの下で動くので、期限切れの判定と停止の間に割り込まない。
     */
    public synchronized void requestRenderingStart() {
        renderer.setRenderState(AbstractGLESRenderer.RenderState.START);
        // With the defaults, a start at time T keeps rendering until the first 10 ms check after
        // T+1000.
        endTime = System.currentTimeMillis() + waitTimeMillis;
        interrupt();
    }

    /**
     * 画面更新の停止を依頼します。
     */
    public void requestRenderingStop() {
        renderer.setRenderState(AbstractGLESRenderer.RenderState.STOP);
    }

    /**
     * スレッドが動いているかどうかを判定します。
     * @return true:動いているfalse:動いていない
     */
    public boolean isRunning() {
        return isRunning;
    }

}

/*
 * Public camera values for view angle, zoom distance and orthographic projection. All start at
 * zero except distanceProjectionZ, which starts at 1.
 */
package mmd.renderer;

public class AffineParameter {
    /** カメラの向く方向 */
    public float angleX = 0;

    /** カメラの向く方向 */
    public float angleY = 0;

    /** カメラのズーム */
    public float distanceX = 0;

    /** カメラのズーム */
    public float distanceY = 0;

    /** カメラの正射影設定 */
    public float distanceProjectionX = 0.0f;

    public float distanceProjectionY = 0.0f;

    /** カメラの正射影設定 */
    public float distanceProjectionZ = 1.0f;
}

/*
 * Receives a rotation angle and the centre point it turns around.
 */
package works.tonny.mobile.common.widget;

interface OnRotateListener {
    void onRotate(float centerX, float centerY, float angle);
}

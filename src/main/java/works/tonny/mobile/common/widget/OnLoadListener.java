/*
 * Callback run when a pull gesture is released far enough to refresh.
 */
package works.tonny.mobile.common.widget;

public interface OnLoadListener {
    void load();
}

/*
 * Click listener type that only redeclares View.OnClickListener's single onClick method.
 */
package works.tonny.mobile.common.listener;

import android.view.View;

/**
 * <p/>
 * 事件处理器
 */
public interface OnClickHandler extends View.OnClickListener {
    void onClick(View view);
}

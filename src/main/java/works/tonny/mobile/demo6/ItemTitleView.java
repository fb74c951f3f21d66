/*
 * A frame layout used as a section title bar that styles itself only once it is attached to a
 * window. At that point it sets the subtitle background and adds a small split icon as an extra
 * child, centred vertically with side margins.
 */
package works.tonny.mobile.demo6;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import works.tonny.mobile.common.utils.DipUtils;

public class ItemTitleView extends FrameLayout {
    public ItemTitleView(@NonNull Context context) {
        super(context);
    }

    public ItemTitleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemTitleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ItemTitleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setBackground(getResources().getDrawable(R.drawable.bg_index_subtitle));
        ImageView iv = new ImageView(getContext());
        iv. setImageResource(R.drawable.ic_split);
        // The icon is 5 dp wide and 20 dp tall, converted to pixels. FrameLayout creates
        // FrameLayout.LayoutParams for the child, which makes the cast on the next line valid.
        addView(iv, DipUtils.dip2px(5), DipUtils.dip2px(20));
        LayoutParams params = (LayoutParams) iv.getLayoutParams();
        // Editing the params after addView still takes effect, because addView has already
        // requested a layout pass and that pass reads these fields.
        params.gravity = Gravity.CENTER_VERTICAL;
        params.leftMargin = DipUtils.dip2px(5);
        params.rightMargin = DipUtils.dip2px(5);

    }
}

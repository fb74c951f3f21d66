/*
 * Title bar view that finds its title and image children once inflation ends and offers setters
 * for them. Before onFinishInflate, or when a child with that id is absent, the setters do
 * nothing.
 */
package works.tonny.mobile.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import works.tonny.mobile.common.R;

/**
 * Custom action-bar title (the root of fragment_title): a title text with an optional image before it.
 */
public class ToolbarCustomView extends LinearLayout {
    private TextView titleView;
    private ImageView imageView;

    public ToolbarCustomView(Context context) {
        super(context);
    }

    public ToolbarCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are looked up here rather than in the constructors because the inflater
        // adds them only after the view is constructed.
        titleView = findViewById(R.id.title);
        imageView = findViewById(R.id.image);
    }

    public void setTitle(String title) {
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Shows the drawable before the title; 0 hides the image.
     */
    public void setImage(int resId) {
        if (imageView == null) return;
        imageView.setImageResource(resId);
        imageView.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
    }
}

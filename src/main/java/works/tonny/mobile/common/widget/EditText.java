/*
 * An AppCompat edit text that uses its initial text as a grey placeholder. When attached, it takes
 * the current text as tip, saves the normal text color, and greys the text. Its internal focus
 * listener clears the placeholder on focus and restores the color. When focus is lost with empty
 * text, it puts the tip back in grey. setOnFocusChangeListener only stores the caller's listener,
 * which runs after this handling. While the placeholder shows, getText returns the tip.
 */
package works.tonny.mobile.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;

public class EditText extends AppCompatEditText {
    public static final int TIP_COLOR = Color.parseColor("#666666");
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * True while the tip placeholder is showing; it starts true because the text is greyed on
     * attach.
     */
    private boolean empty = true;
    String tip;
    private StringBuilder builder = new StringBuilder();
    private View.OnFocusChangeListener customOnFocusChangeListener;
    private int color;

    View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The text is cleared only when the placeholder is showing, so real input survives
            // refocusing.
            if (hasFocus && empty) {
                // 改为正常颜色
                setText("");
                setTextColor(color);
                empty = false;
            } else if (!hasFocus && getText().length() == 0) {
                // 改为灰色
                setText(tip);
                setTextColor(TIP_COLOR);
                empty = true;
            }
            if (customOnFocusChangeListener != null) {
                customOnFocusChangeListener.onFocusChange(v, hasFocus);
            }
        }
    };

    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        tip = getText().toString();
        ((ViewGroup) getParent()).setFocusable(true);
        ((ViewGroup) getParent()).setFocusableInTouchMode(true);
        color = getCurrentTextColor();
        setTextColor(TIP_COLOR);
        // This calls super so the internal listener is installed and not captured by the override
        // below.
        super.setOnFocusChangeListener(listener);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        this.customOnFocusChangeListener = onFocusChangeListener;
    }
}

/*
 * Wraps an AlertDialog.Builder around one decimal-number EditText. newInstance builds the builder
 * with the starting text, setOnSetListener stores the callback, and show creates and shows a new
 * dialog from that builder each time it is called. Confirming passes the trimmed text to whatever
 * listener is set at that moment, so the listener can be attached at any point before the button
 * is pressed.
 */
package works.tonny.mobile.demo6.common;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

/**
 * A dialog with one number field; 确定 hands the entered text to the OnSetListener.
 */
public class EditDialog {

    private final AlertDialog.Builder builder;
    private final EditText editText;
    private OnSetListener onSetListener;

    private EditDialog(Context context, String value) {
        editText = new EditText(context);
        // The decimal flag lets the field take a decimal point as well as digits.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setHint("请输入金额");
        editText.setText(value);
        // Puts the cursor after the preset text, so typing adds to it instead of starting in front
        // of it.
        editText.setSelection(editText.getText().length());
        builder = new AlertDialog.Builder(context)
                .setTitle("请输入")
                .setView(editText)
                .setPositiveButton("确定", (dialog, which) -> {
                    // With no listener set, 确定 only closes the dialog and the entered text is
                    // dropped.
                    if (onSetListener != null)
                        onSetListener.onChange(editText.getText().toString().trim());
                })
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
    }

    public static EditDialog newInstance(Context context, String value) {
        return new EditDialog(context, value);
    }

    public void setOnSetListener(OnSetListener onSetListener) {
        this.onSetListener = onSetListener;
    }

    public void show() {
        builder.create().show();
    }

    /**
     * Receives the text entered when the dialog is confirmed.
     */
    public interface OnSetListener {
        void onChange(String number);
    }
}

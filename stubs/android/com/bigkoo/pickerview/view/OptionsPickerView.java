// Stand-in for Android-PickerView (com.bigkoo.pickerview), written from this app's calls.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.Collections;
import java.util.List;

/**
 * A dialog with up to three linked wheels (NumberPickers): the second shows options2.get(o1), the
 * third options3.get(o1).get(o2). "确定" calls the listener with the three indices.
 */
public class OptionsPickerView {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private final String title;
    private final int dividerColor, textColor, textSizeSp;
    private List<?> items1 = Collections.emptyList();
    private List<?> items2, items3;
    private int s1, s2, s3;
    private NumberPicker[] wheels;
    private LinearLayout content;
    private AlertDialog dialog;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, String title,
                             int dividerColor, int textColor, int textSizeSp) {
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.dividerColor = dividerColor;
        this.textColor = textColor;
        this.textSizeSp = textSizeSp;
    }

    /** One level only. */
    public void setPicker(List<?> options1) {
        setPicker(options1, null, null);
    }

    /** Linked levels: options2.get(i) belongs to options1.get(i), options3.get(i).get(j) to options2.get(i).get(j). */
    public void setPicker(List<?> options1, List<? extends List<?>> options2, List<? extends List<? extends List<?>>> options3) {
        items1 = options1 == null ? Collections.emptyList() : options1;
        items2 = options2;
        items3 = options3;
        refresh();
    }

    /** Selects these indices (clamped to the lists), on the wheels too when they exist. */
    public void setSelectOptions(int option1, int option2, int option3) {
        s1 = option1;
        s2 = option2;
        s3 = option3;
        refresh();
    }

    public void createDialog() {
        if (dialog != null) return;
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        wheels = new NumberPicker[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                View line = new View(context);
                line.setBackgroundColor(dividerColor);
                content.addView(line, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            NumberPicker wheel = new NumberPicker(context);
            wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // Text color and size reach the wheels only from API 29, where NumberPicker gains
            // those setters; on older versions this stub drops them, unlike the library, whose
            // wheels use them on any version.
            if (Build.VERSION.SDK_INT >= 29) {
                wheel.setTextColor(textColor);
                wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                        context.getResources().getDisplayMetrics()));
            }
            final int level = i;
            wheel.setOnValueChangedListener((picker, oldVal, newVal) -> {
                if (level == 0) { s1 = newVal; s2 = 0; s3 = 0; }
                else if (level == 1) { s2 = newVal; s3 = 0; }
                else s3 = newVal;
                refresh();
            });
            wheels[i] = wheel;
            content.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Unlike the library's picker, built from its own WheelView wheels, this is a plain
        // AlertDialog with 确定 and 取消 buttons.
        AlertDialog.Builder b = new AlertDialog.Builder(context).setView(content)
                .setPositiveButton("确定", (d, which) -> returnData())
                .setNegativeButton("取消", null);
        if (title != null) b.setTitle(title);
        dialog = b.create();
        refresh();
    }

    public void show() {
        createDialog();
        refresh();
        dialog.show();
    }

    /** Confirms: calls the listener with the selected indices and closes the dialog. */
    public void returnData() {
        refresh();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        if (listener != null) listener.onOptionsSelect(s1, s2, s3, content);
    }

    private void refresh() {
        s1 = clamp(s1, items1);
        List<?> l2 = at(items2, s1);
        s2 = clamp(s2, l2);
        List<?> l3 = at(at(items3, s1), s2);
        s3 = clamp(s3, l3);
        if (wheels == null) return;
        fill(wheels[0], items1, s1, true);
        fill(wheels[1], l2, s2, items2 != null);
        fill(wheels[2], l3, s3, items3 != null);
    }

    private static void fill(NumberPicker wheel, List<?> list, int selected, boolean used) {
        wheel.setVisibility(used ? View.VISIBLE : View.GONE);
        int n = list == null ? 0 : list.size();
        String[] labels = new String[Math.max(n, 1)];
        labels[0] = "";
        for (int i = 0; i < n; i++) {
            Object o = list.get(i);
            labels[i] = o instanceof IPickerViewData ? ((IPickerViewData) o).getPickerViewText() : String.valueOf(o);
        }
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(labels.length - 1);
        wheel.setDisplayedValues(labels);
        wheel.setWrapSelectorWheel(false);
        wheel.setValue(selected);
        wheel.setEnabled(n > 0);
    }

    private static List<?> at(List<?> list, int i) {
        return list != null && i >= 0 && i < list.size() && list.get(i) instanceof List ? (List<?>) list.get(i) : null;
    }

    private static int clamp(int i, List<?> list) {
        return list == null || list.isEmpty() || i < 0 ? 0 : Math.min(i, list.size() - 1);
    }
}

// Stand-in for Android-PickerView (com.bigkoo.pickerview), written from this app's calls.
package com.bigkoo.pickerview.listener;

import android.view.View;

/** Receives the chosen index of each level when the picker is confirmed. */
public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}

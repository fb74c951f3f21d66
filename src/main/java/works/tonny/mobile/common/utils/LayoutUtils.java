/*
 * Estimates how far a container has scrolled vertically, whether it is the custom ScrollView, the
 * platform ScrollView or a list view. Also builds an untitled-styled dialog.
 */
package works.tonny.mobile.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import works.tonny.mobile.common.R;
import works.tonny.mobile.common.widget.ScrollView;
import works.tonny.mobile.common.widget.SimpleDialog;

public class LayoutUtils {
	public static int getScrollY(View container) {
		if (container instanceof ScrollView) {
			return ((ScrollView) container).getPositionY();
		} else if (container instanceof android.widget.ScrollView) {
			return  ((android.widget.ScrollView) container).getScrollY();
		} else if (container instanceof AbsListView) {
			AbsListView listView = (AbsListView) container;
			View c = listView.getChildAt(0); //this is the first visible row
			// A list with no rows laid out reports no scroll.
			if(c == null){
			    return 0;
			}
			int firstVisiblePosition = listView.getFirstVisiblePosition();
			int top = c.getTop();
			// This assumes all rows share the first row's height. For example, position 3, height
			// 100 and top -20 give 20 + 300 = 320.
			return  -top + firstVisiblePosition * c.getHeight();
		}
		// Any other view type reports 0.
		return 0;
	}
	
	public static AlertDialog alert(Context ctx, String title) {
		SimpleDialog dialog=new SimpleDialog(ctx, R.style.dialog);
		dialog.setTitle(title);
		return dialog;
	}
}

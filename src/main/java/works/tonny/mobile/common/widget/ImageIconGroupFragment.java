/*
 * Builds an icon grid in code. init stores the entries and layout options in fields, and
 * onCreateView reads them to stack horizontal rows inside a vertical layout, with one weighted
 * cell per entry. Each cell is an icon above a centred title, and the entry's click listener is
 * set on the whole cell. init must run before the view is created to take effect.
 */
package works.tonny.mobile.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of icons with a title under each; a click on an entry runs its listener. init() sets the
 * entries, the number of columns, the row height in pixels and the lines between columns and rows.
 */
public class ImageIconGroupFragment extends Fragment {
    private static final int DIVIDER_COLOR = Color.parseColor("#E0E0E0");
    private List<Entity> entities = new ArrayList<>();
    /**
     * These are the values used when init is never called; the entry list then stays empty and no
     * rows are built.
     */
    private int columns = 3;
    private int itemHeight;
    private boolean columnDivider;
    private boolean rowDivider;

    public void init(List<Entity> entities, int columns, int itemHeight, boolean columnDivider, boolean rowDivider) {
        this.entities = entities == null ? new ArrayList<>() : entities;
        // There is at least one column, so the cell-count arithmetic below never divides by zero.
        this.columns = Math.max(1, columns);
        this.itemHeight = itemHeight;
        this.columnDivider = columnDivider;
        this.rowDivider = rowDivider;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        // A height of zero or less lets each row wrap its cells.
        int rowHeight = itemHeight > 0 ? itemHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
        LinearLayout row = null;
        // Empty cells fill up the last row so that its icons line up with the rows above.
        int cells = (entities.size() + columns - 1) / columns * columns;
        // The count rounds up to whole rows: 7 entries in 3 columns give (7 + 2) / 3 * 3 = 9
        // cells, two of them blank.
        for (int i = 0; i < cells; i++) {
            if (i % columns == 0) {
                // A row divider goes before every row except the first, so lines fall only between
                // rows. It is one pixel high and is not scaled by density.
                if (rowDivider && i > 0) grid.addView(divider(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                row = new LinearLayout(context);
                grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
            } else if (columnDivider) {
                // Column dividers go only between cells, never before the first cell of a row.
                row.addView(divider(context), new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            View cell = i < entities.size() ? cell(context, entities.get(i)) : new View(context);
            // Zero width with weight 1 shares out the row equally among the cells once the fixed
            // one-pixel dividers are placed. Blank cells take the same share as the others.
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        return grid;
    }

    private View cell(Context context, Entity entity) {
        // Density turns dp sizes into pixels: on a 2.0 screen the 40 dp icon is 80 px and the 8 dp
        // padding is 16 px.
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, (int) (8 * density), 0, (int) (8 * density));
        ImageView icon = new ImageView(context);
        icon.setImageResource(entity.icon);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int size = (int) (40 * density);
        cell.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView title = new TextView(context);
        title.setText(entity.title);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        title.setPadding(0, (int) (6 * density), 0, 0);
        cell.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cell.setOnClickListener(entity.onClick);
        return cell;
    }

    private View divider(Context context) {
        View view = new View(context);
        view.setBackgroundColor(DIVIDER_COLOR);
        return view;
    }

    /**
     * One icon: its drawable, its title and what a click on it does.
     */
    public static class Entity {
        /**
         * A drawable resource id, as passed to setImageResource.
         */
        final int icon;
        final String title;
        final View.OnClickListener onClick;

        public Entity(int icon, String title, View.OnClickListener onClick) {
            this.icon = icon;
            this.title = title;
            this.onClick = onClick;
        }
    }
}

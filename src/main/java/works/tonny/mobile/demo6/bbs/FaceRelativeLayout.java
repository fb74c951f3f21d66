/*
 * Adds an emoji panel to a reply bar. After inflation it uses the child ll_facechoose as the
 * panel, or inflates layout_face_panel and places it below the last child. initEditText must run
 * afterwards: it loads the emoji table, builds one seven-column grid per table page into
 * vp_contains, and wires the face button and the edit text. Tapping a face inserts its code at the
 * cursor, displayed as the image. Panel and keyboard alternate: opening the panel hides the
 * keyboard, and tapping the edit text hides the panel.
 */
package works.tonny.mobile.demo6.bbs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import works.tonny.mobile.demo6.R;

/**
 * Reply bar container with the emoji panel: a ViewPager of face grids (ll_facechoose/vp_contains,
 * appended below the last child unless the layout holds them). btn_face, found anywhere in the same
 * window, opens and closes the panel; a tapped face is inserted into the edit text as its code,
 * shown as the image.
 */
public class FaceRelativeLayout extends RelativeLayout {
    /**
     * Null until onFinishInflate has run; hideFaceView checks for that.
     */
    private View faceView;
    /**
     * Set only by initEditText; the grid click handlers insert into it.
     */
    private EditText editText;

    public FaceRelativeLayout(Context context) {
        super(context);
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        faceView = findViewById(R.id.ll_facechoose);
        if (faceView == null) {
            // The last child is taken before the panel is added, so the panel is never placed
            // below itself.
            View last = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
            // Inflating with this as parent but without attaching gives RelativeLayout
            // LayoutParams from the panel's root, which the cast on the next line relies on.
            faceView = LayoutInflater.from(getContext()).inflate(R.layout.layout_face_panel, this, false);
            LayoutParams params = (LayoutParams) faceView.getLayoutParams();
            // If the last child has no id, no rule is added and the panel sits at the layout's top
            // left.
            if (last != null && last.getId() != NO_ID) params.addRule(BELOW, last.getId());
            addView(faceView, params);
        }
    }

    /**
     * Fills the panel from the emoji table and hooks the face button and the edit text.
     */
    public void initEditText(EditText editText) {
        this.editText = editText;
        FaceConversionUtil util = FaceConversionUtil.getInstance();
        // getFileText loads the table only once, so calling initEditText again does not read it
        // twice.
        util.getFileText(getContext());
        List<View> pages = new ArrayList<>();
        for (List<FaceConversionUtil.Face> faces : util.getPages()) {
            pages.add(createPage(faces));
        }
        ((ViewPager) faceView.findViewById(R.id.vp_contains)).setAdapter(new ViewPagerAdapter(pages));
        // Tapping the edit text only hides the panel; it does not touch the keyboard.
        editText.setOnClickListener(v -> hideFaceView());
        // The button is looked up from the window's root view, so it may sit outside this layout.
        // When it is absent, the panel has no opener here.
        View button = getRootView().findViewById(R.id.btn_face);
        if (button != null) button.setOnClickListener(v -> {
            // The button toggles: a first press while the panel is showing only hides it.
            if (hideFaceView()) return;
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is dismissed before the panel appears, so the two are not on screen
            // together.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            faceView.setVisibility(VISIBLE);
        });
    }

    /**
     * Hides the panel; true when it was showing.
     */
    public boolean hideFaceView() {
        // Returns false both before inflation and when the panel is already hidden.
        if (faceView == null || faceView.getVisibility() != VISIBLE) return false;
        faceView.setVisibility(GONE);
        return true;
    }

    private View createPage(List<FaceConversionUtil.Face> faces) {
        // Each cell is 36 dp: at density 3 that is 108 px, giving spacing and padding of 27 px.
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        GridView grid = new GridView(getContext());
        // Seven columns turn a full page of FaceConversionUtil.PAGE_SIZE (21) faces into three
        // rows.
        grid.setNumColumns(7);
        grid.setVerticalSpacing(size / 4);
        grid.setPadding(size / 4, size / 4, size / 4, size / 4);
        // Resource id 0 is never inflated, because getView below builds the cells itself.
        grid.setAdapter(new ArrayAdapter<FaceConversionUtil.Face>(getContext(), 0, faces) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused as it is and only gets new size and image.
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                view.setImageResource(getItem(position).id);
                return view;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // getSelectionStart gives -1 when there is no cursor, so the face then goes at the
            // start of the text.
            int start = Math.max(editText.getSelectionStart(), 0);
            // The inserted SpannableString keeps the code as text and shows its image.
            editText.getText().insert(start, FaceConversionUtil.getInstance().getExpressionString(getContext(), faces.get(position).code));
        });
        return grid;
    }
}

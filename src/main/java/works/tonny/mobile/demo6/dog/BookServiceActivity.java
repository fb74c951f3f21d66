/*
 * Lists the member's dogs from url_dog_mine with a checkbox each and keeps the ticked ones in an
 * insertion-ordered map keyed by blood number. A tap toggles the dog in that map and rebinds its
 * row; bind derives every checkbox from the map, so the state survives row recycling. next
 * requires at least one ticked dog, then packs the intent's id, name and info with a copy of the
 * map and starts BookServiceConfirm2Activity.
 */
package works.tonny.mobile.demo6.dog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import works.tonny.mobile.ListActivity2;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

/**
 * Books a service: shows the service type (extras id, name, info, balance of the chosen menu
 * entry) and the member's dogs to tick; "下一步" hands the type and the ticked dogs (extra "data",
 * a map of dog maps keyed by blood number) on to BookServiceConfirm2Activity.
 */
public class BookServiceActivity extends ListActivity2<Map<String, Object>> implements Authed {

    /**
     * LinkedHashMap keeps the dogs in the order they were ticked; two rows with the same blood
     * number would share one entry.
     */
    private final Map<String, Map<String, Object>> selected = new LinkedHashMap<>();

    @Override
    protected void create() {
        super.create();
        getActionBarWrapper().setTitle(getIntent().getStringExtra("name")).setDisplayHomeAsUpEnabled(true);
        // Literal "/n" sequences in info become real newlines, and a missing info or balance shows
        // as empty text rather than "null" before the fee line.
        activityHelper.setText(R.id.info, StringUtils.defaultString(getIntent().getStringExtra("info")).replaceAll("/n", "\n")
                + "\n费用：" + StringUtils.defaultString(getIntent().getStringExtra("balance")) + "元/只，请选择犬只")
                .setOnClickHandler(R.id.button_next, v -> next());
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_book_service_dogs;
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_dog_mine);
    }

    @Override
    protected Map<String, Object> parseItem(Map<String, Object> map) {
        return map;
    }

    @Override
    protected void bind(RecyclerViewHolder holder, int position, Map<String, Object> item) {
        MineDogActivity.bindDog(holder, item);
        // Rows are recycled, so the checkbox state is set from selected on every bind instead of
        // being kept in the view.
        holder.setVisible(R.id.checkbox, View.VISIBLE);
        ((CheckBox) holder.getView(R.id.checkbox)).setChecked(selected.containsKey(item.get("blood")));
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_mine_dog;
    }

    /** A tap ticks or unticks the dog. */
    @Override
    protected BaseRecyclerAdapter.OnItemClickListener getItemClickListener() {
        return (view, position) -> {
            Map<String, Object> dog = mAdapter.getItem(position);
            String blood = (String) dog.get("blood");
            // remove returns null when the dog was not ticked, so one lookup both unticks a ticked
            // dog and ticks an unticked one.
            if (selected.remove(blood) == null) selected.put(blood, dog);
            // Only this row is rebound, which refreshes its checkbox from selected without
            // redrawing the whole list.
            mAdapter.notifyItemChanged(position);
        };
    }

    @Override
    protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
        return null;
    }

    private void next() {
        if (selected.isEmpty()) {
            Toast.makeText(this, "请选择犬只", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("id", getIntent().getStringExtra("id"));
        param.put("name", getIntent().getStringExtra("name"));
        param.put("info", StringUtils.defaultString(getIntent().getStringExtra("info")));
        // A new LinkedHashMap keeps the tick order in what is handed on and is detached from later
        // changes to selected on this screen.
        param.put("data", new LinkedHashMap<>(selected));
        IntentUtils.startActivity(this, BookServiceConfirm2Activity.class, param);
    }
}

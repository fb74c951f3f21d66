/*
 * Fits the long-coat appraisal list into the shared list base. getUrl supplies the address,
 * parseItem keeps each parsed map unchanged, and bind copies title, blood, date and states onto
 * the row. Rows have no click or long-click handling.
 */
package works.tonny.mobile.demo6.breed;

import java.util.Map;

import works.tonny.mobile.ListActivity2;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

/**
 * Lists the member's long-coat appraisals (长毛犬鉴定) with their dog, date and state.
 */
public class ChangmaoJiandingListActivity extends ListActivity2<Map<String, Object>> implements Authed {

    @Override
    protected void create() {
        super.create();
        getActionBarWrapper().setTitle("长毛犬鉴定").setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_breed_changmao);
    }

    @Override
    protected Map<String, Object> parseItem(Map<String, Object> map) {
        // Rows stay raw maps, so bind reads keys directly and nothing is validated here.
        return map;
    }

    @Override
    protected void bind(RecyclerViewHolder holder, int position, Map<String, Object> item) {
        holder.setText(R.id.title, (String) item.get("title"));
        // Concatenation turns a missing blood into the text "null" after the label; the other
        // fields are cast to String and set as they are.
        holder.setText(R.id.blood, "血统证书号：" + item.get("blood"));
        holder.setText(R.id.date, (String) item.get("date"));
        holder.setText(R.id.states, (String) item.get("states"));
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_changmao_list;
    }

    @Override
    protected BaseRecyclerAdapter.OnItemClickListener getItemClickListener() {
        return null;
    }

    @Override
    protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
        return null;
    }
}

/*
 * Lists new-litter registrations through the shared list base, which loads from the xinsheng url.
 * parseItem keeps each map as it is, and bind writes six fields to the row. Neither click nor
 * long-click listeners are set, so the list is read-only.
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
 * Lists the member's new litters (新生犬注册): each mating with its birth date, puppy count and
 * registration state.
 */
public class XinshengListActivity extends ListActivity2<Map<String, Object>> implements Authed {

    @Override
    protected void create() {
        super.create();
        getActionBarWrapper().setTitle("新生犬注册").setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_breed_xinsheng);
    }

    @Override
    protected Map<String, Object> parseItem(Map<String, Object> map) {
        // Rows stay raw maps; a key the reply lacks simply reads as null in bind.
        return map;
    }

    @Override
    protected void bind(RecyclerViewHolder holder, int position, Map<String, Object> item) {
        // Prefixed fields are concatenated, so a missing key shows as "null" after its label, e.g.
        // "产仔数：null".
        holder.setText(R.id.title, "配犬证明：" + item.get("title"));
        holder.setText(R.id.fblood, "父犬：" + item.get("fblood"));
        holder.setText(R.id.mblood, "母犬：" + item.get("mblood"));
        holder.setText(R.id.birthdate, "出生日期：" + item.get("birthdate"));
        holder.setText(R.id.nums, "产仔数：" + item.get("nums"));
        // states alone is cast and set without a prefix.
        holder.setText(R.id.states, (String) item.get("states"));
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_xinsheng_list;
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

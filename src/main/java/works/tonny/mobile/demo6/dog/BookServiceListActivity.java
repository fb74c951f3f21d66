/*
 * Lists bookings loaded from the booking-list URL. The same reply carries the service types that
 * feed the book menu. Choosing a type from the menu dialog sets step to 1, remembers the menu item
 * and the type, and opens BookServiceActivity with that type's map as extras. step then decides
 * what a tap on a row's zt view does: nothing at 0, collect the row at 1, and remove the row at
 * any other value.
 */
package works.tonny.mobile.demo6.dog;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.MultiViewAdapter;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;

public class BookServiceListActivity extends ListActivity {

    private String listUrl;
    private String startUrl;
    /**
     * 0 until a service type is chosen in the book dialog, which sets it to 1. Nothing shown here
     * sets other values.
     */
    int step = 0;

    private Map<String,Object> selectedMenu;
    /**
     * Keyed by each row's "url" value, so tapping the same row twice keeps a single entry;
     * insertion order is kept.
     */
    Map<String,IDLinkedHashMap> selected = new LinkedHashMap<>();
    private List<Map<String,Object>> menu;
    /**
     * Holds the rows last handed to requested.
     */
    private List<Map<String,Object>> list;


    @Override
    protected Class getViewClass() {
        return BookServiceViewActivity.class;
    }

    @Override
    protected String[] getDataPath() {
        return new String[]{"data","list","item"};
    }

    @Override
    protected String getUrl() {
        return listUrl;
    }

    @Override
    protected void beforeCreate() {
        addMapping("blood", R.id.mc);
        addMapping("cname", R.id.zwm);
        addMapping("ename", R.id.ywm);
        addMapping("earid", R.id.eh);
        addMapping("chipid", R.id.chipid);
        addMapping("status", R.id.zt);
        addMapping("member", R.id.member);
        addMapping("img", R.id.list_item_image);
        addMapping("zticon", R.id.ic_zt);
        addMapping("sex",R.id.sex);
        addMapping("birthdate",R.id.birthdate);

        // listUrl is what getUrl returns to load the list; startUrl keeps the same starting address.
        listUrl = startUrl = CSVApplication.getUrl(R.string.url_bookservice_list);
    }

    @Override
    protected void afterCreate() {
        super.afterCreate();
        MultiViewAdapter.OnClickListener clicked = (v, data, position) -> {
            clicked(v, data, position);
        };
        listFragment.setViewClickListener(R.id.zt, clicked);
    }
    private void clicked(View v, IDLinkedHashMap data, int position) {
        Log.info(step);
        // Before a type is chosen, taps are ignored.
        if(step==0)
            return;
        if(step == 1){
            // item is set by the type dialog at the same moment step becomes 1, so it is not null
            // here. Two different rows give the title "提交(2)".
            selected.put(data.get("url").toString(), data);
            item.setTitle("提交("+selected.size()+")");
        }else{
            listFragment.getmAdapter().getData().remove(position);
            listFragment.notifyDataSetChanged();
        }
    }

    @Override
    protected void requested(JSONObject data, List<Map<String,Object>> list) {
        // Service types are read from data/mtype/list/item in the list reply and become the book
        // menu's options.
        List types = JsonParser.toList(data,"data","mtype", "list", "item");
        menu = types;
        this.list = list;
        Log.info(types);
    }


    /**
     * The menu item the type dialog was opened from, not set in onCreateOptionsMenu.
     */
    MenuItem item;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bookservice, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // menu stays null until the first list reply arrives; until then every menu tap shows a
        // wait toast and is consumed.
        if( menu == null){
            Toast.makeText(this, "请稍候", Toast.LENGTH_SHORT).show();
            return true;
        }
        String[] options = new String[menu.size()];
        for(int i = 0; i<menu.size(); i++){
            // Each option's label is its type's "name" value, in reply order.
            options[i] = menu.get(i).get("name").toString();
        }
        if (id == R.id.action_book) {
            new AlertDialog.Builder(this)
                    .setItems(options, (dialog, which) -> {
                        step = 1;
                        this.item = item;
                        // which indexes both options and menu, so the chosen label maps to the
                        // same type map.
                        selectedMenu = menu.get(which);
                        IntentUtils.startActivity(this, BookServiceActivity.class, menu.get(which));
                    }
            ).create().show();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_bookservice;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_bookservice;
    }

    @Override
    protected String title() {
        return "预约服务";
    }

}

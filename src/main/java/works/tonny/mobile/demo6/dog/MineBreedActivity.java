/*
 * List of the user's bred dogs, configured through ListActivity hooks. It fetches from
 * url_dog_breed, reads rows under data/list/item, draws each row with item_dogquery_result, and
 * names DogXuetongViewActivity as the view class.
 */
package works.tonny.mobile.demo6.dog;

import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;

/**
 * 我繁殖的犬只列表
 */
public class MineBreedActivity extends ListActivity {

    @Override
    protected Class getViewClass() {
        return DogXuetongViewActivity.class;
    }

    @Override
    protected String[] getDataPath() {
        return new String[]{"data", "list", "item"};
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_dog_breed);
    }

    /**
     * Registers which response field fills which row view; for example, earid goes into R.id.eh
     * and status into R.id.zt.
     */
    @Override
    protected void beforeCreate() {
        addMapping("blood", R.id.mc); // 系谱型号
        addMapping("cname", R.id.zwm); // 中文名
        addMapping("ename", R.id.ywm); // 英文名
        addMapping("earid", R.id.eh); // 耳号
        addMapping("status", R.id.zt); // 状态

        addMapping("member", R.id.member); // 系谱会员
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_dogquery_result;
    }

    @Override
    protected String title() {
        return "我繁殖的犬只";
    }
}

/*
 * Online-business menu for the signed-in member. It shows the member's face, name and kennel, then
 * fetches the list of business types from the server. Each type flagged to show becomes an icon in
 * a grid fragment, and two static tables keyed by the type string give its drawable and the
 * activity it opens. When the server answers with an error tag, its message is shown and the
 * screen closes.
 */
package works.tonny.mobile.demo6.breed;

import android.os.AsyncTask;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.User;
import works.tonny.mobile.common.utils.DipUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.ImageIconGroupFragment;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.dog.BookServiceListActivity;
import works.tonny.mobile.demo6.dog.MineDogActivity;

public class BreedActivity extends AbstractActivity implements Authed {
    @Override
    protected void create() {
        setContentView(R.layout.activity_breed);
        getActionBarWrapper().setTitle("在线业务申请").setDisplayHomeAsUpEnabled(true);

        // getProperty's result is joined to a string, so a missing kennel shows as the text
        // "null".
        User user = CSVApplication.getCurrentUser();

        activityHelper.setImage(R.id.user_head, user.getHeader());
        activityHelper.setText(R.id.nickname, "会员：" + user.getName());
        activityHelper.setText(R.id.quanshe_name, "犬舍：" + user.getProperty("quanshe"));

        RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_breed), HttpRequest.Method.Get, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object response) {
                super.execute(response);
                JSONObject jsonObject = (JSONObject) response;
                Map tag = JsonParser.toObject(jsonObject, "s2m", "body", "tag");
                // The error check comes before parsing the list, so an error answer shows its
                // message and closes the screen without building any icons.
                if (tag != null && "error".equals(tag.get("type"))) {
                    Toast.makeText(BreedActivity.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                    BreedActivity.this.finish();
                    return;
                }

                // Business entries are read from the data/item path of the same response.
                ArrayList<Map<String, Object>> list = JsonParser.toList(jsonObject, "data", "item");
                // The grid is built inside the callback passed to bindData, with the parsed list
                // passed along under the "data" key.
                BreedActivity.this.bindData("data", v -> {
                    ArrayList<ImageIconGroupFragment.Entity> icons = new ArrayList<>();
                    for (Map<String, Object> item :
                            list) {
                        addIcon(icons, item);
                    }
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    ImageIconGroupFragment imageIconGroupFragment = new ImageIconGroupFragment();
                    imageIconGroupFragment.init(icons, 3, DipUtils.dip2px(120), true, true);
                    fragmentTransaction.replace(R.id.function, imageIconGroupFragment);
                    // commitAllowingStateLoss lets the replace go through even when the response
                    // arrives after the activity's state has been saved.
                    fragmentTransaction.commitAllowingStateLoss();
                }, new Object[]{list});
            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void addIcon(ArrayList<ImageIconGroupFragment.Entity> icons, Map<String, Object> item) {
        // Only entries whose "shows" is the string "1" become icons; "0", a missing value or a
        // non-string 1 are skipped.
        if (!"1".equals(item.get("shows")))
            return;
        String type = (String) item.get("type");
        String title = (String) item.get("title");
        // The drawable is looked up when the grid is built, but the target class is looked up only
        // when the icon is clicked.
        icons.add(new ImageIconGroupFragment.Entity(iconIds.get(type), title,
                v -> IntentUtils.startActivity(this, classes.get(type))));
    }

    /**
     * Both tables are keyed by the server's type string; a type needs an entry in each to show its
     * icon and open its screen.
     */
    static Map<String, Integer> iconIds = new HashMap<>();
    static Map<String, Class> classes = new HashMap<>();

    static {
        // 在线业务
        iconIds.put("provenumapply", R.drawable.ic_peiquanshenqing);//配犬证明申请
        iconIds.put("peiquanxinxi", R.drawable.fc_peiquanzhengming);//配犬信息

        iconIds.put("xinshengquan", R.drawable.fc_xinshengquan);//新生犬注册

        iconIds.put("bloodApply", R.drawable.ic_xtzsh);//血统证书申请

        iconIds.put("makeUpBlood", R.drawable.ic_buzuoxuetong);//补做血统

        iconIds.put("makeUpBreed", R.drawable.ic_buzuofanyu);//补做繁育

        iconIds.put("quanzhubiangeng", R.drawable.fc_quanzhubiangeng);//犬主变更

        iconIds.put("dna", R.drawable.fc_dna);//DNA

        iconIds.put("bloodMakeUp", R.drawable.ic_changmaojianding);//长毛犬鉴定

        iconIds.put("foreignProveNum", R.drawable.ic_guowaizhuanhuan);//国外转换证明

        iconIds.put("foreignBlood", R.drawable.ic_guowaizhuanfa);//国外证书转发

        iconIds.put("otherProcess", R.drawable.ic_others);//其他业务

        iconIds.put("appointment", R.drawable.ic_bookservice);

        // 在线业务
        classes.put("provenumapply", PeiquanZhengmingListActivity.class);
        classes.put("peiquanxinxi", PeiquanZhengmingActivity.class);
        classes.put("xinshengquan", XinshengListActivity.class);
        classes.put("bloodApply", MineDogActivity.class);
        classes.put("makeUpBlood", XuetongzhengshuBuZuoListActivity.class);
        classes.put("makeUpBreed", FanyuBuzuoListActivity.class);
        classes.put("quanzhubiangeng", QuanzhuBgActivity.class);
        classes.put("dna", DNAActivity.class);
        classes.put("bloodMakeUp", ChangmaoJiandingListActivity.class);
        classes.put("foreignProveNum", GuowaiZhengmingZHListActivity.class);
        classes.put("foreignBlood", GuowaiZhengshuZFAddActivity.class);
        classes.put("otherProcess", OtherBusinessListActivity.class);
        classes.put("appointment", BookServiceListActivity.class);
    }
}

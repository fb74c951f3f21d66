/*
 * Builds the member's personal page: a grid of shortcut icons that open feature screens, a header
 * showing the cached user's avatar, nickname and kennel text, social counters fed by
 * PageViewModel, and badges for unread messages and orders. onCreateView wires all views and click
 * targets once. onResume refreshes the page each time it resumes: when a username is known it
 * fires two background requests, one for the profile and one for the message count, and it always
 * reads the order count from shared preferences. The profile response updates and saves the shared
 * current user, then leads to init, which redraws the header and picks between the recharge and
 * upgrade actions.
 */
package works.tonny.mobile.demo6;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.User;
import works.tonny.mobile.common.utils.Cache;
import works.tonny.mobile.common.utils.DipUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.AbstractFragment;
import works.tonny.mobile.common.widget.ImageIconGroupFragment;
import works.tonny.mobile.common.widget.Refreshable;
import works.tonny.mobile.common.widget.ScrollView;
import works.tonny.mobile.demo6.bbs.FanActivity;
import works.tonny.mobile.demo6.bbs.FavoriteActivity;
import works.tonny.mobile.demo6.bbs.FollowActivity;
import works.tonny.mobile.demo6.bbs.MineTopicActivity;
import works.tonny.mobile.demo6.bbs.MyMessageActivity;
import works.tonny.mobile.demo6.bbs.PageViewModel;
import works.tonny.mobile.demo6.bbs.TopicListActivity;
import works.tonny.mobile.demo6.breed.BreedActivity;
import works.tonny.mobile.demo6.breed.BreedExamActivity;
import works.tonny.mobile.demo6.breed.XiaoquanchushengAdd1Activity;
import works.tonny.mobile.demo6.dog.DogActivity;
import works.tonny.mobile.demo6.match.MatchApplyActivity;
import works.tonny.mobile.demo6.nearby.IndexActivity;
import works.tonny.mobile.demo6.order.OrderListActivity;
import works.tonny.mobile.demo6.user.DeliveryActivity;
import works.tonny.mobile.demo6.user.InfoActivity;
import works.tonny.mobile.demo6.user.MemberCardActivity;
import works.tonny.mobile.demo6.user.MessageActivity;
import works.tonny.mobile.demo6.user.RechargeListActivity;
import works.tonny.mobile.demo6.user.RegisterUpdateWelcomeActivity;
import works.tonny.mobile.demo6.user.UserinfoActivity;

public class MineFragment extends AbstractFragment implements Refreshable {

    /**
     * Recharge and upgrade share one slot: init makes exactly one of them visible, depending on
     * the upgrade value from the profile response.
     */
    private TextView actionRecharge;
    private TextView actionUpgrade;
    /**
     * Scoped to this fragment; its LiveData getters drive the counter TextViews observed in
     * onCreateView, and setTools receives the forum tool map from the profile response.
     */
    private PageViewModel pageViewModel;
    private ScrollView scrollView;

    public static MineFragment newInstance(String title, String subtitle) {

        MineFragment fragment = new MineFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public String getTitle() {
        return "我的";
    }

    @Override
    protected int getRootLayout() {
        return R.layout.mine_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateView(View view, Bundle savedInstanceState) {
        // The icon grid is a child fragment placed in the R.id.function container; replace removes
        // any grid added there earlier.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        ImageIconGroupFragment imageIconGroupFragment = new ImageIconGroupFragment();
        ArrayList<ImageIconGroupFragment.Entity> entities = new ArrayList<>();
        // Each entry pairs a drawable, a label and a click lambda; the lambdas capture this
        // activity reference and open the target screen through IntentUtils, some with extra
        // key/value pairs.
        AbstractActivity activity = (AbstractActivity)getActivity();
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_apply_match, "参赛报名", v -> {
            IntentUtils.startActivity(activity, MatchApplyActivity.class);
        }));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_zxyw, "在线业务申请", v -> {
            IntentUtils.startActivity(activity, BreedActivity.class);
        }));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_ywclzt, "业务处理状态", v -> {
            // Passes type 3 and a title as extras; this is the same type value the message-count
            // request in onResume sends as a query parameter.
            IntentUtils.startActivity(activity, MessageActivity.class, "type", "3", "title", "业务处理状态");
        }));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_qzgl, "犬只管理", v -> {
            IntentUtils.startActivity(activity, DogActivity.class);
        }));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_upload, "资料上传", v -> {
            IntentUtils.startActivity(activity, InfoActivity.class);
        }));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_yjcx, "邮寄查询", v -> {
            IntentUtils.startActivity(activity, DeliveryActivity.class);
        }));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_location, "附近", v -> {
            IntentUtils.startActivity(activity, IndexActivity.class);
        }));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_notice, "CSV公告", v -> {
            // Opens the topic list with a fixed board id, its display name and a page URL built
            // from that same id; these three must be changed together.
            Map params = new HashMap<>();
            params.put("id", "1faf7bbcab2c487eb023a859ba8c9302");
            params.put("name", "CSV公告");
            params.put("url", Application.getUrl("/jsp/csvclub/csvclient/me/bbs/card.jsp?id=1faf7bbcab2c487eb023a859ba8c9302"));
            IntentUtils.startActivity(activity, TopicListActivity.class, params);
        }));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_mine_topic, "我的帖子", v -> {
            IntentUtils.startActivity(activity, MineTopicActivity.class);
        }));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_breed_exam, "繁育考试", v -> {
            IntentUtils.startActivity(activity, BreedExamActivity.class);
        }));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_recharge, "订单列表", v -> {
            IntentUtils.startActivity(activity, OrderListActivity.class);
        }));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_xqcssp, "小犬出生视频上传", v -> {
            IntentUtils.startActivity(activity, XiaoquanchushengAdd1Activity.class);
        }));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_recharge, "账户充值", v -> {
            IntentUtils.startActivity(activity, RechargeListActivity.class);
        }));
        // Hands over the thirteen entries, the number 3, a height of 90dp converted to pixels and
        // two boolean flags, all interpreted by ImageIconGroupFragment.
        imageIconGroupFragment.init(entities, 3, DipUtils.dip2px(90 * 1F), true, true);
        fragmentTransaction.replace(R.id.function, imageIconGroupFragment);
        // commitAllowingStateLoss does not throw if the host has already saved its state; in that
        // case the transaction can be lost if that state is later restored.
        fragmentTransaction.commitAllowingStateLoss();
        scrollView = view.findViewById(R.id.scrollView);

        activityHelper.setOnClickHandler(R.id.user, v -> {
            IntentUtils.startActivity(activity, UserinfoActivity.class);
        });
        // Paints the header from the locally saved user right away, before the network refresh in
        // onResume can replace it.
        initUser();
        actionRecharge = view.findViewById(R.id.action_recharge);
        actionUpgrade = view.findViewById(R.id.action_upgrade);
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        TextView message = view.findViewById(R.id.message);
        TextView concern = view.findViewById(R.id.concern);
        TextView fans = view.findViewById(R.id.fans);
        TextView collection = view.findViewById(R.id.collection);
        TextView likes = view.findViewById(R.id.likes);

        // observe uses this fragment as lifecycle owner, so each TextView only receives values
        // while the fragment is at least started, and the observers are removed when it is
        // destroyed.
        pageViewModel.getMessage().observe(this, s -> message.setText(s));
        pageViewModel.getConcern().observe(this, s -> concern.setText(s));
        pageViewModel.getFans().observe(this, s -> fans.setText(s));
        pageViewModel.getCollection().observe(this, s -> collection.setText(s));
        pageViewModel.getLikes().observe(this, s -> likes.setText(s));

        view.findViewById(R.id.favorite_icon).setOnClickListener(v -> IntentUtils.startActivity(activity, FavoriteActivity.class));
        view.findViewById(R.id.fans_icon).setOnClickListener(v -> IntentUtils.startActivity(activity, FanActivity.class));
        view.findViewById(R.id.follow_icon).setOnClickListener(v -> IntentUtils.startActivity(activity, FollowActivity.class));
        view.findViewById(R.id.message_icon).setOnClickListener(v -> IntentUtils.startActivity(activity, MyMessageActivity.class));
        // Re-position the order badge once the screen width is known
        getActivity().getWindow().getDecorView().setOnApplyWindowInsetsListener((decorView, windowInsets) -> {
            // Re-reads the screen metrics each time insets are dispatched, so the badge margin
            // follows width changes such as rotation; the insets are returned unchanged.
            DipUtils.init(getContext());
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)view.findViewById(R.id.order_num).getLayoutParams();
            Log.info(DipUtils.getWidthDP());
            // Places the order badge one fifth of the screen width from the left: on a 360dp wide
            // screen the margin is 72dp, which is then converted to pixels.
            layoutParams.leftMargin = DipUtils.dip2px(DipUtils.getWidthDP() / 5);
            Log.info(layoutParams);
            return windowInsets;
        });
        // The same computation runs once immediately with whatever width DipUtils already holds,
        // so the badge is placed before any insets pass.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)view.findViewById(R.id.order_num).getLayoutParams();
        Log.info(DipUtils.getWidthDP());
        layoutParams.leftMargin = DipUtils.dip2px(DipUtils.getWidthDP() / 5);
        Log.info(layoutParams);
    }
    /**
     * Only reads the current user; init repeats the same header drawing after a fresh profile
     * arrives.
     */
    public void initUser() {
        User userinfo = CSVApplication.getCurrentUser();
        activityHelper.setImage(R.id.user_head, userinfo.getHeader());
        activityHelper.setText(R.id.nickname, "会员：" + userinfo.getName());
        activityHelper.setText(R.id.quanshe_name, "犬舍：" + userinfo.getProperty("quanshe"));
    }
    @Override
    public void onResume() {
        super.onResume();
        // The unread badge starts hidden on every resume and is shown again only if the
        // message-count request reports a positive number.
        activityHelper.setVisible(R.id.message_num, false);
        User userinfo = CSVApplication.getCurrentUser();
        // A null username is treated as logged out: no requests are sent, and the header shows
        // placeholder text and the default face image.
        if (userinfo.getUsername() != null) {
            RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_user), HttpRequest.Method.Get, HttpRequest.DataType.XML);
            task.setRequestProcess(new RequestTask.RequestProcess() {
                @Override
                public void execute(Object object) {
                    super.execute(object);
                    JSONObject resp = (JSONObject) object;
                    // The server reports failure through s2m/body/tag with type error; the toast
                    // shows its value and none of the user fields are touched.
                    Map<String, Object> error = JsonParser.toObject(resp, "s2m", "body", "tag");
                    if (error != null && "error".equals(error.get("type"))) {
                        Toast.makeText(MineFragment.this.getActivity(), (String)error.get("value"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Copies the profile fields from data/info onto the shared current-user object
                    // and persists it, so initUser and init read the refreshed values.
                    Map<String, Object> result = JsonParser.toObject(resp, "data", "info");
                    userinfo.setName((String)result.get("name"));
                    userinfo.setHeader((String)result.get("img"));
                    userinfo.setMembertype((String)result.get("membertype"));
                    // Searchable is true only when isSearch equals the same literal that init
                    // compares the upgrade value against; any other string gives false.
                    userinfo.setSearchable(((String)result.get("isSearch")).equals("是"));
                    Log.info(userinfo.getMembertype());
                    userinfo.setPhone((String)result.get("approvephone"));
                    // A missing title is stored as an empty string rather than null.
                    userinfo.addProperty("quanshe", StringUtils.defaultString((String)result.get("title"), ""));
                    CSVApplication.saveUser(userinfo);
                    // upgrade is captured here and passed to init, which decides which member
                    // action to show.
                    Object upgrade = result.get("upgrade");
                    Map<String, Object> bbsTools = JsonParser.toObject(resp, "data", "mybbs", "item");
                    // The forum tool map from data/mybbs/item is kept in the core cache under
                    // bbs_tools and also handed to the view model through setTools.
                    Cache.getCoreInstance().cache("bbs_tools", bbsTools);
                    pageViewModel.setTools(bbsTools);
                    // The header redraw and the button choice run through bindData under the key
                    // user, not directly in this callback.
                    bindData("user", params -> MineFragment.this.init(upgrade));
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Requests the message count with type=3 appended to the message URL; it runs
            // alongside the profile request on the thread pool executor, so either may finish
            // first.
            RequestTask messageTask = new RequestTask(CSVApplication.getUrl(R.string.url_user_message) + "?type=3", HttpRequest.Method.Get, HttpRequest.DataType.XML);
            messageTask.setRequestProcess(new RequestTask.RequestProcess() {
                @Override
                public void execute(Object object) {
                    super.execute(object);
                    JSONObject resp = (JSONObject) object;
                    Map<String, Object> error = JsonParser.toObject(resp, "s2m", "body", "tag");
                    if (error != null && "error".equals(error.get("type"))) {
                        Toast.makeText(MineFragment.this.getActivity(), (String)error.get("value"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Map<String, Object> result = JsonParser.toObject(resp, "data", "info");
                    String mnum = (String)result.get("mnum");
                    // NumberUtils.toInt yields 0 for a null or non-numeric mnum, so "3" shows the
                    // badge with 3, while "abc" or a missing value hides it.
                    if (NumberUtils.toInt(mnum) > 0) {
                        activityHelper.setVisible(R.id.message_num, true);
                        bindData("message_num", params -> activityHelper.setText(R.id.message_num, mnum));
                    } else {
                        activityHelper.setVisible(R.id.message_num, false);
                    }
                }
            });
            messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            activityHelper.setText(R.id.nickname, "未登录");
            activityHelper.setText(R.id.quanshe_name, "");
            activityHelper.setImage(R.id.user_head, R.drawable.noface);
        }
        // The order badge is read from local preferences on every resume, whether or not the user
        // is logged in; a missing order_num key counts as 0 and hides the badge.
        SharedPreferences preferences = CSVApplication.getPreferences();
        int orderNum = preferences.getInt("order_num", 0);
        if (orderNum > 0) {
            activityHelper.setVisible(R.id.order_num, true);
            bindData("num", params -> activityHelper.setText(R.id.order_num, String.valueOf(orderNum)));
        } else {
            activityHelper.setVisible(R.id.order_num, false);
        }

    }

    /**
     * Runs after a successful profile response: repeats initUser's header drawing with the
     * just-saved user, then sets up the member action buttons.
     */
    private void init(Object upgrade) {
        User userinfo = CSVApplication.getCurrentUser();
        activityHelper.setImage(R.id.user_head, userinfo.getHeader());
        activityHelper.setText(R.id.nickname, "会员：" + userinfo.getName());
        activityHelper.setText(R.id.quanshe_name, "犬舍：" + userinfo.getProperty("quanshe"));
        Log.info((MainActivity) getActivity());
        // Only an exact match of the upgrade string shows the upgrade action; null or any other
        // value falls back to recharge.
        if ("是".equals(upgrade)) {
            actionUpgrade.setVisibility(View.VISIBLE);
            actionRecharge.setVisibility(View.GONE);
        } else {
            actionRecharge.setVisibility(View.VISIBLE);
            actionUpgrade.setVisibility(View.GONE);
        }
        // Listeners are assigned on each call, replacing the previous ones, and they look up the
        // activity at click time rather than capturing it.
        actionRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.startActivity((AbstractActivity)getActivity(), MemberCardActivity.class);
            }
        });
        actionUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.startActivity((AbstractActivity)getActivity(), RegisterUpdateWelcomeActivity.class);
            }
        });
    }
    @Override
    public void request() {

    }

    @Override
    public String getRefreshId() {
        return "";
    }
}

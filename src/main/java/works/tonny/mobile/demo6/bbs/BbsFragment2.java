/*
 * Forum screen: a scrollable tab strip over a ViewPager of column pages, a title search that
 * forwards to the current page, and an add-topic button. The tab index is used throughout as an
 * index into the shared column list held by BbsInstance. Column permissions pick the add-topic
 * path: columns flagged check open a drop-down popup offering add or review, others go straight to
 * a bottom dialog that starts ReplyActivity in picture or video mode with the column id.
 * onCreateView must run before any click, since it builds the adapter, pager and popup those
 * handlers use.
 */
package works.tonny.mobile.demo6.bbs;

import android.app.ActionBar;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.listener.OnClickHandler;
import works.tonny.mobile.common.widget.AbstractFragment;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

public class BbsFragment2 extends AbstractFragment {
    /**
     * Its current item is read as the position of the matching Column in BbsInstance.getColumns().
     */
    private ViewPager viewPager;
    private SectionsPagerAdapter sectionsPagerAdapter;
    private RelativeLayout mPopupWindowView;
    /**
     * Built once in initPopupWindow and then shown or dismissed by showPopupWindow.
     */
    private PopupWindow popupWindow;
    private View checkTopicView;
    private View addTopicView;

    /**
     * The root view is kept so the search listener can reach the query field after onCreateView
     * returns.
     */
    private View view;
    @Override
    public void onCreateView(View view, Bundle savedInstanceState) {
        this.view = view;
        // onQueryClickListener is a field initialiser, so it is already assigned when this line
        // runs.
        view.findViewById(R.id.qzcx_search).setOnClickListener(onQueryClickListener);

        //创建PagerAdapter
        sectionsPagerAdapter = new SectionsPagerAdapter(getContext(), getChildFragmentManager());
        sectionsPagerAdapter.setDefaultUrl(CSVApplication.getUrl(R.string.url_board_list));

        //添加主题
        addTopicView = view.findViewById(R.id.add_topic);
        activityHelper.setOnClickHandler(R.id.add_topic, new OnClickHandler() {
            @Override
            public void onClick(View v) {
                int index = viewPager.getCurrentItem();
                List<Column> columns = BbsInstance.getColumns();
                // With no columns loaded yet, a tap is ignored, so no index lookup is attempted on
                // an empty list.
                if (columns == null || columns.isEmpty())
                    return;
                final Column column = columns.get(index);
                if (!column.isCheck())
                    addTopic();
                else {
                    showPopupWindow();
                }
            }
        });

        // init loads columns from the cache only when none are held in memory, so reopening the
        // fragment keeps the current list and its flags.
        BbsInstance.init();
        initViews();
        initPopupWindow();
    }

    /**
     * The lambda parameter is the clicked search button, so this.view is used to reach the
     * fragment root that holds the query field.
     */
    private View.OnClickListener onQueryClickListener = (view) -> {
        List<Column> columns = BbsInstance.getColumns();
        if (columns == null || columns.isEmpty())
            return;
        TextView queryView = (TextView) this.view.findViewById(R.id.qzcx);
        String searchTitle = queryView.getText().toString();
        // An empty query shows a toast and sends nothing.
        if (StringUtils.isEmpty(searchTitle)) {
            Toast.makeText(getContext(), "请输入查询条件", Toast.LENGTH_SHORT).show();
            return;
        }
        int index = viewPager.getCurrentItem();
        // The search string is passed to the current tab's page as a query pair; typing dog sends
        // "title=dog".
        sectionsPagerAdapter.getSubFragment(index).search("title=" + searchTitle);
    };

    void initViews() {
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = (TabLayout) view.findViewById(R.id.tabs);
        // Scrollable mode lets many columns fit the strip without shrinking each tab.
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.setupWithViewPager(viewPager);
    }

    /**
     * 此方法用于显示dialog中的弹出动画效果
     */
    public static void slideToUp(View view) {
        // The Y offset runs from 1.0 to 0.0 of the view's own height, so the view starts one full
        // height below its place and slides up into it over 200 ms.
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        slide.setDuration(200);
        // Fill-after keeps the view at its final position once the animation ends.
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        view.startAnimation(slide);
    }

    private void initPopupWindow() {
        this.initPopupWindowView();
        popupWindow = new PopupWindow(mPopupWindowView, ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);//宽高
        // Being focusable and outside-touchable, with a background drawable set, the popup closes
        // on a tap outside it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_ab_share_pack_mtrl_alpha));
        popupWindow.update();

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

    }

    private void initPopupWindowView() {
        // Inflated without a parent because the PopupWindow hosts the layout itself.
        mPopupWindowView = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_bbs_index, null);// 引用自定义布局
        View popupAddTopicView = mPopupWindowView.findViewById(R.id.add_topic);
        checkTopicView = mPopupWindowView.findViewById(R.id.check_topic);
        //设置布局文件监听
        popupAddTopicView.setOnClickListener(v -> addTopic());
        // The review option opens TopicCheckListActivity; the host activity is cast to
        // AbstractActivity for IntentUtils.
        checkTopicView.setOnClickListener(v -> {
            IntentUtils.startActivity((AbstractActivity) getActivity(), TopicCheckListActivity.class);
        });
    }

    private void addTopic() {
        final int index = viewPager.getCurrentItem();
        final Column column = BbsInstance.getColumns().get(index);
        Log.info(index+" "+BbsInstance.getColumns().hashCode()+" "+column);
        // Columns without create permission get a toast and no dialog, whichever path led here.
        if (!column.isCreate()) {
            Toast.makeText(getContext(), "您没有权限发布", Toast.LENGTH_SHORT).show();
            return;
        }
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_add_topic);

        // The dialog window is pinned to the bottom at full width and content height, and its
        // background is cleared so only the layout's own look shows.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //设置宽度填充布局
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.show();
        //添加动画自定义动画
        slideToUp(dialog.getWindow().findViewById(R.id.add_topic_parent));
        //设置布局文件监听
        dialog.getWindow().findViewById(R.id.add_text).setOnClickListener((View v) -> {
            // Text posts start ReplyActivity in "picture" mode, video posts in "video" mode, each
            // with the column id; the dialog is then dismissed.
            IntentUtils.startActivity((AbstractActivity) getActivity(), ReplyActivity.class, "columnId", column.getId(), "mode", "picture");
            dialog.dismiss();
        });
        dialog.getWindow().findViewById(R.id.add_video).setOnClickListener((View v) -> {
            IntentUtils.startActivity((AbstractActivity) getActivity(), ReplyActivity.class, "columnId", column.getId(), "mode", "video");
            dialog.dismiss();
        });
        dialog.getWindow().findViewById(R.id.cancel).setOnClickListener((View v) -> {
            dialog.hide();
        });
    }

    private void showPopupWindow() {
        if (!popupWindow.isShowing()) {
            // Each tap toggles the popup: it drops below the add-topic button raised 80 pixels, or
            // closes if already showing.
            popupWindow.showAsDropDown(addTopicView,0,-80);
        } else {
            popupWindow.dismiss();
        }
    }

    @Override
    protected int getRootLayout() {
        return R.layout.fragment_bbs_fragment2;
    }

    @Override
    public String getTitle() {
        return "论坛";
    }
}

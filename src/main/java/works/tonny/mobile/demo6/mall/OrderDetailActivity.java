/*
 * Shows the goods of a new sale order with its order code, and on confirmation passes the order's
 * payment fields to the payment screen. The goods list and every field come from the starting
 * intent's extras; this screen sends no request of its own.
 */
package works.tonny.mobile.demo6.mall;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.listener.OnClickHandler;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.pay.OtherPayActivity;

public class OrderDetailActivity extends AbstractActivity {
    private BaseRecyclerAdapter<Goods> mAdapter;

    private BaseRecyclerAdapter<Goods> createAdapter() {
        // The adapter starts with no data; onCreate gives it the list.
        return new BaseRecyclerAdapter<Goods>(this, null) {
            @Override
            public int getItemLayoutId(int position) {
                return R.layout.item_goods_order;
            }

            @Override
            public void bindData(RecyclerViewHolder holder, int position, Goods item) {
                // Rows are numbered from 1, so position 0 shows "1. " before the title.
                holder.setText(R.id.goods_title, (position + 1) + ". " + item.getTitle());
                holder.setText(R.id.num, "数量: " + item.getNum());
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        getActionBarWrapper().setTitle("订单详情");

        // Expects a serializable list of Goods under the key "goods".
        List<Goods> list = (List<Goods>) getIntent().getSerializableExtra("goods");

        mAdapter = createAdapter();
        mAdapter.setOnItemClickListener((view, position) -> {

        });
        mAdapter.setData(list);

        RecyclerView topList = (RecyclerView) findViewById(R.id.top_list);
        // Every row gets full width and wraps its own height, whatever the item views would get by
        // default.
        topList.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        // The list passes no nested scroll events on and keeps a fixed size, so changes to its
        // content do not resize the view.
        topList.setNestedScrollingEnabled(false);
        topList.setHasFixedSize(true);
        topList.setAdapter(mAdapter);

        // aliPayCode is both shown as the order number and sent below as alipayId.
        activityHelper.setText(R.id.order_no, getIntent().getStringExtra("aliPayCode"));

        activityHelper.setOnClickHandler(R.id.yes, new OnClickHandler() {
            @Override
            public void onClick(View v) {
                // 申请支付
                Map<String, String> map = new HashMap<>();
                // Each value comes from an extra of the same or a similar name; an absent extra
                // becomes a null entry.
                map.put("alipayId", getIntent().getStringExtra("aliPayCode"));
                map.put("catalogId", getIntent().getStringExtra("catalogId"));
                map.put("balance", getIntent().getStringExtra("balance"));
                map.put("id", getIntent().getStringExtra("id"));
                map.put("catalogName", getIntent().getStringExtra("name"));
                map.put("alipaynotify", getIntent().getStringExtra("alipaynotify"));
                map.put("wxpaynotify", getIntent().getStringExtra("wxpaynotify"));
                // Names the server action that the payment screen applies for.
                map.put("action", "applySaleOrderPay");
                Intent intent = IntentUtils.newInstance(OrderDetailActivity.this, OtherPayActivity.class, map);

                startActivity(intent);
                // Finishing here means going back from the payment screen skips this one.
                OrderDetailActivity.this.finish();
            }
        });
    }
}

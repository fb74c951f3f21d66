/*
 * Lists the user's orders from the order-list URL. Each reply map becomes an OrderItem, which is
 * bound to a user_order_list_item row. Tapping a row opens OrderViewActivity with that item's URL.
 * The list reloads whenever the screen resumes, so changes made on the detail screen show on
 * return.
 */
package works.tonny.mobile.demo6.order;

import android.graphics.Color;
import android.widget.TextView;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import works.tonny.mobile.ListActivity2;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

public class OrderListActivity extends ListActivity2<OrderItem> implements Authed {
    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_user_orderlist);
    }

    @Override
    protected OrderItem parseItem(Map<String, Object> o) {
        return OrderItem.create(o);
    }

    @Override
    protected BaseRecyclerAdapter.OnItemClickListener getItemClickListener() {
        // Passes the tapped item's URL as the "url" extra, which OrderViewActivity reads in create
        // to load the details.
        return (v,p) -> {
            IntentUtils.startActivity(this,OrderViewActivity.class,
                    "url",mAdapter.getItem(p).getUrl());
        };
    }

    @Override
    protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, which includes the first start and each return from the detail
        // screen, for example after an order is confirmed there.
        refresh();
    }

    @Override
    protected void bind(RecyclerViewHolder holder, int position, OrderItem item) {
        holder.setText(R.id.title,item.getTitle());
        holder.setText(R.id.zfb,item.getCatalogName());
        holder.setText(R.id.je,item.getBalance());
        holder.setText(R.id.rq,item.getDate());
        String state = item.getState();
        // A signing state is split into two parts. The text before the first ( goes to zt, and the
        // text between the parentheses goes to qz2. For example, 未签字(待签) shows 未签字 and 待签.
        if (state.contains("未签字") || state.contains("重新签字")){
            holder.setText(R.id.zt, StringUtils.substringBefore(state, "("));
            holder.setText(R.id.ztk1, "(");
            holder.setText(R.id.ztk2, ")");
            holder.setText(R.id.qz2, StringUtils.substringBetween(state, "(", ")"));
        } else {
           // Rows are reused, so the bracket and signature views are cleared here; otherwise they
           // would keep another order's text.
           holder.setText(R.id.zt,state);
           holder.setText(R.id.ztk2,"");
           holder.setText(R.id.ztk1,"");
           holder.setText(R.id.qz2,"");
        }
        holder.setText(R.id.applytype,item.getApplytype());

        // Only the two states that offer an action on the detail screen get the primary colour.
        // Both branches set a colour so a reused row never keeps the old one.
        if (item.getState().equals("点击确认订单") || item.getState().equals("待支付")){
            ((TextView)holder.getView(R.id.zt)).setTextColor(getResources().getColor(R.color.colorPrimary,null));
        } else {
            ((TextView)holder.getView(R.id.zt)).setTextColor(Color.parseColor("#888888"));
        }
    }

    @Override
    protected int getItemLayout() {
        return R.layout.user_order_list_item;
    }
}

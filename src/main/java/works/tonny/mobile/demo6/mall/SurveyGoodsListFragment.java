/*
 * Shows one species' goods in a list whose rows have minus and plus buttons that change that
 * item's count. newInstance stores the list in the arguments, onCreate builds the adapter from
 * them, and onCreateView attaches that adapter to a newly inflated RecyclerView. The adapter is
 * made once per fragment, so a recreated view reuses it and its data.
 */
package works.tonny.mobile.demo6.mall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.List;

import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.PullToRefreshView;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.R;

public class SurveyGoodsListFragment extends Fragment {
    private BaseRecyclerAdapter<Goods> mAdapter;
    private PullToRefreshView pullToRefreshView;

    private BaseRecyclerAdapter<Goods> createAdapter() {
        // The adapter starts empty; onCreate supplies the list.
        return new BaseRecyclerAdapter<Goods>(getContext(), null) {
            @Override
            public int getItemLayoutId(int position) {
                return R.layout.item_survey_goods;
            }

            @Override
            public void bindData(RecyclerViewHolder holder, int position, final Goods item) {
                // Each row shows the title, info, the scjg and hyj values, and the current count.
                holder.setText(R.id.list_item_title, item.getTitle());
                holder.setText(R.id.list_item_summary, item.getInfo());
                holder.setText(R.id.list_item_m, item.getScjg());
                holder.setText(R.id.reserve_price, item.getHyj());
                holder.setText(R.id.cart_num, String.valueOf(item.getNum()));

                // Loads the item's image, with R.drawable.empty as the default.
                holder.setImage(R.id.list_item_image, item.getImage(), R.drawable.empty);

                holder.setClickListener(R.id.cart_num_left, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The count stops at zero: at 0 the minus button does nothing, while at 3
                        // it goes to 2 and the label updates in place.
                        if (item.getNum() <= 0) {
                            return;
                        } else {
                            item.setNum(item.getNum() - 1);
                            holder.setText(R.id.cart_num, String.valueOf(item.getNum()));
                        }
                    }
                });
                holder.setClickListener(R.id.cart_add, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Plus has no upper limit; it updates the item and its label without
                        // rebinding the row.
                        item.setNum(item.getNum() + 1);
                        holder.setText(R.id.cart_num, String.valueOf(item.getNum()));
                    }
                });

                Log.info(item.getTitle());
            }
        };
    }

    /**
     * The goods list must be Serializable, as the ArrayList lists built in SurveyGoodsListActivity
     * are; any other list makes the cast throw.
     */
    public static SurveyGoodsListFragment newInstance(int sectionNumber, List<Goods> goods) {
        SurveyGoodsListFragment fragment = new SurveyGoodsListFragment();
        Bundle args = new Bundle();
        args.putSerializable("goods", (Serializable) goods);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads back the list that newInstance stored under "goods".
        List<Goods> list = (List<Goods>) getArguments().getSerializable("goods");

        mAdapter = createAdapter();
        mAdapter.setOnItemClickListener((view, position) -> {

        });
        mAdapter.setData(list);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey_goods_list, container, false);

        RecyclerView topList = view.findViewById(R.id.top_list);
        // Every row gets full width and wraps its own height.
        topList.setLayoutManager(new LinearLayoutManager(getContext()) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        // The list passes no nested scroll events on and keeps a fixed size when its content
        // changes.
        topList.setNestedScrollingEnabled(false);
        topList.setHasFixedSize(true);
        topList.setAdapter(mAdapter);

        return view;
    }
}

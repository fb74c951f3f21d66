/*
 * Binds each TopItem into a row of the item_bbs_top layout for a RecyclerView. It fills the title,
 * author, date, like and comment counts, an optional summary and a "top" marker, then shows either
 * one video cover or up to three image slots. The base adapter owns the view holders and calls
 * bindData for each position, and getItemLayoutId returns the same layout for every view type.
 * Image heights are worked out from the screen width in pixels, so the row scales with the device.
 */
package works.tonny.mobile.demo6.bbs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.DipUtils;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.RadiusImageView;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.TopItem;

public class TopItemBaseRecycleAdapter extends BaseRecyclerAdapter<TopItem> {

    public TopItemBaseRecycleAdapter(Context context, List<TopItem> datas) {
        super(context, datas);
    }

    @Override
    public void bindData(RecyclerViewHolder viewHolder, int position, TopItem topItem) {
        viewHolder.setText(R.id.text_title, topItem.getName());
        viewHolder.setText(R.id.user_name, topItem.getNickname());
        viewHolder.setText(R.id.date, topItem.getDate());
        viewHolder.setText(R.id.like_count, String.valueOf(topItem.getLikesnum()));
        viewHolder.setText(R.id.comment_count, String.valueOf(topItem.getNum()));
        // Rows are recycled, so each branch must set the summary visibility. A blank summary is
        // set to GONE so it leaves no empty gap.
        if (StringUtils.isNotBlank(topItem.getSummary())) {
            viewHolder.setText(R.id.text_summary, topItem.getSummary());
            viewHolder.setVisible(R.id.text_summary, View.VISIBLE);
        }
        else viewHolder.setVisible(R.id.text_summary, View.GONE);

        // In a video row the cover height is half the screen width in pixels (180/360), so a 1080
        // px wide screen gives 540 px. The multiply runs before the integer divide so the result
        // is not truncated early.
        if (topItem.getIsVideo() == 1) {
            viewHolder.setImage(R.id.video_image, topItem.getVideoImg(), R.drawable.empty);
            ((ImageView)viewHolder.getView(R.id.video_image)).getLayoutParams().height = ((180*DipUtils.getWidthPixels())/360);
            viewHolder.setVisible(R.id.video_container, View.VISIBLE);
            viewHolder.setVisible(R.id.image_container, View.GONE);
        }
        else{
            RadiusImageView text_image1 = viewHolder.getView(R.id.text_image1);
            RadiusImageView text_image2 = viewHolder.getView(R.id.text_image2);
            RadiusImageView text_image3 = viewHolder.getView(R.id.text_image3);
            // Counts the image paths with at least one character. That count picks the size and
            // corner mode of the image slots below. Only present slots are made VISIBLE here, and
            // absent ones are hidden further down.
            int count = 0;
            if (StringUtils.length(topItem.getImgpathone())>0) {
                viewHolder.setVisible(R.id.text_image1, View.VISIBLE);
                count ++;
            }
            if (StringUtils.length(topItem.getImgpathtwo())>0){
                count ++;
                viewHolder.setVisible(R.id.text_image2, View.VISIBLE);
            }
            if (StringUtils.length(topItem.getImgpaththree())>0){
                count ++;
                viewHolder.setVisible(R.id.text_image3, View.VISIBLE);
            }
            viewHolder.setVisible(R.id.video_container, View.GONE);
            viewHolder.setVisible(R.id.image_container, View.VISIBLE);
            ImageView image1 = viewHolder.getView(R.id.text_image1);
            ImageView image2 = viewHolder.getView(R.id.text_image2);
            ImageView image3 = viewHolder.getView(R.id.text_image3);

            ViewGroup.LayoutParams image1lp = image1.getLayoutParams();
            ViewGroup.LayoutParams image2lp = image2.getLayoutParams();
            ViewGroup.LayoutParams image3lp = image3.getLayoutParams();
            // Initialises DipUtils with the image's context before the screen width reads that
            // follow.
            DipUtils.init(image1.getContext());
            Log.info(DipUtils.getWidthDP());
            
            // With one image it takes 180/360 of the width (540 px on a 1080 px screen). Two
            // images take 110/360 each (330 px), and three take 80/360 each (240 px). When count
            // is 0 no height is changed.
            if (count == 1) {
                image1lp.height = ((180*DipUtils.getWidthPixels())/360);
                text_image1.setMode("all");
            }
            else if (count == 2) {
                image1lp.height = ((110*DipUtils.getWidthPixels())/360);
                image2lp.height = ((110*DipUtils.getWidthPixels())/360);
                text_image1.setMode("left");
                text_image2.setmDrawableRadius(10);
                text_image2.setMode("right");
            }
            else if (count == 3) {
                Log.info(DipUtils.getWidthPixels());
                image1lp.height = ((80*DipUtils.getWidthPixels())/360);
                image2lp.height = ((80*DipUtils.getWidthPixels())/360);
                image3lp.height = ((80*DipUtils.getWidthPixels())/360);
                text_image1.setMode("left");
                text_image2.setmDrawableRadius(000);
                text_image3.setMode("right");
            }
            // The modified params are assigned back so the new heights take effect. This is done
            // for all three slots, whether or not they hold an image.
            image1.setLayoutParams(image1lp);
            image2.setLayoutParams(image2lp);
            image3.setLayoutParams(image3lp);

            // isNoneBlank is stricter than the length check above. A path made only of whitespace
            // still raised count, but its slot is hidden here.
            if (StringUtils.isNoneBlank(topItem.getImgpathone()))
                viewHolder.setImage(R.id.text_image1, topItem.getImgpathone(), R.drawable.empty);
            else viewHolder.setVisible(R.id.text_image1, View.GONE);

            if (StringUtils.isNoneBlank(topItem.getImgpathtwo()))
                viewHolder.setImage(R.id.text_image2, topItem.getImgpathtwo(), R.drawable.empty);
            else viewHolder.setVisible(R.id.text_image2, View.GONE);

            if (StringUtils.isNoneBlank(topItem.getImgpaththree()))
                viewHolder.setImage(R.id.text_image3, topItem.getImgpaththree(), R.drawable.empty);
            else viewHolder.setVisible(R.id.text_image3, View.GONE);

        }
        // The top marker is shown only when the essential flag text contains "是". Otherwise it is
        // GONE.
        if (!topItem.getIsEssential().contains("是"))
            viewHolder.setVisible(R.id.top, View.GONE);
        else viewHolder.setVisible(R.id.top, View.VISIBLE);

    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_bbs_top;
    }
}

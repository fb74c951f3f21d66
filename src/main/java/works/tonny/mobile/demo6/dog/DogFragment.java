/*
 * Shows two related dog records side by side, read from the "finfo" and "minfo" objects under
 * "data" in a JSON response: an image, names and blood fields for each, and a tap on either block
 * opens DogXuetongViewActivity on that record's url. The data can arrive before or after the view
 * exists. setData stores it and binds at once only when rootView is already set. Otherwise
 * onCreateView runs initData once the view is built, so both orders end in the same initData call.
 */
package works.tonny.mobile.demo6.dog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Map;

import org.json.JSONObject;

import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.listener.DataBindHelper;
import works.tonny.mobile.common.utils.DipUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.AbstractFragment;
import works.tonny.mobile.demo6.R;

public class DogFragment extends AbstractFragment {
    /**
     * Last JSON response given to setData; while it is null, onCreateView leaves the views
     * unfilled.
     */
    private JSONObject data;

    public static DogFragment newInstance(int type) {
        DogFragment fragment = new DogFragment();
        Bundle bundle = new Bundle();
        // The int is stored boxed under the "type" key of the arguments bundle, which the
        // framework keeps when it recreates the fragment.
        bundle.putSerializable("type", type);
        fragment.setArguments(bundle);
        Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + fragment);
        return fragment;
    }


    @Override
    public void onCreateView(View rootView, Bundle savedInstanceState) {
        if (data != null) {
            initData();
        }
    }

    public void setData(JSONObject data) {
        this.data = data;
        // Before onCreateView there is no view to fill, so only the field is set and onCreateView
        // picks it up later.
        if (rootView != null) {
            bindData("data", new DataBindHelper.OnDatabinded() {
                @Override
                public void binded(Object... objects) {
                    initData();
                }
            });
        }
    }

    private void initData() {

        Map<String, Object> finfo = JsonParser.toObject(data, "data", "finfo");
        Map<String, Object> minfo = JsonParser.toObject(data, "data", "minfo");

        Log.info(activityHelper);
        ImageView imagef = rootView.findViewById(R.id.imagef);
        ViewGroup.LayoutParams fparams = imagef.getLayoutParams();
        // The height is 260/360 of the screen width in pixels, with the multiply done first in
        // integer math: a 1080 px wide screen gives 1080*260/360 = 780 px.
        fparams.height = DipUtils.getWidthPixels() * 260 / 360;

        ImageView mimage = rootView.findViewById(R.id.mimage);
        ViewGroup.LayoutParams mparams = mimage.getLayoutParams();
        mparams.height = DipUtils.getWidthPixels() * 260 / 360;

        // Recompute image heights when the window size changes
        getActivity().getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
            DipUtils.init(v.getContext());
            fparams.height = DipUtils.getWidthPixels() * 260 / 360;
            mparams.height = DipUtils.getWidthPixels() * 260 / 360;
            return insets;
        });

        DipUtils.init(imagef.getContext());

        // Both maps are read without a null check, so the response must contain finfo and minfo; a
        // missing key only gives a null text or image url.
        activityHelper.setImage(R.id.imagef, (String) finfo.get("img"))
                .setText(R.id.zwm, (String) finfo.get("cname"))
                .setText(R.id.ywm, (String) finfo.get("ename"))
                .setText(R.id.blood, (String) finfo.get("blood"))
                .setImage(R.id.mimage, (String) minfo.get("img"))
                .setText(R.id.mzwm, (String) minfo.get("cname"))
                .setText(R.id.mywm, (String) minfo.get("ename"))
                .setText(R.id.mblood, (String) minfo.get("blood"));

        activityHelper.setOnClickHandler(R.id.fq, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The url entry must be present, because toString() is called on it; the opened
                // activity receives it under "url".
                bundle.putString("url", finfo.get("url").toString());
                startActivity(IntentUtils.newInstance(getActivity(), DogXuetongViewActivity.class, bundle));
            }
        });

        activityHelper.setOnClickHandler(R.id.mq, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("url", minfo.get("url").toString());
                startActivity(IntentUtils.newInstance(getActivity(), DogXuetongViewActivity.class, bundle));
            }
        });
    }

    @Override
    protected int getRootLayout() {
        return R.layout.frg_xtxxb;
    }
}

/*
 * Lists one category of a dog's related records inside a DataViewV4 fragment, choosing the
 * category by the inherited catalog key, such as "match" or "posterity". Two static tables keyed
 * by catalog drive it: mappings gives the view id for each JSON field, and LAYOUTS gives the item
 * layout. setInfo takes either the list or the single record from the response. It adds icon ids
 * to match rows, wires three per-row tap targets and swaps the fragment into fragment_container.
 */
package works.tonny.mobile.demo6.dog;

import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.mobile.ImageViewActivity;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.DataViewV4;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.WebActivity;
import works.tonny.mobile.demo6.match.DogMatchResultActivity;

public class DogSaishiViewActivity extends DogViewActivity2 {

    /**
     * Maps a catalog key to a table of JSON field to view id. The keys jinqin, tongfu, tongmu and
     * tongfm reuse the tongtai field set, and each call builds a separate map for them.
     */
    static Map<String, Map<String, Integer>> mappings = new HashMap<>();
    /**
     * Maps a catalog key to its item layout, using the same nine keys as mappings. A catalog found
     * in neither table gives null lookups in setInfo.
     */
    private static final Map<String, Integer> LAYOUTS = new HashMap<>();
    private static final String[] TAB_TITLES = new String[]
            {"血统", "赛事", "配犬", "后代", "同胎", "血系", "近亲", "同父", "同母", "同父母"};

    static{
        mappings.put("match", mappingSaishi());
        mappings.put("prove", mappingPeiquan());
        mappings.put("posterity", mappingHoudai());
        mappings.put("tongtai", mappingTongtai());
        mappings.put("xuexi", mappingXuexi());
        mappings.put("jinqin", mappingTongtai());
        mappings.put("tongfu", mappingTongtai());
        mappings.put("tongmu", mappingTongtai());
        mappings.put("tongfm", mappingTongtai());
        LAYOUTS.put("match", R.layout.item_saishi);
        LAYOUTS.put("prove", R.layout.item_peiquan);
        LAYOUTS.put("posterity", R.layout.item_hdq);
        LAYOUTS.put("tongtai", R.layout.item_ttq);
        LAYOUTS.put("xuexi", R.layout.item_dog_view);
        LAYOUTS.put("jinqin", R.layout.item_dog_jinqin);
        LAYOUTS.put("tongfu", R.layout.item_ttq);
        LAYOUTS.put("tongmu", R.layout.item_ttq);
        LAYOUTS.put("tongfm", R.layout.item_ttq);
    }

    private static Map<String, Integer> mappingSaishi() {
        Map<String, Integer> mapping = new HashMap<>();
        mapping.put("name", R.id.name);
        mapping.put("date", R.id.date);
        mapping.put("zubie", R.id.zubie);
        mapping.put("jibie", R.id.jibie);
        mapping.put("num", R.id.num);
        // "image", "video" and "trophy" are not response fields: for "match" rows setInfo fills
        // them with drawable ids, so the three image views show either an icon or a blank.
        mapping.put("image", R.id.saishi_image);
        mapping.put("video", R.id.video_image);
        mapping.put("trophy", R.id.trophy_image);
        return mapping;
    }

    private static Map<String, Integer> mappingPeiquan() {
        Map<String, Integer> mapping = new HashMap<>();
        mapping.put("fblood", R.id.fblood);
        mapping.put("hostf", R.id.hostf);
        mapping.put("provenums", R.id.provenums);
        mapping.put("fmprovetime", R.id.fmprovetime);
        mapping.put("mblood", R.id.mblood);
        mapping.put("hostm", R.id.hostm);
        mapping.put("birthdate", R.id.birthdate);
        mapping.put("nums", R.id.nums);
        return mapping;
    }

    private static Map<String, Integer> mappingHoudai() {
        Map<String, Integer> mapping = new HashMap<>();
        mapping.put("blood", R.id.blood);
        mapping.put("name", R.id.name);
        mapping.put("date", R.id.date);
        mapping.put("sex", R.id.sex);
        mapping.put("dna", R.id.dna);
        mapping.put("earid", R.id.earid);
        mapping.put("dogscore", R.id.dogscore);
        return mapping;
    }

    private static Map<String, Integer> mappingTongtai() {
        Map<String, Integer> mapping = new HashMap<>();
        mapping.put("blood", R.id.blood);
        mapping.put("name", R.id.name);
        mapping.put("date", R.id.date);
        mapping.put("sex", R.id.sex);
        mapping.put("dna", R.id.dna);
        return mapping;
    }

    private static Map<String, Integer> mappingXuexi() {
        Map<String, Integer> mapping = new HashMap<>();
        // Used for the single baseinfo record of the "xuexi" catalog, not for a list.
        mapping.put("img", R.id.image);
        mapping.put("xxname", R.id.xxname);
        mapping.put("cname", R.id.zwm);
        mapping.put("ename", R.id.ywm);
        mapping.put("earid", R.id.eh);
        mapping.put("blood", R.id.xtzsh);
        mapping.put("chipid", R.id.xph);
        mapping.put("sex", R.id.xb);
        mapping.put("birthdate", R.id.csrq);
        mapping.put("dna", R.id.dna);
        mapping.put("hip", R.id.kzjd);
        mapping.put("examgrade", R.id.examgrade);
        mapping.put("fblood", R.id.fblood);
        mapping.put("member", R.id.member);
        mapping.put("breedpeople", R.id.breedpeople);
        return mapping;
    }

    @Override
    protected void setInfo(JSONObject json) {
        DataViewV4 dataView = null;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Every catalog except "xuexi" is a list under data.list.item; "xuexi" is one object under
        // data.list.baseinfo, shown as a single item.
        if(!"xuexi".equals(catalog)) {
            ArrayList<Map<String, Object>> datalist = JsonParser.toList(json, "data", "list", "item");
            if("match".equals(catalog)){
                // Each match row gets three drawable ids taken from its flags. For example, isShow
                // "1", isTrophy "0" and an empty videoUrl give ic_album, blank and blank. Only the
                // String "1" counts as set, and every row receives all three keys, so each mapped
                // image view gets a drawable id.
                for(Map<String, Object> map: datalist){
                    if("1".equals(map.get("isShow"))){
                        map.put("image", R.drawable.ic_album);
                    }else{
                        map.put("image", R.drawable.blank);
                    }
                    if("1".equals(map.get("isTrophy"))){
                        map.put("trophy", R.drawable.ic_trophy);
                    }else{
                        map.put("trophy", R.drawable.blank);
                    }
                    // The cast expects videoUrl to be a String or absent; isNotEmpty treats null
                    // and "" alike as empty.
                    if(StringUtils.isNotEmpty((CharSequence) map.get("videoUrl"))){
                        map.put("video", R.drawable.ic_xqcssp);
                    }else{
                        map.put("video", R.drawable.blank);
                    }
                }
            }
            Log.info(datalist.size());
            dataView = DataViewV4.newInstance(datalist, LAYOUTS.get(catalog));
        }else{
            Map<String, Object> baseinfo = JsonParser.toObject(json, "data", "list", "baseinfo");
            Log.info(baseinfo);
            dataView = DataViewV4.newInstance(baseinfo, LAYOUTS.get(catalog));
        }
        // The field-to-view table for this catalog; the same map object is handed to every view
        // built for that catalog.
        dataView.setMapping(mappings.get(catalog));
        Log.info(Integer.toHexString(R.id.matchResult));
        // dataView is assigned on more than one path, so it is not effectively final; this copy
        // lets the anonymous listeners capture it and look up the tapped row through its adapter.
        DataViewV4 dv = dataView;
        // A tap on the matchResult view inside a row opens DogMatchResultActivity with that row's
        // matchurl; the entry must be present, because toString() is called on it.
        dataView.setItemChildClickListener(R.id.matchResult, new DataViewV4.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Map map = (Map<String, Object>) dv.getAdapter().getItem(position);
                String url = map.get("matchurl").toString();
                IntentUtils.startActivity(DogSaishiViewActivity.this, DogMatchResultActivity.class, "url", url);
            }
        });
        dataView.setItemChildClickListener(R.id.saishi_image, new DataViewV4.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The "image" key now holds a drawable id, so the picture url is read from "img"
                // and opened in ImageViewActivity.
                Map map = (Map<String, Object>) dv.getAdapter().getItem(position);
                // A missing img counts as blank, like an empty one.
                String imgurl = (String) map.get("img");
                if(StringUtils.isBlank(imgurl)){
                    return;
                }
                IntentUtils.startActivity(DogSaishiViewActivity.this, ImageViewActivity.class, "url", imgurl);
            }
        });
        dataView.setItemChildClickListener(R.id.video_image, new DataViewV4.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Map map = (Map<String, Object>) dv.getAdapter().getItem(position);
                String url = (String) map.get("videoUrl");
                // Rows without a video show the blank icon, and a tap on it returns here without
                // opening anything.
                if(StringUtils.isBlank(url)){
                    return;
                }
                Log.info(url);
                // The row's name is passed to the web activity together with the video url.
                WebActivity.startActivity(DogSaishiViewActivity.this, url, (String) map.get("name"));
            }
        });
        fragmentTransaction.replace(R.id.fragment_container, dataView);
        // commitAllowingStateLoss lets the swap go ahead even when the response arrives after the
        // activity has saved its state; in that case the transaction is not part of the saved
        // state.
        fragmentTransaction.commitAllowingStateLoss();
    }
}

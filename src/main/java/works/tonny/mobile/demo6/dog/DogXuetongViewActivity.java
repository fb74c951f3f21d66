/*
 * Blood-line tab of the dog view. setInfo places a new DogFragment in fragment_container and
 * passes it the whole response; commitAllowingStateLoss lets the commit go ahead even after the
 * activity's state has been saved.
 */
package works.tonny.mobile.demo6.dog;

import androidx.fragment.app.FragmentTransaction;

import org.json.JSONObject;

import works.tonny.mobile.common.Log;
import works.tonny.mobile.demo6.R;

/**
 * 犬只信息查看
 */
public class DogXuetongViewActivity extends DogViewActivity2 {




    @Override
    protected void setInfo(JSONObject jsonObject) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        DogFragment dogFragment = DogFragment.newInstance(0);
        dogFragment.getView();
        fragmentTransaction.replace(R.id.fragment_container, dogFragment);
        fragmentTransaction.commitAllowingStateLoss();

        Log.info(jsonObject);

        dogFragment.setData(jsonObject);
    }
}

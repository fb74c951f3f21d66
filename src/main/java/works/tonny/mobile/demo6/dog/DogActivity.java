/*
 * Dog management hub. It fills the function container with an icon grid of five entries. Each
 * entry opens one screen: the digital certificate, the pairing query, the user's bred dogs, the
 * user's matches and match results. A header shows the current user's avatar, the name and the
 * quanshe property with fixed prefixes. It implements Authed.
 */
package works.tonny.mobile.demo6.dog;

import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.DipUtils;
import works.tonny.mobile.common.widget.ImageIconGroupFragment;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.match.MatchResultActivity;
import works.tonny.mobile.demo6.match.UserMatchActivity;
import works.tonny.mobile.demo6.user.DigitalCertificateActivity;

public class DogActivity extends AbstractActivity implements Authed {

    @Override
    protected void create() {
        setContentView(R.layout.activity_dog);
        getActionBarWrapper().setTitle("犬只管理").setDisplayHomeAsUpEnabled(true);

        // The grid fragment goes into the function container through a single transaction.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ImageIconGroupFragment imageIconGroupFragment = new ImageIconGroupFragment();
        ArrayList<ImageIconGroupFragment.Entity> e = new ArrayList<>();
        // Entries appear in the order they are added to this list.
        e.add(new ImageIconGroupFragment.Entity(R.drawable.ic_xtzsh,"犬只电子证书",new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //犬只电子证书
                IntentUtils.startActivity(DogActivity.this, DigitalCertificateActivity.class);
            }
        }));
        e.add(new ImageIconGroupFragment.Entity(R.drawable.ic_pqcx,"配犬查询",(v)->{
            //配犬查询
            IntentUtils.startActivity(this, PeiquanQueryActivity.class);
        }));
        e.add(new ImageIconGroupFragment.Entity(R.drawable.ic_wfzdqz,"我繁殖的犬只",(v)->{
            //我繁殖的犬只
            IntentUtils.startActivity(this, MineBreedActivity.class);
        }));

        e.add(new ImageIconGroupFragment.Entity(R.drawable.ic_match_mine,"我的参赛",(v)->{
            //我的参赛
            IntentUtils.startActivity(this, UserMatchActivity.class);
        }));

        e.add(new ImageIconGroupFragment.Entity(R.drawable.ic_match_result,"比赛成绩",(v)->{
            //比赛成绩
            IntentUtils.startActivity(this, MatchResultActivity.class);
        }));

        // The arguments are the entries, the number 3, 120 dp converted to pixels, and two flags.
        imageIconGroupFragment.init(e,3,DipUtils.dip2px(120),true,true);
        transaction.replace(R.id.function, imageIconGroupFragment);
        // commitAllowingStateLoss commits even if the activity state has already been saved,
        // rather than throwing.
        transaction.commitAllowingStateLoss();

        // Calls getCurrentUser three times and expects a user each time; the labels are prefixed
        // onto the name and the quanshe property.
        activityHelper.setImage(R.id.user_head, CSVApplication.getCurrentUser().getHeader());
        activityHelper.setText(R.id.nickname, "会员：" + CSVApplication.getCurrentUser().getName());
        activityHelper.setText(R.id.quanshe_name, "犬舍：" + CSVApplication.getCurrentUser().getProperty("quanshe"));
    }
}

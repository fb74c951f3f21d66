/*
 * Chooses between the two registration routes: online membership opens RegisterActivity, and VIP
 * membership opens the membership agreement page. It sets itself up in onCreate directly instead
 * of the create() hook the other screens use.
 */
package works.tonny.mobile.demo6.user;

import android.os.Bundle;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.ActivityHelper;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.demo6.R;

@Deprecated
public class RegisterTypeActivity extends AbstractActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_type);
		getActionBarWrapper().setTitle("注册").setDisplayHomeAsUpEnabled(true);
		ActivityHelper helper = ActivityHelper.getInstance(this);

		helper.setOnClickHandler(R.id.online_member, view -> {
			IntentUtils.startActivity(this, RegisterActivity.class);
		});

		// The VIP route starts at the agreement page without a "mode" extra.
		helper.setOnClickHandler(R.id.vip_member, view -> {
			IntentUtils.startActivity(this, RegisterProtocolActivity.class);
		});
	}


}

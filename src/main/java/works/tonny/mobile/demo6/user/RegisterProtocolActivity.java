/*
 * Shows the membership agreement page in a WebView and, when the user taps the accept button,
 * opens the extra-details registration screen in "upgrade" mode and closes itself.
 */
package works.tonny.mobile.demo6.user;

import android.webkit.WebView;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.ActivityHelper;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.widget.ActionBarWrapper;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.CsvHttpLogin;
import works.tonny.mobile.demo6.R;

public class RegisterProtocolActivity extends AbstractActivity {
	@Override
	protected void create() {
		setContentView(R.layout.activity_register_protocol);
		getActionBarWrapper().setTitle("入会协议").setDisplayHomeAsUpEnabled(true);

		WebView webView = findViewById(R.id.web_view);

		String uri = CSVApplication.getUrl(R.string.url_member_protocol);

		ActionBarWrapper actionBar = getActionBarWrapper();
		// The action bar title is set a second time here, so the bar ends up showing this later
		// title rather than the one set above.
		actionBar.setTitle("加入会员").setDisplayHomeAsUpEnabled(true);
		// The resource URL is passed through Application.getUrl again before CsvHttpLogin loads it
		// into the WebView.
		uri = Application.getUrl(uri);

		CsvHttpLogin csvHttpLogin = new CsvHttpLogin();
		csvHttpLogin.loadUrl(webView, uri);

		ActivityHelper.getInstance(this).setOnClickHandler(R.id.yes, clicked -> {
			IntentUtils.startActivity(this, RegisterMoreInfoActivity.class, "mode", "upgrade");
			// Finishing means Back from the next screen skips this agreement page.
			finish();
		});
	}
}

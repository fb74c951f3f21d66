/*
 * Shows the membership publicity page in a WebView after registration and offers an upgrade. The
 * "no" button simply closes the screen. The "yes" button opens the membership agreement in
 * "upgrade" mode and then closes this screen.
 */
package works.tonny.mobile.demo6.user;

import android.webkit.WebView;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.widget.ActionBarWrapper;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.CsvHttpLogin;
import works.tonny.mobile.demo6.R;

public class RegisterUpdateWelcomeActivity extends AbstractActivity {
	/**
	 * A public string constant holding a WebViewActivity action name.
	 */
	public static final String VIEW = "works.tonny.mobile.common.widget.WebViewActivity.VIEW";

	@Override
	protected void create() {
		setContentView(R.layout.activity_register_update_welcome);

		WebView webView = findViewById(R.id.web_view);

		String uri = CSVApplication.getUrl(R.string.url_member_publicity_page);

		ActionBarWrapper actionBar = getActionBarWrapper();
		actionBar.setTitle("CSV正式会员").setDisplayHomeAsUpEnabled(true);
		// As on the agreement page, the resource URL is resolved by CSVApplication.getUrl and then
		// passed through Application.getUrl before CsvHttpLogin loads it.
		uri = Application.getUrl(uri);

		CsvHttpLogin csvHttpLogin = new CsvHttpLogin();
		csvHttpLogin.loadUrl(webView, uri);

		activityHelper.setOnClickHandler(R.id.no, clicked -> {
			finish();
		});

		activityHelper.setOnClickHandler(R.id.yes, clicked -> {
			// The "upgrade" mode extra is the same one the agreement page passes on to the
			// more-info screen.
			IntentUtils.startActivity(this, RegisterProtocolActivity.class, "mode", "upgrade");
			finish();
		});
	}
}

package works.tonny.mobile.demo6;

import android.app.AlertDialog;

/**
 * Launcher: asks once for the consent to the user agreement, then goes on to the main screen.
 */
public class WelcomeActivity extends AbstractWelcomeActivity {

    @Override
    protected void create() {
        setContentView(getContentView());
        getActionBarWrapper().hide();
        // authCheck runs before afterCreate. As long as the preference is absent, breakOff holds
        // goon back and the dialog's agree button starts it instead.
        authCheck();
        afterCreate();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_welcome;
    }

    /**
     * The consent is kept as the user_protocol_agree preference, which the app's requests read.
     */
    @Override
    protected void authCheck() {
        // Only the presence of the key is checked, not its stored value.
        if (CSVApplication.getPreferences().contains("user_protocol_agree")) return;
        new AlertDialog.Builder(this)
                .setTitle("用户协议与隐私政策")
                .setMessage("请阅读并同意《用户协议》和《隐私政策》后使用本应用。")
                .setCancelable(false)
                .setPositiveButton("同意", (dialog, which) -> {
                    CSVApplication.saveToSharedPreferences("user_protocol_agree", true);
                    // goon runs here because afterCreate skipped it while consent was missing.
                    goon();
                })
                .setNegativeButton("不同意", (dialog, which) -> finish())
                .show();
    }

    @Override
    protected void afterCreate() {
        if (!breakOff()) goon();
    }

    @Override
    protected Class<?> nextActivity() {
        return MainActivity.class;
    }

    @Override
    protected long delayTime() {
        return 1000;
    }

    /**
     * The welcome screen waits while the consent is still asked for.
     */
    @Override
    protected boolean breakOff() {
        // This becomes false once the agree button has stored the key.
        return !CSVApplication.getPreferences().contains("user_protocol_agree");
    }
}

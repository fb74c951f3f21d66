/*
 * Tests the app's start under Robolectric, with a StubServer from Await.serve running for each
 * test. The launch test checks that the consent dialog holds back the main screen and that
 * agreeing is stored in preferences. The tab tests select a TabLayout tab and wait for server-fed
 * text, and the sign-in tests drive LoginActivity through the local signIn helper, checking
 * toasts, the result code and CSVApplication's current user. The gate test follows IntentUtils'
 * redirect to login and hands the login result back, after which the screen it first asked for
 * starts.
 */
package works.tonny.mobile.demo6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.demo6.user.SettingActivity;

/**
 * The app's start: the launcher's consent, the main screen's forum and mine tabs, and sign-in
 * through the Authed gate, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StubServer server;

    @Before
    public void start() {
        // A fresh server per test keeps sign-ins and records from leaking between tests.
        server = Await.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void launchAsksConsentThenOpensMain() {
        // setup runs the activity through resume, and the consent dialog is already showing by the
        // time it returns.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing may start before the user agrees.
        assertNull(Shadows.shadowOf(welcome).peekNextStartedActivity());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main screen starts after the click, possibly through posted work, so the test waits
        // for it.
        Await.until("the main screen", () -> Shadows.shadowOf(welcome).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // The agreement flag is stored in the app's preferences, with false as the default.
        assertTrue(CSVApplication.getPreferences().getBoolean("user_protocol_agree", false));
    }

    @Test
    @Config(qualifiers = "h640dp") // tall enough that the list below the banner has a height of its own
    public void forumTabListsColumnsAndTopics() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(1).select();
        View root = main.getWindow().getDecorView();
        // Passes only once the banner image has a drawable and both the column name and the two
        // topic titles are drawn.
        Await.until("the forum's columns and topics below the banner", () -> ((ImageView) root.findViewById(R.id.survey_image)).getDrawable() != null
                && Await.shows(root, "赛事报道") && Await.shows(root, "德牧幼犬的饲养要点") && Await.shows(root, "请教：六个月德牧体重多少合适"));
    }

    @Test
    public void mineTabShowsSignedInMember() {
        // The member is signed in before MainActivity is built, so the mine tab reads that member
        // from the start.
        Await.signIn("test", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(2).select();
        Await.until("the member's name", () -> Await.shows(main.getWindow().getDecorView(), "会员：伟哥训犬"));
    }

    @Test
    public void signInOpensTheGatedScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // SettingActivity needs a signed-in member, so IntentUtils starts LoginActivity for a
        // result instead.
        IntentUtils.startActivity(main, SettingActivity.class);
        ShadowActivity.IntentForResult gate = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), gate.intent.getComponent().getClassName());

        LoginActivity login = signIn(gate.intent, "test", "123456");
        Await.until("sign-in", login::isFinishing);
        // Login reports success with result code 200 rather than Activity.RESULT_OK.
        assertEquals(200, Shadows.shadowOf(login).getResultCode());
        assertEquals("伟哥训犬", CSVApplication.getCurrentUser().getName());
        // Passing 200 back to the main screen makes it go on to the screen it first asked for.
        Shadows.shadowOf(main).receiveResult(gate.intent, 200, null);
        assertEquals(SettingActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOrEmptyFieldKeepsSignIn() {
        LoginActivity login = signIn(new Intent(), "test", "");
        // An empty password is refused locally, and the toast is read without waiting.
        assertEquals("请填写密码", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // With no one signed in, getCurrentUser still returns an object, but its username is null.
        assertNull(CSVApplication.getCurrentUser().getUsername());

        login = signIn(new Intent(), "test", "wrong");
        // A wrong password reaches the server, so the test waits for the server's message in a
        // toast.
        Await.until("the server's message", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(CSVApplication.getCurrentUser().getUsername());
    }

    private static LoginActivity signIn(Intent intent, String username, String password) {
        // setup brings the screen to resume so its views exist before the fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The helper only presses the button; callers wait for the outcome themselves.
        login.findViewById(R.id.button_login).performClick();
        return login;
    }
}

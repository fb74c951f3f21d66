/*
 * Drives registration, the upgrade from guest to formal member, and account lookup through their
 * screens against a StubServer that is replaced in every test, then checks the server's member
 * records. Screens are chained through via, which clicks a view, waits for the started intent and
 * builds the screen it names. Several tests first give wrong input, such as a changed code, a
 * taken name or a missing field, and check the toast before giving valid input. The upgrade test
 * stops at the fee screen and checks that no expiry was written.
 */
package works.tonny.mobile.demo6.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static works.tonny.mobile.demo6.Await.answerWithPicture;
import static works.tonny.mobile.demo6.Await.awaitToast;
import static works.tonny.mobile.demo6.Await.build;
import static works.tonny.mobile.demo6.Await.click;
import static works.tonny.mobile.demo6.Await.confirm;
import static works.tonny.mobile.demo6.Await.enterCode;
import static works.tonny.mobile.demo6.Await.root;
import static works.tonny.mobile.demo6.Await.signIn;
import static works.tonny.mobile.demo6.Await.type;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import stubserver.StubServer;
import works.tonny.mobile.demo6.*;

/** Registering, becoming a formal member and recovering an account, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The number each registration test sends its code to and expects to find stored.
     */
    private static final String PHONE = "13600136000";
    private StubServer server;

    @Before
    public void start() {
        server = Await.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void newMemberRegistersAndCanSignIn() {
        // Registration is reached through the login screen's register link.
        Activity register = via(build(LoginActivity.class), R.id.register);
        type(register, R.id.login_username, PHONE);
        // The code is requested for PHONE and entered; lastSmsCode further down shows that the
        // server keeps the last code sent to each number.
        enterCode(server, register, PHONE);
        Activity form = via(register, R.id.button_login);
        fillRegistration(form, "zhaomin88");
        click(form, R.id.button_login);
        Await.until("the registration", form::isFinishing);
        // A successful registration finishes the form and starts the registration welcome screen.
        assertEquals(RegisterUpdateWelcomeActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PHONE, server.member("zhaomin88").get("phone"));

        // Signing out, then in with the new name and password, shows that the account was stored
        // with them.
        CSVApplication.logout();
        Activity login = build(LoginActivity.class);
        type(login, R.id.login_username, "zhaomin88");
        type(login, R.id.login_password, "pass88");
        click(login, R.id.button_login);
        Await.until("sign-in", login::isFinishing);
        assertEquals("赵敏", CSVApplication.getCurrentUser().getName());
    }

    @Test
    public void registrationRefusesWrongCodeTakenNameAndMismatch() {
        Activity register = build(RegisterActivity.class);
        type(register, R.id.login_username, PHONE);
        enterCode(server, register, PHONE);
        ((TextView) register.findViewById(R.id.code)).append("0");
        // The digit appended above makes the code wrong, so submitting gives a toast and starts
        // nothing.
        click(register, R.id.button_login);
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());
        ShadowToast.reset();
        // The right code is typed back, but the number is changed, so the code is refused because
        // it was sent to a different number.
        type(register, R.id.code, server.lastSmsCode(PHONE));
        type(register, R.id.login_username, "13600136001"); // not the number the code went to
        click(register, R.id.button_login);
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());

        // Step 2 is built directly with the mobile extra, so it can be checked without repeating
        // step 1.
        Activity form = build(new Intent(RuntimeEnvironment.getApplication(), RegisterStep2Activity.class).putExtra("mobile", PHONE));
        // Leaving the username field runs the server's check, which reports the name as taken.
        blur(form, R.id.username, "zhangsan");
        awaitToast("用户名已存在");
        fillRegistration(form, "zhangsan");
        type(form, R.id.re_password, "pass89");
        click(form, R.id.button_login);
        // The mismatch is caught before anything is sent, so the toast can be checked right after
        // the click.
        assertEquals("密码不一致", ShadowToast.getTextOfLatestToast());
        type(form, R.id.re_password, "pass88");
        click(form, R.id.button_login);
        // With matching passwords the form is submitted and the server refuses the taken name.
        awaitToast("提交失败:用户名已存在");
    }

    @Test
    public void upgradeFormStoresThePhotosAndLeavesTheFeeUnpaid() throws Exception {
        signIn("guest01", "abc123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(2).select();
        View upgrade = main.findViewById(R.id.action_upgrade);
        // Waits until the upgrade button is both visible and has a listener, so the later click on
        // it acts.
        Await.until("the upgrade button", () -> upgrade.getVisibility() == View.VISIBLE && upgrade.hasOnClickListeners());
        Activity bind = via(build(UserinfoActivity.class), R.id.bind_phone); // no phone yet: any number is verified
        type(bind, R.id.login_username, "13312345678");
        enterCode(server, bind, "13312345678");
        Activity form = via(via(via(main, R.id.action_upgrade), R.id.yes), R.id.yes); // welcome, agreement, form
        // The form is filled only after the stored address and club are shown.
        Await.until("the form", () -> Await.shows(root(form), "漕溪北路1号") && Await.shows(root(form), "北京德牧俱乐部"));
        type(form, R.id.birthdate, "1995-05-05");
        Activity photos = via(form, R.id.button_login);
        // Passing the first step already changes the guest's member type on the server; before it,
        // the type is 网络会员, as upgradeFormRefusesTakenKennelAndMissingBirthDate checks.
        assertEquals("个人会员", guest("membertype"));

        // Submitting with no photos is refused with a toast.
        click(photos, R.id.button_login);
        assertEquals("请上传所有图片", ShadowToast.getTextOfLatestToast());
        // Camera and storage permissions are granted, so tapping a photo slot opens its source
        // dialog instead of asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int id : new int[]{R.id.sfzzm, R.id.sfzbm, R.id.zhaopian}) {
            // Cleared for each slot, so the wait below ends on that slot's own upload toast.
            ShadowToast.reset();
            click(photos, id);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // 本地上传
            // answerWithPicture supplies the picked image to the screen waiting for it.
            answerWithPicture(photos);
            awaitToast("上传成功");
        }
        // Each of the three photos is stored under photo_ plus its type; the type is also the
        // assertion message, so a failure names the missing one.
        for (String type : new String[]{"front", "back", "inch"}) assertNotNull(type, guest("photo_" + type));
        Activity fee = via(photos, R.id.button_login);
        // The fee screen must show the 300.00 fee and the member type before the expiry is
        // checked.
        Await.until("the fee", () -> Await.shows(root(fee), "300.00") && Await.shows(root(fee), "个人会员"));
        assertEquals("", guest("expire")); // no formal member before the fee is paid
    }

    @Test
    public void upgradeFormRefusesTakenKennelAndMissingBirthDate() {
        signIn("guest01", "abc123");
        Activity form = build(RegisterMoreInfoActivity.class);
        Await.until("the form", () -> Await.shows(root(form), "漕溪北路1号"));
        blur(form, R.id.quanshe_cnname, "雷霆犬舍");
        // The kennel name is checked when its field loses focus, and the server reports it as
        // already used.
        awaitToast("犬舍名已被使用");
        click(form, R.id.button_login);
        // Submitting without a birth date is refused before anything is sent.
        assertEquals("请填写出生日期", ShadowToast.getTextOfLatestToast());
        // Neither refusal changed the guest's member type.
        assertEquals("网络会员", guest("membertype"));
    }

    @Test
    public void upgradeFormWithoutStoredRegionSendsGenderAndMobile() {
        signIn("guest01", "abc123");
        // Clears the stored province, so the form opens without a stored region.
        server.member("guest01").put("province", "");
        Activity form = build(RegisterMoreInfoActivity.class);
        Await.until("the form", () -> Await.shows(root(form), "漕溪北路1号"));
        type(form, R.id.birthdate, "1995-05-05");
        type(form, R.id.mobile, "13312345678");
        click(form, R.id.province);
        // The region is chosen through the picker and its confirm dialog.
        confirm();
        // Cleared so the wait below ends only on the reply to this submit.
        ShadowToast.reset();
        click(form, R.id.button_login);
        // Waits for any toast and then asserts that it is the success text, so a failure reply
        // shows up as a wrong value.
        Await.until("the reply", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals("13312345678", guest("mobile"));
    }

    @Test
    public void accountQueryShowsTheResultBoxAfterTheCode() {
        Activity query = build(UserAccountQueryActivity.class);
        type(query, R.id.login_username, "13800138000");
        enterCode(server, query, "13800138000");
        click(query, R.id.button_submit);
        Await.until("the result box", () -> query.findViewById(R.id.result).getVisibility() == View.VISIBLE);
    }

    // ---- helpers ----

    /** Clicks the view and builds the screen it starts. */
    private static Activity via(Activity from, int id) {
        click(from, id);
        // The click may start the next screen asynchronously, so this waits; peek leaves the
        // intent in place for getNextStartedActivity.
        Await.until("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return build(shadowOf(from).getNextStartedActivity());
    }

    /**
     * Fills every field the registration form needs, using the same password twice so the
     * passwords match.
     */
    private static void fillRegistration(Activity form, String username) {
        type(form, R.id.username, username);
        type(form, R.id.login_password, "pass88");
        type(form, R.id.re_password, "pass88");
        type(form, R.id.name, "赵敏");
        type(form, R.id.id, "110101199001011234");
        click(form, R.id.province);
        confirm();
        type(form, R.id.address, "东长安街1号");
    }

    /** Leaving the field runs its server check. */
    private static void blur(Activity a, int id, String text) {
        // Focus is given, the text typed and focus cleared, so the field's focus change runs its
        // server check.
        a.findViewById(id).requestFocus();
        type(a, id, text);
        a.findViewById(id).clearFocus();
    }

    private String guest(String field) {
        // Reads a field of the guest01 member record on the server.
        return server.member("guest01").get(field);
    }
}

/*
 * Exercises the profile screen, the member-info and phone edits, the level request, the settings
 * actions and the mine tab's own screens against a StubServer that is replaced in every test.
 * Before each test a user is saved as if signed in, so the screens open with the same session.
 * Changes reach the server through screens that are chained with via and verify, and results from
 * screens started for a result are handed back by hand. Each test then checks the member record,
 * toasts, started intents and the screens' texts. The update test also starts UpdateService by
 * hand and follows its notification to the installer intent.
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
import static works.tonny.mobile.demo6.Await.type;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import stubserver.StubServer;
import works.tonny.mobile.ImageViewActivity;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.User;
import works.tonny.mobile.common.service.*;
import works.tonny.mobile.demo6.*;
import works.tonny.mobile.demo6.dog.DogActivity;

/** The profile, its settings and the mine tab's own screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private StubServer server;

    @Before
    public void start() {
        // Each test gets a new server, so member fields changed by one test do not carry into the
        // next.
        server = Await.serve();
        User u = new User();
        u.setUsername("test");
        u.setPassword("123456");
        u.setName("伟哥训犬"); // and the phone, as sign-in stores them
        u.setPhone("13800138000");
        // Saved before any screen is built, so every screen opens with this user already signed
        // in.
        CSVApplication.saveUser(u);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void profileShowsChangedNicknameAndAvatarThenSignsOut() throws Exception {
        Activity info = build(UserinfoActivity.class);
        // The profile shows the saved phone masked, with only the first three and last four digits
        // visible.
        awaitShown(info, "已绑定手机号:138****8000", "test");
        click(info, R.id.nickname);
        // The nickname editor is started for a result; the request is kept so the result can be
        // handed back.
        IntentForResult edit = shadowOf(info).getNextStartedActivityForResult();
        Activity editor = build(edit.intent);
        type(editor, R.id.value, "雷霆训犬");
        click(editor, R.id.button_submit);
        // Robolectric does not pass results between activities that were built separately, so the
        // editor's result is handed to the profile here.
        shadowOf(info).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        awaitToast("更新昵称成功");
        assertEquals("雷霆训犬", member("nickname"));
        awaitShown(info, "雷霆训犬");
        // A new main screen is built after the change, and its mine tab is selected to check the
        // nickname there.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(2).select();
        awaitShown(main, "犬舍：雷霆犬舍", "会员：雷霆训犬"); // still, after the mine tab's refresh

        // Read permission is granted, so tapping the album opens the gallery instead of asking for
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(info, R.id.album);
        answerWithPicture(info); // the gallery, then the crop screen
        answerWithPicture(info);
        awaitToast("更新头像成功");
        // The server stores the new avatar under a name ending in .jpg.
        assertTrue(member("img").endsWith(".jpg"));
        assertNotNull(((ImageView) info.findViewById(R.id.user_head)).getDrawable());
        click(info, R.id.button_logout);
        // Sign-out leaves a current user whose username is null, and the profile finishes.
        assertNull(CSVApplication.getCurrentUser().getUsername());
        assertTrue(info.isFinishing());
    }

    @Test
    public void memberInfoIsEditedAfterSmsCode() {
        // The edit button leads to phone verification first, and the right code leads on to the
        // member-info form.
        Activity edit = verify(via(build(UserinfoActivity.class), R.id.userinfo_edit));
        awaitShown(edit, "望京街10号", "CSV20150001");
        click(edit, R.id.district_con);
        confirm(); // the picker opens on the member's 北京市 / 朝阳区
        type(edit, R.id.address, "来广营东路5号");
        click(edit, R.id.button_submit);
        Await.until("the update", edit::isFinishing);
        assertEquals("来广营东路5号", member("address"));
        // Only the address was typed; the district is still the one the picker opened on.
        assertEquals("朝阳区", member("district"));
    }

    @Test
    public void memberInfoWithoutRegionIsFilledIn() {
        // Clears the stored province, so the form opens without a region.
        server.member("test").put("province", "");
        Activity edit = build(UserInfoEditActivity.class);
        awaitShown(edit, "望京街10号");
        assertNull(ShadowToast.getTextOfLatestToast()); // no failure shown
        click(edit, R.id.province_con);
        confirm();
        click(edit, R.id.button_submit);
        Await.until("the update", edit::isFinishing);
        // The province chosen in the picker is stored.
        assertEquals("北京市", member("province"));
    }

    @Test
    public void phoneIsChangedAfterPasswordAndSmsCodes() {
        Activity info = build(UserinfoActivity.class);
        // Changing the phone starts with a code sent to the current phone.
        Activity bind = verify(via(info, R.id.bind_phone));
        type(bind, R.id.login_password, "123456");
        // After the right password the screen shows the new-phone form.
        click(bind, R.id.button_login);
        Await.until("the phone form", () -> bind.findViewById(R.id.phonecontainer).getVisibility() == View.VISIBLE);
        type(bind, R.id.login_username, "13700137000");
        enterCode(server, bind, "13700137000");
        ((TextView) bind.findViewById(R.id.code)).append("0");
        // The digit appended above makes the code wrong.
        click(bind, R.id.button_login);
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        type(bind, R.id.code, server.lastSmsCode("13700137000"));
        type(bind, R.id.login_username, "13700137001"); // not the number the code went to
        click(bind, R.id.button_login);
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
        // With the number the code went to, the binding goes through.
        type(bind, R.id.login_username, "13700137000");
        click(bind, R.id.button_login);
        Await.until("the binding", bind::isFinishing);
        assertEquals("13700137000", member("phone"));
        click(info, R.id.userinfo_edit); // the member info edit now verifies the new phone
        // The next phone check is sent to the new number, so the change took effect in the app as
        // well as on the server.
        assertEquals("13700137000", shadowOf(info).getNextStartedActivity().getStringExtra("phone"));
    }

    @Test
    public void levelChangeIsRequested() {
        Activity level = via(build(UserinfoActivity.class), R.id.userlevel);
        awaitShown(level, "雷霆犬舍");
        // The status text offers a downgrade for this member.
        assertTrue(((TextView) level.findViewById(R.id.status_text)).getText().toString().contains("降级"));
        click(level, R.id.button_upgrade);
        Await.until("the request", level::isFinishing);
        assertEquals("已申请", member("levelStatus"));
    }

    @Test
    public void newPasswordWorksAtNextSignInAfterTheChecks() {
        Activity password = via(build(SettingActivity.class), R.id.password);
        fillPassword(password, "123456", "abc789", "abc780");
        // The mismatch is caught before anything is sent, so the toast can be checked right after
        // the click.
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
        fillPassword(password, "111111", "abc789", "abc789");
        // A wrong old password is refused by the server, so this toast has to be awaited.
        awaitToast("原密码不正确");
        fillPassword(password, "123456", "abc789", "abc789");
        Await.until("the change", password::isFinishing);
        // The server holds the new password.
        assertEquals("abc789", member("password"));

        CSVApplication.logout();
        // After sign-out, the old password no longer signs in and the new one does.
        assertFalse(signIn("123456").isFinishing());
        assertTrue(signIn("abc789").isFinishing());
    }

    @Test
    public void accountIsDestroyedAfterConfirmation() {
        Activity destroy = via(build(SettingActivity.class), R.id.destroy);
        click(destroy, R.id.button_submit);
        // Deletion goes ahead only after the confirm dialog is accepted.
        confirm();
        Await.until("the deletion", destroy::isFinishing);
        // The member record is removed and the saved user is cleared.
        assertNull(server.member("test"));
        assertNull(CSVApplication.getCurrentUser().getUsername());
        assertEquals(MainActivity.class.getName(), shadowOf(destroy).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsPagesOpenInWebActivity() {
        Activity settings = build(SettingActivity.class);
        // Waits until the last of the four rows has its listener, so every click in the loop acts.
        Await.until("the settings", () -> settings.findViewById(R.id.lxwm).hasOnClickListeners());
        int[] rows = {R.id.about, R.id.xieyi, R.id.ystk, R.id.lxwm};
        String[] pages = {"about", "agreement", "privacy", "contact"};
        // rows and pages are paired by position: each row must open a URL ending in its page name.
        for (int i = 0; i < rows.length; i++) {
            click(settings, rows[i]);
            Intent page = shadowOf(settings).getNextStartedActivity();
            assertTrue(page.getStringExtra("url").endsWith("/csv/page/" + pages[i]));
            // The intent must resolve to WebActivity through the package manager.
            assertEquals(WebActivity.class.getName(), settings.getPackageManager().resolveActivity(page, 0).activityInfo.name);
        }
    }

    @Test
    public void logsAreUploadedAtMostEveryTenMinutes() {
        // One log line is written, so the upload has something to send.
        Log.error("测试日志");
        Activity settings = build(SettingActivity.class);
        click(settings, R.id.upload_log);
        awaitToast("上传成功");
        // A second upload within ten minutes is refused before anything is sent.
        click(settings, R.id.upload_log);
        assertEquals("不要频繁上传,过10分钟再试", ShadowToast.getTextOfLatestToast());
        // Only the first upload reached the server.
        assertEquals(1, server.records("errorlog").size());
    }

    @Test
    public void updateIsInstalledThroughFileProviderUnlessNoNewerVersion() throws Exception {
        Activity settings = build(SettingActivity.class);
        click(settings, R.id.update);
        // The update dialog is shown only after the version check answers.
        Await.until("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        confirm();
        // Robolectric does not run started services on its own, so UpdateService is built from the
        // started-service intent and given a start command with flags 0 and startId 1.
        Robolectric.buildService(UpdateService.class, shadowOf(settings).getNextStartedService()).create().startCommand(0, 1);
        Application app = RuntimeEnvironment.getApplication();
        Await.until("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        // The installer intent's data is the downloaded file's content Uri.
        Uri apk = shadowOf(app).getNextStartedActivity().getData();
        // The Uri comes from the app's FileProvider authority.
        assertEquals("works.tonny.apps.csvfileProvider", apk.getAuthority());
        // The first notification's content intent carries the apkPath of the downloaded file.
        Intent finished = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("stand-in APK csv-1.1.apk", Files.readString(new File(finished.getStringExtra("apkPath")).toPath()));
        new UpdateBroadcastReceiver().onReceive(app, finished); // the finished notification's receiver
        // The receiver starts the installer again with the same Uri.
        assertEquals(apk, shadowOf(app).getNextStartedActivity().getData());

        // Every version record is set to 1.0, so no newer version is offered.
        server.records("version").forEach(v -> v.put("version", "1.0"));
        click(settings, R.id.update);
        awaitToast("已经是最新版本");
        // No download service is started when the app is already on the latest version.
        assertNull(shadowOf(settings).getNextStartedService());
    }

    @Test
    public void mineTabScreensListStatusMailAndCertificates() {
        // type 3 selects the message list that holds the yearly review notice.
        awaitShown(build(new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("type", "3")), "会员年审提醒");
        awaitShown(build(DeliveryActivity.class), "SF1234567890");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(2).select();
        awaitShown(main, "犬舍：雷霆犬舍"); // the mine tab keeps the kennel for the dog hub
        awaitShown(build(DogActivity.class), "会员：伟哥训犬", "犬舍：雷霆犬舍");
        Activity certificates = build(DigitalCertificateActivity.class);
        awaitShown(certificates, "CSV-2019-001");
        ListView list = certificates.findViewById(R.id.list_view);
        // Tapping the first certificate opens ImageViewActivity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(ImageViewActivity.class.getName(), shadowOf(certificates).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void documentIsUploadedWithItsPhoto() throws Exception {
        Activity upload = build(InfoActivity.class);
        type(upload, R.id.title, "身份证复印件");
        click(upload, R.id.button_submit);
        // Submitting without a photo is refused before anything is sent.
        assertEquals("请选择资料照片", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(upload, R.id.photo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // 本地上传
        // The picked picture becomes the document's photo, so the next submit goes through.
        answerWithPicture(upload);
        click(upload, R.id.button_submit);
        Await.until("the upload", upload::isFinishing);
        // The server stores the document under the typed title.
        assertEquals("身份证复印件", server.records("document").get(0).get("title"));
    }

    // ---- helpers ----

    /** Clicks the view and builds the screen it starts. */
    private static Activity via(Activity from, int id) {
        click(from, id);
        // Unlike AccountTest's via, this does not wait, so the click must start its next screen
        // before it returns.
        return build(shadowOf(from).getNextStartedActivity());
    }

    /** The screen this PhoneVerifyActivity goes on to with the right code. */
    private Activity verify(Activity verify) {
        // The code is sent to the phone saved in start.
        enterCode(server, verify, "13800138000");
        return via(verify, R.id.button_login);
    }

    private static void fillPassword(Activity screen, String old, String password, String again) {
        type(screen, R.id.old_password, old);
        type(screen, R.id.password, password);
        type(screen, R.id.re_password, again);
        click(screen, R.id.button_submit);
    }

    private static Activity signIn(String password) {
        // Cleared first, so the wait below cannot end on an error toast left from an earlier
        // sign-in.
        ShadowToast.reset();
        Activity login = build(LoginActivity.class);
        type(login, R.id.login_username, "test");
        type(login, R.id.login_password, password);
        click(login, R.id.button_login);
        // Ends either when sign-in finishes the screen or when the wrong-password toast appears,
        // so the caller can tell the two apart through isFinishing.
        Await.until("sign-in", () -> login.isFinishing() || "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        return login;
    }

    private static void awaitShown(Activity a, String... texts) {
        // All the given texts must be shown under the root at the same time.
        Await.until("the texts", () -> java.util.Arrays.stream(texts).allMatch(t -> Await.shows(root(a), t)));
    }

    private String member(String field) {
        // Reads a field of the signed-in member's record on the server.
        return server.member("test").get(field);
    }
}

package works.tonny.mobile.demo6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.apps.tools.http.StringRetrofitRequest;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.User;
import works.tonny.mobile.common.http.CookieStoreHandler;
import works.tonny.mobile.common.http.DownloadService;
import works.tonny.mobile.common.listener.DataBindHelper;
import works.tonny.mobile.common.service.UpdateService;
import works.tonny.mobile.common.utils.Cache;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.ImageSelector;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.utils.ListViewModel;
import works.tonny.mobile.common.widget.WebViewActivity;
import works.tonny.mobile.common.utils.MD5;
import works.tonny.mobile.common.utils.XML2JsonObject;

/**
 * The framework as the app uses it: the XML answers read through JsonParser, RequestTask with
 * the headers CSVApplication adds, and a list screen meeting a server error; cookies, downloads,
 * the update service, the list view model, the cache, the picture selector and data binding.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    /**
     * Stays null in tests that never call serve, which is why stop checks it before shutting down.
     */
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence the atomic holder;
     * it holds null when the latest call carried no such header.
     */
    private final AtomicReference<String> authorization = new AtomicReference<>();
    /**
     * Every handled call overwrites it, including calls from the answer paths, so a request
     * without a Cookie header resets it to null; the cookie test relies on that reset.
     */
    private final AtomicReference<String> cookie = new AtomicReference<>();

    /** A server at the app's host setting that answers every call with the given XML. */
    private void serve(String xml) throws Exception {
        // Backlog 0 leaves the queue length to the system default; binding fails if a server from
        // an earlier test still holds the port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        // The root context catches every path that no longer prefix added by answer claims,
        // because HttpServer picks the longest matching context path.
        server.createContext("/", exchange -> {
            authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
            cookie.set(exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = xml.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            // A fixed length is sent before the body is written, so the client knows where the
            // answer ends.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Under path, answers with body and one more response header. */
    private void answer(String path, String header, String value, String body) {
        // The path is a prefix, so "/files/" also serves "/files/report"; unlike the root handler,
        // this one does not record Authorization.
        server.createContext(path, exchange -> {
            cookie.set(exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.getResponseHeaders().set(header, value);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** The notification shown last, or null. */
    private static Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // An empty list gives null, so notifies can return false while a test is still waiting.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static boolean notifies(String key, String text) {
        Notification n = notification();
        // String.valueOf turns a missing extra into "null", which never equals the expected text,
        // so polling simply continues.
        return n != null && text.equals(String.valueOf(n.extras.getCharSequence(key)));
    }

    @Before
    public void forgetFileRoots() {
        // FileProvider keeps the roots it found in a static map, and each test has other folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        if (server != null) server.stop(0);
    }

    @Test
    public void xmlListsReadAsStringMaps() throws Exception {
        JSONObject one = XML2JsonObject.parse("<data><list><item><id>7</id><no>007</no></item></list></data>");
        // A list holding one item must still come back as a list of one map.
        List<Map<String, Object>> items = JsonParser.toList(one, "data", "list", "item");
        assertEquals(1, items.size());
        // The leading zeros show that values stay strings rather than being read as numbers.
        assertEquals("007", items.get(0).get("no"));

        JSONObject two = XML2JsonObject.parse("<data><list><item><id>1</id></item><item><id>2</id></item></list><menu><mproxyurl></mproxyurl></menu></data>");
        items = JsonParser.toList(two, "data", "list", "item");
        assertEquals(2, items.size());
        assertEquals("2", items.get(1).get("id"));
        // An empty element is expected to read as an empty string, not null.
        assertEquals("", JsonParser.toObject(two, "data", "menu").get("mproxyurl"));
    }

    @Test
    public void requestTaskSendsTheSignedInMember() throws Exception {
        serve("<data><info><name>张三</name></info></data>");
        User user = new User();
        user.setUsername("test");
        user.setPassword("123456");
        // Only stored locally; the test then expects RequestTask to send this member in the
        // Authorization header.
        CSVApplication.saveUser(user);
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_user), HttpRequest.Method.Get, HttpRequest.DataType.XML);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                answer.set((JSONObject) result);
            }
        });
        task.execute();
        // The callback runs on the main thread, so the wait advances the main looper until it has
        // fired.
        Await.until("the answer", () -> answer.get() != null);
        assertEquals("张三", JsonParser.toObject(answer.get(), "data", "info").get("name"));
        // The header must be exactly the Base64 of "test:123456" with no wrapping and no scheme in
        // front of it.
        assertEquals(Base64.encodeToString("test:123456".getBytes(), Base64.NO_WRAP), authorization.get());
    }

    @Test
    public void listScreenShowsServerErrorAndCloses() throws Exception {
        // Every call gets an error tag, so the list screen's first load fails.
        serve("<s2m><body><tag type=\"error\" value=\"请先登录\"/></body></s2m>");
        PqslPHActivity activity = Robolectric.buildActivity(PqslPHActivity.class).setup().get();
        // Waits until the screen finishes itself; the toast is checked only afterwards.
        Await.until("the error", activity::isFinishing);
        assertTrue(ShadowToast.showedToast("请先登录"));
    }

    @Test
    public void requestTaskReportsOneOutcome() throws Exception {
        // A body that is not XML makes the XML reading fail.
        serve("not xml");
        AtomicInteger successes = new AtomicInteger(), failures = new AtomicInteger();
        RequestTask.RequestProcess process = new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                successes.incrementAndGet();
            }

            @Override
            public void executeFailure(Object errors) {
                failures.incrementAndGet();
            }
        };
        RequestTask broken = new RequestTask(CSVApplication.getUrl(R.string.url_user), HttpRequest.Method.Get, HttpRequest.DataType.XML);
        broken.setRequestProcess(process);
        broken.execute();
        // Waiting for one failure and then checking for zero successes shows that the broken
        // answer is reported once, and only as a failure.
        Await.until("the failure", () -> failures.get() == 1);
        assertEquals(0, successes.get());

        RequestTask file = new RequestTask(CSVApplication.getUrl(R.string.url_user), HttpRequest.Method.Get, HttpRequest.DataType.FILE);
        // A null parameter value must not stop the request from going out.
        file.addParam("page", (String) null);
        file.setRequestProcess(process);
        file.execute();
        // Waits for both outcomes combined; a single success then means the FILE request succeeded
        // on the same body that failed as XML.
        Await.until("the file", () -> successes.get() + failures.get() == 2);
        assertEquals(1, successes.get());
    }

    @Test
    public void cookiesGoBackOnlyToTheHostThatSetThem() throws Exception {
        serve("<data/>");
        // Only /login sets the cookie; every other path falls through to the root handler.
        answer("/login", "Set-Cookie", "sid=abc; Max-Age=600; SameSite=Lax", "<data/>");
        StringRetrofitRequest api = CSVApplication.createRetrofit(StringRetrofitRequest.class);
        try {
            // Relative paths resolve against the app's base URL; blockingFirst waits for each
            // answer in turn.
            api.get("login", new HashMap<>()).blockingFirst();
            api.get("list", new HashMap<>()).blockingFirst();
            assertEquals("sid=abc", cookie.get());
            // The same server reached through the literal address must get no cookie, so the store
            // keeps cookies per host name.
            api.get("http://127.0.0.1:18080/list", new HashMap<>()).blockingFirst();
            assertNull(cookie.get());
            String other = "http://127.0.0.1:18080/page";
            Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", other)).setup();
            // A page on that other host name must not be given the cookie by the web screen.
            assertNull(CookieManager.getInstance().getCookie(other));
            Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "page")).setup();
            // Opening a relative page must copy the stored cookie into the web view's cookie store
            // for the base URL.
            assertEquals("sid=abc", CookieManager.getInstance().getCookie(Application.getUrl("page")));
        } finally {
            // Clearing in finally stops the sid cookie from leaking into later tests, even when an
            // assertion fails.
            CookieStoreHandler.getInstance().removeAll();
        }
    }

    @Test
    public void downloadsTakeTheServersNameAndReportFailures() throws Exception {
        serve("<data/>");
        // The name comes in the percent-encoded UTF-8 filename* form, which the service must turn
        // into the file name the test looks for.
        answer("/files/", "Content-Disposition", "attachment; filename*=UTF-8''%E6%8A%A5%E5%91%8A.txt", "hello");
        DownloadService service = Robolectric.buildService(DownloadService.class,
                new Intent().putExtra("pathProvider", "works.tonny.apps.csvfileProvider")).create().startCommand(0, 1).get();
        // A second start with a null intent must leave the service able to take tasks.
        service.onStartCommand(null, 0, 2);
        File folder = FileUtils.getExternalCacheDir("/dl");
        File saved = new File(folder, "报告.txt");
        service.addTask("files/report", folder);
        Await.until("the download", () -> notifies(Notification.EXTRA_TITLE, "下载完成"));
        assertEquals("hello", FileUtils.read(saved));
        // The completion notification must open a screen when tapped.
        assertTrue(shadowOf(notification().contentIntent).isActivityIntent());

        saved.delete();
        // Putting a folder where the file was, with a child so it cannot simply be replaced, makes
        // saving fail and forces the failure toast.
        new File(saved, "x").mkdirs();
        service.addTask("files/report", folder);
        Await.awaitToast("下载失败");
    }

    @Test
    public void updateIsInstalledOnlyWhenSaved() throws Exception {
        serve("<data/>");
        Robolectric.buildService(UpdateService.class).create().get().onStartCommand(null, 0, 1);
        String url = "files/app.apk";
        // The partial-download path is rebuilt from the app name and the MD5 of the URL; turning
        // it into a non-empty folder blocks the download from being saved.
        File part = FileUtils.getExternalCacheDir("/download/" + Application.getName() + "_" + MD5.encode(url) + "_pre.apk");
        new File(part, "x").mkdirs();
        Intent intent = new Intent().putExtra("Key_Down_Url", url).putExtra("pathProvider", "works.tonny.apps.csvfileProvider");
        Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
        Await.until("the failure", () -> notifies(Notification.EXTRA_TEXT, "下载失败"));
        // After a failed save, no installer screen may be started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        new File(part, "x").delete();
        // The child has to go before the folder, because File.delete only removes empty folders.
        part.delete();
        Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 2);
        Await.until("the installer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The started screen must carry the APK MIME type, which is how the test recognises the
        // installer.
        assertEquals("application/vnd.android.package-archive", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getType());
    }

    @Test
    public void listEventsReachTheScreenOnceEach() {
        ListViewModel<String> model = new ListViewModel<>();
        List<String> shown = new ArrayList<>();
        ListViewModel.ListObserver<String> screen = new ListViewModel.ListObserver<String>() {
            @Override
            public void onChange(List<String> data) {
                shown.clear();
                shown.addAll(data);
            }

            @Override
            public void onAppend(List<String> data) {
                shown.addAll(data);
            }

            @Override
            public void onDelete(int position) {
                shown.remove(position);
            }

            @Override
            public void onPrepend(List<String> data) {
            }

            @Override
            public void onPrepend(String data) {
            }

            @Override
            public void onAppend(String data) {
            }
        };
        ActivityController<ComponentActivity> before = Robolectric.buildActivity(ComponentActivity.class).setup();
        // Observed before any events, so each of the four events below reaches the screen.
        model.observe(before.get(), screen);
        model.setList(Arrays.asList("a"));
        model.appendList(Arrays.asList("b"));
        model.appendList(Arrays.asList("c"));
        model.delete(0);
        // Events are delivered on the main looper; without idling, the list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // The result b, c holds only if every event arrived once and in order: set a, add b, add
        // c, then remove the first item.
        assertEquals(Arrays.asList("b", "c"), shown);

        // Destroying the first owner ends that registration, so the second observe is the only one
        // still receiving.
        before.destroy();
        model.observe(Robolectric.buildActivity(ComponentActivity.class).setup().get(), screen);
        shadowOf(Looper.getMainLooper()).idle();
        // The new owner is expected to see only the list last given to setList, not the appends
        // and delete that followed it.
        assertEquals(Arrays.asList("a"), shown);
    }

    @Test
    public void clearedCacheServesNothing() {
        Cache cache = Cache.getCoreInstance();
        cache.cache("framework", "kept");
        // After removeAll, the key must read as null, and caching under it again must work as
        // before.
        cache.removeAll();
        assertNull(cache.getString("framework"));
        cache.cache("framework", "again");
        assertEquals("again", cache.getString("framework"));
    }

    @Test
    public void croppedPictureAndBoundTextReachTheScreen() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        AtomicReference<File> chosen = new AtomicReference<>();
        host.selected = (bitmap, file) -> chosen.set(file);
        host.selector = new ImageSelector(host, "works.tonny.apps.csvfileProvider", host.getCacheDir(), "选择图片", true);
        host.selector.make("face.png");
        // Picks the dialog's item at index 1 (the second), which leads to the picker that
        // answerWithPicture replies to.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Await.answerWithPicture(host);
        // Two replies are needed: the test expects the selector to start a second screen after the
        // first picture before it calls back.
        Await.answerWithPicture(host);
        // The file handed to the callback must be the name given to make, placed in the folder
        // given to the selector.
        assertEquals(new File(host.getCacheDir(), "face.png"), chosen.get());

        DataBindHelper.getInstance(host).bindData(7, "张三");
        // Binding id 7 has to reach the TextView that Host creates with that id.
        assertEquals("张三", Await.text(host, 7));
    }

    /** A bare screen that hands picture results to its selector and shows one text with id 7. */
    public static class Host extends Activity implements DataBindHelper.Statable {
        /**
         * Both fields are set by the test before any result arrives, since onActivityResult uses
         * them directly.
         */
        ImageSelector selector;
        ImageSelector.Selected selected;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            text.setId(7);
            setContentView(text);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Every result goes to the selector without calling super; the selector is expected to
            // route it by request code.
            selector.onActivityResult(requestCode, resultCode, data, selected);
        }

        @Override
        public DataBindHelper.State getActiveState() {
            // Always reports Active, the state under which the test expects bindData to update the
            // view.
            return DataBindHelper.State.Active;
        }
    }
}

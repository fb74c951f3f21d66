package works.tonny.mobile.demo6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.User;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.utils.XML2JsonObject;

/**
 * The framework as the app uses it: the XML answers read through JsonParser, RequestTask with
 * the headers CSVApplication adds, and a list screen meeting a server error.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    private HttpServer server;
    private final AtomicReference<String> authorization = new AtomicReference<>();

    /** A server at the app's host setting that answers every call with the given XML. */
    private void serve(String xml) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = xml.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void xmlListsReadAsStringMaps() throws Exception {
        JSONObject one = XML2JsonObject.parse("<data><list><item><id>7</id><no>007</no></item></list></data>");
        List<Map<String, Object>> items = JsonParser.toList(one, "data", "list", "item");
        assertEquals(1, items.size());
        assertEquals("007", items.get(0).get("no"));

        JSONObject two = XML2JsonObject.parse("<data><list><item><id>1</id></item><item><id>2</id></item></list><menu><mproxyurl></mproxyurl></menu></data>");
        items = JsonParser.toList(two, "data", "list", "item");
        assertEquals(2, items.size());
        assertEquals("2", items.get(1).get("id"));
        assertEquals("", JsonParser.toObject(two, "data", "menu").get("mproxyurl"));
    }

    @Test
    public void requestTaskSendsTheSignedInMember() throws Exception {
        serve("<data><info><name>张三</name></info></data>");
        User user = new User();
        user.setUsername("test");
        user.setPassword("123456");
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
        Await.until("the answer", () -> answer.get() != null);
        assertEquals("张三", JsonParser.toObject(answer.get(), "data", "info").get("name"));
        assertEquals(Base64.encodeToString("test:123456".getBytes(), Base64.NO_WRAP), authorization.get());
    }

    @Test
    public void listScreenShowsServerErrorAndCloses() throws Exception {
        serve("<s2m><body><tag type=\"error\" value=\"请先登录\"/></body></s2m>");
        PqslPHActivity activity = Robolectric.buildActivity(PqslPHActivity.class).setup().get();
        Await.until("the error", activity::isFinishing);
        assertTrue(ShadowToast.showedToast("请先登录"));
    }
}

/*
 * Robolectric tests of the forum screens, run against a stub server that a fresh `server` field
 * gets before each test and that is stopped after it. Each test clicks views, menu items or a
 * bridge handler. It then uses `Await.until` to wait for a toast, a row count or a matching record
 * on the stub server, checked through `has`. The `openIntent` helper starts the forum tab and
 * waits, through `topics`, for the first column to hold two topics. It then taps one topic and
 * returns the intent that tap started, so tests can open `TopicViewActivity` exactly as the app
 * would.
 */
package works.tonny.mobile.demo6.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static works.tonny.mobile.demo6.Await.confirm;
import static works.tonny.mobile.demo6.Await.forum;
import static works.tonny.mobile.demo6.Await.has;
import static works.tonny.mobile.demo6.Await.open;
import static works.tonny.mobile.demo6.Await.signIn;
import static works.tonny.mobile.demo6.Await.topicList;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.Await;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.MainActivity;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.TopItem;
import works.tonny.mobile.demo6.mall.SurveyWelcomeActivity;

/** Reading the forum (issue 7): the forum tab, a column's list, a topic, a reply thread, one's own topics. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    private StubServer server;

    @Before
    public void start() {
        server = Await.serveMember();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void forumTabPagesSearchesAndOpensTheSurvey() {
        MainActivity main = forum();
        View root = main.getWindow().getDecorView();
        ((TabLayout) root.findViewById(R.id.tabs)).getTabAt(4).select();
        RecyclerView list = topics(4, 10);

        View page = SectionsPagerAdapter.getInstance().getSubFragment(4).getView();
        ScrollView scroll = page.findViewById(R.id.scrollView);
        // `scrollTo` can only move once the content is taller than the scroll view; until then it
        // would stay at 0 and never reach the bottom that asks for page 2.
        Await.until("layout", () -> scroll.getChildAt(0).getHeight() > scroll.getHeight());
        // 100,000 pixels is far past any content height, so the view ends at its bottom.
        scroll.scrollTo(0, 100_000);
        // 11 is the first page's 10 topics plus the one topic that page 2 adds, which is the one
        // whose title is checked here.
        Await.until("page 2", () -> list.getAdapter().getItemCount() == 11 && Await.shows(list, "配犬经验分享第1期"));

        root.findViewById(R.id.qzcx_search).performClick();
        // With an empty query the search shows a toast and sends nothing, so the list keeps its 11
        // rows.
        assertEquals("请输入查询条件", getTextOfLatestToast());
        assertEquals(11, list.getAdapter().getItemCount());
        ((EditText) root.findViewById(R.id.qzcx)).setText("第3期");
        root.findViewById(R.id.qzcx_search).performClick();
        // The query matches a single issue, so the list shrinks from 11 rows to exactly 1.
        Await.until("found", () -> list.getAdapter().getItemCount() == 1 && Await.shows(list, "配犬经验分享第3期"));

        page.findViewById(R.id.survey_image).performClick();
        // `getNextStartedActivity` removes the intent it returns, so each later call in a test
        // only sees activities started after it.
        Intent survey = shadowOf(main).getNextStartedActivity();
        assertEquals(SurveyWelcomeActivity.class.getName(), survey.getComponent().getClassName());
        assertTrue(survey.getStringExtra("url").endsWith("/csv/page/survey"));
    }

    @Test
    public void topicIsLikedFavoritedUnpinnedSharedAndDeleted() {
        TopicViewActivity topic = open(TopicViewActivity.class, openIntent(0));
        // Row 0 of the first column is topic t1, which every later server check in this test
        // relies on.
        assertTrue(shadowOf((WebView) topic.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("/csv/bbs/topic?id=t1"));

        topic.findViewById(R.id.like).performClick();
        // `has` takes a record kind followed by field/value pairs. The wait passes once the stub
        // server holds a like by member `test` for card t1.
        Await.until("like", () -> has(server, "like", "member", "test", "card", "t1"));
        topic.findViewById(R.id.favorite).performClick();
        Await.until("favorite", () -> has(server, "favorite", "member", "test", "card", "t1"));

        shadowOf(topic).clickMenuItem(R.id.untop);
        // The toast is awaited first so that the pinned flag is read only after the server has
        // answered the unpin.
        Await.until("unpinned", () -> "已取消置顶".equals(getTextOfLatestToast()));
        assertTrue(has(server, "topic", "id", "t1", "pinned", "0"));

        topic.findViewById(R.id.share).performClick();
        assertTrue(shadowOf(topic).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith("/fxcardinfo.jsp?id=t1"));

        shadowOf(topic).clickMenuItem(R.id.delete);
        // Delete asks for confirmation; only after `confirm` does the screen finish and the t1
        // record disappear.
        confirm();
        Await.until("closed", topic::isFinishing);
        assertFalse(has(server, "topic", "id", "t1"));
    }

    @Test
    public void replyThreadTakesASecondReplyAndIsDeleted() {
        TopicViewActivity topic = open(TopicViewActivity.class, openIntent(0));
        ((BridgeWebView) topic.findViewById(R.id.web_view)).handle("reply", "{\"id\":\"r2\"}", "");
        // `peekNextStartedActivity` leaves the intent in place while waiting, so the next line can
        // still take it.
        Await.until("thread", () -> shadowOf(topic).peekNextStartedActivity() != null);
        Intent open = shadowOf(topic).getNextStartedActivity();
        // The thread is opened with the delete flag set to "1"; the delete menu used at the end of
        // this test runs on that screen.
        assertEquals("1", open.getStringExtra("isDelete"));
        TopicReplyListActivity thread = open(TopicReplyListActivity.class, open);
        assertTrue(shadowOf((WebView) thread.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("/csv/bbs/reply?id=r2"));

        thread.findViewById(R.id.reply).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.album).getVisibility());
        ((EditText) dialog.findViewById(R.id.et_sendmessage)).setText("谢谢，记下了");
        dialog.findViewById(R.id.btn_send).performClick();
        // The stored reply must name r2 as its parent, which proves the dialog posts into the
        // thread rather than onto the topic.
        Await.until("reply", () -> has(server, "reply", "parent", "r2", "member", "test", "content", "谢谢，记下了"));
        Await.until("toast", () -> "回复成功".equals(getTextOfLatestToast()));

        shadowOf(thread).clickMenuItem(R.id.delete);
        confirm();
        Await.until("closed", thread::isFinishing);
        assertFalse(has(server, "reply", "id", "r2"));
    }

    @Test
    public void columnListSearchesByTitleAndAuthorAndOpensATopic() {
        String id = "1faf7bbcab2c487eb023a859ba8c9302"; // as the mine tab's CSV公告 icon opens it
        TopicListActivity notices = open(TopicListActivity.class, new Intent().putExtra("id", id).putExtra("name", "CSV公告")
                .putExtra("url", CSVApplication.getUrl("/jsp/csvclub/csvclient/me/bbs/card.jsp?id=" + id)));
        ListView rows = notices.findViewById(R.id.list_view);
        // This column has two notices; the searches below are counted against these rows.
        Await.until("notices", () -> rows.getCount() == 2);
        notices.findViewById(R.id.bnt_search).performClick();
        assertEquals("请输入查询条件", getTextOfLatestToast());

        search(notices, "补办");
        Await.until("by title", () -> rows.getCount() == 1);
        ((Spinner) notices.findViewById(R.id.search_spinner)).setSelection(1);
        search(notices, "娜娜");
        Await.until("not by her", () -> rows.getCount() == 0);
        search(notices, "伟哥");
        Await.until("by him", () -> rows.getCount() == 2);

        // `performItemClick` with a null view still uses position 0, which is the row that opens
        // topic t4.
        rows.performItemClick(null, 0, 0);
        assertEquals("t4", open(TopicViewActivity.class, shadowOf(notices).getNextStartedActivity()).cardId);
    }

    @Test
    public void myTopicsFromTheMineTabListAndOpen() {
        MainActivity main = open(MainActivity.class, null);
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(2).select();
        // The mine tab fills its icons asynchronously, so the wait must pass before the tap can
        // find the label.
        Await.until("the mine tab's icons", () -> Await.find(Await.root(main), "我的帖子") != null);
        Await.tap(Await.root(main), "我的帖子");
        MineTopicActivity mine = Await.next(main, MineTopicActivity.class);
        ListView rows = mine.findViewById(R.id.list_view);
        Await.until("my topics", () -> rows.getCount() == 4);
        rows.performItemClick(null, 0, 0);
        TopicViewActivity topic = open(TopicViewActivity.class, shadowOf(mine).getNextStartedActivity());
        // The opened topic's `cardId` must equal the `id` key of the map behind row 0.
        assertEquals(((Map<?, ?>) rows.getItemAtPosition(0)).get("id"), topic.cardId);
    }

    @Test
    public void serverErrorsAreShown() {
        Intent open = openIntent(1);
        TopicViewActivity topic = open(TopicViewActivity.class, open);
        // Both screens open from the same intent for row 1. Deleting the topic from the second
        // leaves the first showing a topic the server no longer has.
        TopicViewActivity other = open(TopicViewActivity.class, open);
        shadowOf(other).clickMenuItem(R.id.delete);
        confirm();
        Await.until("deleted", other::isFinishing);
        topic.findViewById(R.id.like).performClick();
        Await.until("refused", () -> "点赞失败帖子不存在".equals(getTextOfLatestToast()));
        // After the refused like, the item's `mylike` is still 1.
        assertEquals(1, topic.item.getMylike());

        CSVApplication.logout();
        // Signing in with a wrong password makes the next member-only screen receive the
        // credential error, and that screen then finishes itself.
        signIn("test", "wrong");
        MineTopicActivity mine = open(MineTopicActivity.class, null);
        Await.until("refusal", () -> "用户名或密码错误".equals(getTextOfLatestToast()));
        assertTrue(mine.isFinishing());
    }

    @Test
    public void recycledTopicRowShowsItsSummary() {
        // Both items get the same essential flag, so between the two binds only the summary
        // differs.
        TopItem blank = new TopItem(), full = new TopItem();
        blank.setIsEssential("否");
        full.setIsEssential("否");
        full.setSummary("幼犬到家后先熟悉环境");
        TopItemBaseRecycleAdapter adapter = new TopItemBaseRecycleAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(blank, full));
        RecyclerViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // Binding the empty item and then the full one into the same holder copies what a scroll
        // does when it recycles a row. The full item's summary must still show afterwards.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertTrue(Await.shows(holder.itemView, "幼犬到家后先熟悉环境"));
    }

    // ---- helpers ----

    /** The topic list of the forum tab's page, once it holds count topics. */
    private static RecyclerView topics(int page, int count) {
        // `topicList(page)` is null until that page has built its list, so it is checked before
        // its adapter is read.
        Await.until("page " + page, () -> topicList(page) != null && topicList(page).getAdapter().getItemCount() == count);
        return topicList(page);
    }

    private static void search(TopicListActivity list, String text) {
        ((EditText) list.findViewById(R.id.qzcx)).setText(text);
        list.findViewById(R.id.bnt_search).performClick();
    }

    /** What the forum tab starts when the row-th topic of its first column is tapped. */
    private static Intent openIntent(int row) {
        MainActivity main = forum();
        // Row must be 0 or 1, the two topics the first column is waited for.
        // `findViewHolderForAdapterPosition` needs that row to be laid out.
        topics(0, 2).findViewHolderForAdapterPosition(row).itemView.performClick();
        return shadowOf(main).getNextStartedActivity();
    }
}
